package com.obnezo.app.util;

/**
 * Interface for classes that wants to be notified for keyboard events.
 */
public interface KeyboardListener {

    /**
     * The resultCode is passed through as given by whoever sends the event.
     */
    void onKeyboardCalculated(int resultCode);

    void onKeyboardFullScreen();
}
