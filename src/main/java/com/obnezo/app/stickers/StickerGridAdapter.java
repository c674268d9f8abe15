/*
 * Renders stickers as image cells in a grid. Each item's asset is decoded the first time its cell
 * is shown, and the Drawable is cached on the item so that later binds reuse it. Tapping a cell
 * passes the item at that position to the listener given to the first constructor. The second
 * constructor sets no listener.
 */
package com.obnezo.app.stickers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.obnezo.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StickerGridAdapter extends ArrayAdapter<StickerItem> {
    public final static String TAG = "app_StickerGridAdapter";
    private StickerClickedListener listener;

    public StickerGridAdapter(Context context, List<StickerItem> stickerList, StickerClickedListener listener) {
        super(context, R.layout.sticker_item, stickerList);
        this.listener = listener;
    }

    public StickerGridAdapter(Context context, StickerItem[] data) {
        super(context, R.layout.sticker_item, data);
    }

    /**
     * Keeps the cell's ImageView so recycled views skip findViewById.
     */
    class ViewHolder {
        ImageView icon;
    }

    /**
     * A recycled convertView already carries its holder; only a new view is inflated and tagged.
     * The click listener is replaced on every bind, so a recycled cell reports the item now at its
     * position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = View.inflate(getContext(), R.layout.sticker_item, null);

            ViewHolder holder = new ViewHolder();

            holder.icon = (ImageView) v.findViewById(R.id.sticker_icon);

            v.setTag(holder);
        }

        StickerItem item = getItem(position);
        ViewHolder holder = (ViewHolder) v.getTag();

        // If decoding fails the drawable stays null, so the next bind tries again.
        if (item.drawable == null) {
            loadDrawable(item);
        }

        holder.icon.setImageDrawable(item.drawable);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onStickerClicked(getItem(position));
            }
        });

        return v;
    }

    /**
     * Opens the asset by its path inside the app's assets and decodes it. An IOException is logged
     * and leaves drawable unset, and the stream is closed in every case.
     */
    private void loadDrawable(StickerItem item) {
        InputStream ims = null;
        try {
            ims = getContext().getAssets().open(item.asset);
            item.drawable = Drawable.createFromStream(ims, null);
        } catch(IOException ex) {
            Log.w(TAG, "ex: " + ex.toString());
        } finally {
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
