package com.obnezo.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.obnezo.app.util.CircleTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * The avatar header shared by the profile, settings, contact and conversation screens: the
 * ImageView "avatar" in their layouts shows a round picture over a placeholder that tells a
 * person from a group.
 */
public class TopAvatarHandler {

    private final ImageView avatar;

    public TopAvatarHandler(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    public TopAvatarHandler(View root) {
        avatar = (ImageView) root.findViewById(R.id.avatar);
        setBackground(false);
    }

    /**
     * Shows the picture at url; a null or empty url leaves the placeholder.
     */
    public void setAvatar(Context context, String url) {
        if (url != null && url.length() > 0) {
            load(Picasso.with(context).load(url));
        } else {
            clearAvatar(context);
        }
    }

    /**
     * Shows the picture at uri (a picked file or an address book photo); null leaves the
     * placeholder.
     */
    public void setAvatar(Context context, Uri uri) {
        if (uri != null) {
            load(Picasso.with(context).load(uri));
        } else {
            clearAvatar(context);
        }
    }

    public void clearAvatar(Context context) {
        Picasso.with(context).cancelRequest(avatar);
        avatar.setImageDrawable(null);
    }

    public void showAvatar(boolean show) {
        avatar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Picks the placeholder behind the picture: a group or a single person.
     */
    public void setBackground(boolean isGroup) {
        avatar.setBackgroundResource(isGroup ? R.drawable.top_avatar_group : R.drawable.top_avatar_person);
    }

    private void load(RequestCreator request) {
        request.noPlaceholder()
                .resizeDimen(R.dimen.avatar_big_width, R.dimen.avatar_big_height)
                .centerCrop()
                .transform(new CircleTransform())
                .into(avatar);
    }
}
