// Stand-in for Google Maps v1 (a renderer, not served): an overlay of items read through createItem and size.
package com.google.android.maps;

import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {}

    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
    }

    public Item getItem(int i) { return items.get(i); }
}
