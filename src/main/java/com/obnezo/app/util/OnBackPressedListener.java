package com.obnezo.app.util;

/**
 * Interface for the activity to notify when there is a back pressed event.
 */
public interface OnBackPressedListener {

    boolean onBackPressed();
}
