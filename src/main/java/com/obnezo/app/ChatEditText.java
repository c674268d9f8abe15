/*
 * Message input box that forwards taps, the IME send action, the back key and every text change to
 * one optional ChatEditTextListener. As the text changes it turns emoji tags into emoji, sized by
 * a dimension read at construction.
 */
package com.obnezo.app;

import android.content.Context;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obnezo.app.emojis.EmojiHandler;

public class ChatEditText extends EditText {
	private static final String TAG = "app_ChatEditText";
	private ChatEditTextListener listener;
	private float emojiSize;
	
	public ChatEditText(Context context) {
		super(context);
		init(context);
	}
	
	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		emojiSize = context.getResources().getDimension(R.dimen.emoji_chatedit);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onChatClicked();
				}
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returns false when there is no listener or the action is not send, which leaves
				// the IME to its default handling.
				boolean b = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (listener != null) {
						b = listener.onChatSendPressed();
					}
				}
				return b;
			}
		});
	}
	
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
	
	/**
	 * Clear entire message from text box.
	 */
	public void clearInput() {
		TextKeyListener.clear(getText());
		setText("");
	}
	
	/**
	 * Emulates pressing the backspace key.
	 */
	public void handleBackspace() {
		// Only a key-down event is dispatched.
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 67));
	}

	public void addEmoji(String emojiTag) { 
		Log.i(TAG, "add Emoji: " + emojiTag);
		// Selection offsets are clamped to 0 because they are -1 when there is no cursor, and
		// min/max put a reversed selection in order. For example, a selection from 5 back to 2
		// replaces characters 2 to 5 with the tag.
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		getText().replace(Math.min(start, end), Math.max(start, end), emojiTag, 0, emojiTag.length());
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Checked before the IME sees the key. When a listener is set, its answer is returned as
		// is and the default handling is skipped.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (listener != null) {
				return listener.onChatBackPressed();
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	public void setChatEditTextListener(ChatEditTextListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		// Only the changed range, starting at start and running for after characters, is handed to
		// the emoji handler.
		EmojiHandler.addEmojis(getContext(), getText(), start, after, emojiSize);
		if (listener != null) {
			listener.onChatSizeChanged(text.length());
		}
	}
	
}
