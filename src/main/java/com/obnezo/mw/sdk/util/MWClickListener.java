package com.obnezo.mw.sdk.util;

/**
 * Receives the url stored with the clicked magic word.
 */
public interface MWClickListener {
    
    /**
     * Called when a magic word is clicked.
     */
    public void onMWClicked(String url);
}
