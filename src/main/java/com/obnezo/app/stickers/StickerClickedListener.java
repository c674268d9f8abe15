/*
 * Callback through which a sticker grid reports the sticker that was tapped.
 */
package com.obnezo.app.stickers;

public interface StickerClickedListener {
    public void onStickerClicked(StickerItem sticker);
}
