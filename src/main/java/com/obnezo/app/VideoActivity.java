package com.obnezo.app;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.obnezo.sdk.app.AppManager;

/**
 * Plays the video at a URL with playback controls, titled from the intent or from saved state.
 */
public class VideoActivity extends AppCompatActivity {
  private static final String TAG = "app_VideoActivity";

  private String url;
  private String title;
  private int position;
  private VideoView videoView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppManager.getInstance().init(getApplicationContext());

    setContentView(R.layout.video_activity);
    if ((savedInstanceState != null) && savedInstanceState.containsKey("url")) {
      url = savedInstanceState.getString("url");
      title = savedInstanceState.getString("title");
      position = savedInstanceState.getInt("position");
    } else {
      Intent intent = getIntent();
      title = intent.getStringExtra("title");
      url = intent.getStringExtra("url");
    }
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(title);
    toolbar.setNavigationIcon(R.drawable.back_arrow);
    setSupportActionBar(toolbar);

    videoView = (VideoView) findViewById(R.id.video);
    videoView.setMediaController(new MediaController(this));
  }

  @Override
  public void onResume() {
    super.onResume();
    if (MainActivity.checkLoggedOut(this)) {
      finish();
    } else {
      playVideo();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    position = videoView.getCurrentPosition();
    videoView.stopPlayback();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("url", url);
    savedInstanceState.putString("title", title);
    savedInstanceState.putInt("position", position);
  }

  private void playVideo() {
    final ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
    pb.setVisibility(View.VISIBLE);
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        pb.setVisibility(View.GONE);
        videoView.seekTo(position);
        videoView.start();
      }
    });
    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        pb.setVisibility(View.GONE);
        Toast.makeText(VideoActivity.this, R.string.app_video_error, Toast.LENGTH_SHORT).show();
        return true;
      }
    });
    videoView.setVideoURI(Uri.parse(url));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean val = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        super.onBackPressed();
        val = true;
        break;

      default:
        val = super.onOptionsItemSelected(item);
    }

    return val;
  }
}
