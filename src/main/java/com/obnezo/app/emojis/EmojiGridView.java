/*
 * Inflates the emoji grid layout and wires a grid adapter over the given items, exposing both so
 * the pager can add the root view and refresh the adapter.
 */
package com.obnezo.app.emojis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.obnezo.app.R;

import java.util.ArrayList;

/**
 * Base layout for displaying emoji grid views
 *
 */
public class EmojiGridView {
    public EmojiGridAdapter adapter;
    public View rootView;

    public EmojiGridView(Context context, ArrayList<EmojiItem> items, EmojiClickedListener listener){
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.rootView = inflater.inflate(R.layout.emoji_gridview, null);

        View emptyView = rootView.findViewById(R.id.empty_view);
        GridView gridView = (GridView)rootView.findViewById(R.id.emoji_gridview);

        this.adapter = new EmojiGridAdapter(context, items, listener);
        gridView.setAdapter(adapter);
        // When the item list is empty, as on a fresh recent page, the grid shows the empty view
        // instead.
        gridView.setEmptyView(emptyView);
    }
}
