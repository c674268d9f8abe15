/*
 * Callbacks a chat screen needs from its host: login check, back-key hookup, title, conversation
 * id, keyboard handling, error reporting, and keyboard and tray heights for layout.
 */
package com.obnezo.app;

import com.obnezo.app.util.KeyboardHandler;
import com.obnezo.app.util.OnBackPressedListener;

public interface ChatFragmentParent {
	boolean checkLoggedOut();
	void setOnBackPressedListener(OnBackPressedListener listener);
	void setTitle(String title);
	String getConversationId();
	KeyboardHandler getKeyboardHandler();
    void notifyError();

    /**
     * Keyboard height
     * @return Height
     */
    int getKeyboardHeight();
    /**
     * Tray height
     * @return Height
     */
    int getTrayHeight();
}
