/*
 * Inflates one sticker page and puts a StickerGridAdapter over the given list, with an empty view
 * shown while the list has no items. The pager adds rootView as the page, and the adapter is
 * exposed so the owner can call notifyDataSetChanged after changing the list.
 */
package com.obnezo.app.stickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.obnezo.app.R;

import java.util.ArrayList;

public class StickerGridView {
    public View rootView;
    public StickerGridAdapter adapter;

    public StickerGridView(Context context, ArrayList<StickerItem> adapterContents, StickerClickedListener listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.sticker_gridview, null);

        View emptyView = rootView.findViewById(R.id.empty_view);
        GridView gridView = (GridView) rootView.findViewById(R.id.sticker_gridview);
        adapter = new StickerGridAdapter(context, adapterContents, listener);
        gridView.setAdapter(adapter);
        gridView.setEmptyView(emptyView);
    }
}
