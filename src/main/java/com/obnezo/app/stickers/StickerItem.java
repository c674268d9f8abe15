/*
 * A sticker's identity is its asset path alone: equals and hashCode ignore drawable and mimeType.
 * This lets the recent-list contains check match a sticker that was parsed back from preferences.
 */
package com.obnezo.app.stickers;

import android.graphics.drawable.Drawable;

public final class StickerItem {
    public Drawable drawable; // null until loaded from assets
    public String asset;
    public String mimeType;

    public StickerItem(String asset, String mimeType) {
        this.asset = asset;
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof StickerItem) {
            equals = this.asset.equals(((StickerItem) o).asset);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return asset.hashCode();
    }
}
