/*
 * A compound view for one audio clip: a progress arc, a round avatar, play and pause icons, and a
 * loading spinner, all inflated from audio_clip. setAudioClipItem copies an AudioClipItem's state
 * into the icons' visibility and its ratio into the arc. Clicks are registered on the avatar only.
 */
package com.obnezo.app.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obnezo.app.R;
import com.obnezo.app.util.CircleTransform;
import com.squareup.picasso.Picasso;

public class AudioClipView extends RelativeLayout {
    private static final String TAG = "app_" + AudioClipView.class.getSimpleName();
    private AudioClipProgressArch arc;
    private ImageView avatar;
    private ImageView playView;
    private ImageView pauseView;
    private ProgressBar progressBar;

    public AudioClipView(Context context) {
        super(context);
        init();
    }

    public AudioClipView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /* **************************************************************
	 *					Public methods
	 ***************************************************************/
    public void setClickListener(View.OnClickListener listener) {
        // Only the avatar receives the listener, so taps elsewhere in the view are not delivered.
        avatar.setOnClickListener(listener);
    }

    public void setAudioClipItem(AudioClipItem aci) {
        // State and progress are applied together, so one call fully syncs the view with the item.
        setState(aci.state);
        updateProgress(aci.ratio);
    }

    public void setAvatar(String url) {
        // Loads the image asynchronously at the avatar dimensions, centre-cropped and passed
        // through CircleTransform. On failure it shows the audio-clip attachment drawable.
        Picasso.with(getContext()).load(url)
                .error(R.drawable.attachment_audioclip)
                .resizeDimen(R.dimen.audioclip_avatar_width, R.dimen.audioclip_avatar_height)
                .centerCrop()
                .transform(new CircleTransform())
                .into(avatar);
    }

    /* **************************************************************
	 *					 Private methods
	 ***************************************************************/
    private void setState(int state) {
        switch (state) {
            // Preparing shows the play icon together with the spinner, since playback has not
            // started yet.
            case AudioClipItem.STATE_PREPARING:
                pauseView.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case AudioClipItem.STATE_PAUSED:
                pauseView.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            // Playing is the only state that shows the pause icon.
            case AudioClipItem.STATE_PLAYING:
                pauseView.setVisibility(View.VISIBLE);
                playView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case AudioClipItem.STATE_IDLE:
            case AudioClipItem.STATE_COMPLETED:
            // Idle, completed and any unknown value all fall back to the plain play icon.
            default:
                pauseView.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    private void updateProgress(float ratio) {
        // Exactly 1 is kept as a full circle, while ratios above 1 wrap around, so 1.25 draws as
        // 0.25.
        arc.updateProgress(ratio == 1 ? 1 : ratio % 1.0f);
    }

    public float getProgressRatio() {
        return arc.getProgress();
    }

    private void init() {
        // Inflating with attachToRoot true adds the layout's children to this RelativeLayout, so
        // the lookups below find them on this view.
        LayoutInflater.from(getContext()).inflate(R.layout.audio_clip, this, true);
        arc = (AudioClipProgressArch)findViewById(R.id.progress_arc);
        avatar = (ImageView)findViewById(R.id.avatar);
        playView = (ImageView)findViewById(R.id.play);
        pauseView = (ImageView)findViewById(R.id.pause);
        progressBar = (ProgressBar)findViewById(R.id.loading);
    }
}
