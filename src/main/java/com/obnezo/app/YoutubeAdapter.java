/*
 * Binds YoutubeEntry items to list rows inflated from youtube_item, showing each entry's
 * thumbnail, title and channel title. Rows are recycled through a ViewHolder kept in the row tag,
 * so child views are looked up only once per inflated row. The owning YoutubeFragment supplies the
 * inflater and receives clicks: tapping the row goes to handlePreviewEntry and the share button
 * goes to handleSendEntry. Thumbnails load asynchronously with Picasso, so the code cancels any
 * pending load before a recycled row is bound to a new entry.
 */
package com.obnezo.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.youtube.YoutubeEntry;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter for YouTube videos in list.
 */
class YoutubeAdapter extends ArrayAdapter<YoutubeEntry> {
    /**
     * Used for the layout inflater and both click callbacks, so its activity must be attached
     * whenever rows are built.
     */
    private YoutubeFragment fragment;

    public YoutubeAdapter(Context context, YoutubeFragment fragment, List<YoutubeEntry> entries) {
        super(context, R.layout.youtube_item, entries);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // A null row means there is no recycled view to reuse. The row is inflated with
        // attachToRoot false because the list adds it to its parent itself.
        if (row == null) {
            LayoutInflater inflator = fragment.getActivity().getLayoutInflater();
            row = inflator.inflate(R.layout.youtube_item, parent, false);

            holder = new ViewHolder();
            initHolder(holder, row);
            row.setTag(holder);
        } else {
            // A recycled row always got its holder when it was first inflated above.
            holder = (ViewHolder)row.getTag();
        }

        final YoutubeEntry entry = getItem(position);
        fillListItemView(holder, entry);

        // The listener is replaced on every bind, so a recycled row opens the entry it shows now
        // and not the one it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.handlePreviewEntry(entry);
            }
        });
        return row;
    }

    /**
     * Caches the child views of one row so that rebinding avoids repeated findViewById calls.
     */
    class ViewHolder {
        ImageView thumbnailImageView;
        TextView titleTextView;
        TextView channelTitleTextView;
        Button shareButton;
    }

    private void initHolder(ViewHolder holder, View row) {
        holder.thumbnailImageView = (ImageView)row.findViewById(R.id.thumbnail);
        holder.titleTextView = (TextView)row.findViewById(R.id.title);
        holder.channelTitleTextView = (TextView)row.findViewById(R.id.channel_title);
        holder.shareButton = (Button)row.findViewById(R.id.share_button);
    }

    private void fillListItemView(ViewHolder holder, final YoutubeEntry entry) {
        Context context = getContext();
        // Without this cancel, a slow load started for the row's previous entry could finish later
        // and overwrite the new entry's thumbnail.
        Picasso.with(context).cancelRequest(holder.thumbnailImageView); //for reused views
        // Clears the old image so a recycled row shows nothing while loading, or when the new
        // entry has no thumbnail.
        holder.thumbnailImageView.setImageDrawable(null);

        // When the entry has no thumbnail, the image simply stays empty.
        if (entry.getAvailableThumbnail() != null) {
            Picasso.with(context).load(entry.getAvailableThumbnail())
                    .noPlaceholder() //no placeholder for reused views
                    .resizeDimen(R.dimen.youtube_thumbnail_width, R.dimen.youtube_thumbnail_height)
                    .centerCrop()
                    .into(holder.thumbnailImageView);
        }
        holder.titleTextView.setText(entry.title);
        holder.channelTitleTextView.setText(entry.channelTitle);
        // The share listener is rebound per entry for the same recycling reason as the row click.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { fragment.handleSendEntry(entry); }
        });
    }

    /**
     * Converts PT9M17S to 09:17
     */
    private String formatDuration(String original) {
        String duration = "";
        if (!TextUtils.isEmpty(original)) {
            String h = "00";
            String m = "00";
            String s = "00";
            original = original.substring(2);
            String buf = "";
            for (int i = 0; i < original.length(); i++) {
                if (original.charAt(i) == 'H') {
                    h = String.format("%02d", Integer.parseInt(buf));
                    buf = "";
                } else if (original.charAt(i) == 'M') {
                    m = String.format("%02d", Integer.parseInt(buf));
                    buf = "";
                } else if (original.charAt(i) == 'S') {
                    s = String.format("%02d", Integer.parseInt(buf));
                    buf = "";
                } else {
                    buf += original.charAt(i);
                }
            }
            if (h.equals("00")) { h = ""; }
            else { h += ":"; }
            duration = h + m + ":" + s;
        }
        return duration;
    }
}
