/*
 * Turns each text change into the number of characters left under a fixed limit, and tells a
 * container which of three bands that count falls in.
 */
package com.obmeza.android.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 *         This Text Watcher class tracks the number of characters in a text field and alters a character
 *         watcher view to alert the user accordingly
 */

public class CharLimitTextWatcher implements TextWatcher {
    private CharLimitTextContainer container;
    private int characterLimit;

    public CharLimitTextWatcher(CharLimitTextContainer container, int characterLimit) {
        this.container = container;
        this.characterLimit = characterLimit;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // onTextChange is always called first. After that, a count below zero is over the limit,
        // zero to ten is reaching it, and above ten is under it. With a limit of 140, a
        // 135-character text leaves 5, which is reaching.
        int charsLeft = characterLimit - s.length();
        container.onTextChange(charsLeft);
        if (charsLeft < 0) {
            container.onOverCharacterLimit();
        } else if (charsLeft <= 10) {
            container.onReachingCharacterLimit();
        } else {
            container.onUnderCharacterLimit();
        }
    }

    public interface CharLimitTextContainer {
        public void onTextChange(int charsLeft);

        public void onUnderCharacterLimit();

        public void onReachingCharacterLimit();

        public void onOverCharacterLimit();
    }
}
