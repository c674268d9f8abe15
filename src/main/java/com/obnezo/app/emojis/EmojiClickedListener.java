/*
 * Callbacks for a picked emoji and for the backspace button.
 */
package com.obnezo.app.emojis;

public interface EmojiClickedListener {
    void onEmojiClicked(EmojiItem emoji);
    void onEmojiBackspaceClicked();
}
