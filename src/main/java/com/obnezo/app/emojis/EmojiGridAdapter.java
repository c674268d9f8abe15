/*
 * Binds a list of emoji items to grid cells, each an ImageView showing the item's drawable, and
 * reports a tapped cell to the listener given at construction.
 */
package com.obnezo.app.emojis;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.obnezo.app.R;

import java.util.List;

/**
 * Simple adapter for emoji tab content
 *
 */
public class EmojiGridAdapter extends ArrayAdapter<EmojiItem> {
    public static final String TAG = "app_EmojiGridAdapter";

    private EmojiClickedListener listener;

    public EmojiGridAdapter(Context context, List<EmojiItem> data, EmojiClickedListener listener){
        super(context, R.layout.emoji_item, data);
        this.listener = listener;
    }

    public EmojiGridAdapter(Context context, EmojiItem [] data){
        super(context, R.layout.emoji_item, data);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only new cells are inflated; recycled cells already carry a ViewHolder in their tag,
        // which saves the findViewById lookup.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.emoji_item, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)v.findViewById(R.id.emoji_icon);
            v.setTag(holder);
        }

        EmojiItem emoji = getItem(position);
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.icon.setImageResource(emoji.resId);
        // The click listener is reset on every bind so a recycled cell reports its current
        // position; getItem is read at click time, so changes to the list show through.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmojiClicked(getItem(position));
            }
        });
        return v;
    }

    class ViewHolder {
        ImageView icon;
    }
}
