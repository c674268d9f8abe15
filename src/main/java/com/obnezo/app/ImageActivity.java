/*
 * Shows one image from a URL in a zoomable view under a toolbar that carries the given title. The
 * URL and title come from the intent, or from saved state after recreation. Picasso loads the
 * image on every resume, unless the user is logged out, in which case the screen closes.
 */
package com.obnezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.obnezo.app.util.TouchImageView;
import com.obnezo.sdk.app.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageActivity extends AppCompatActivity {
  private static final String TAG = "app_ImageActivity";

  private String url;
  private String title;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppManager.getInstance().init(getApplicationContext());

    setContentView(R.layout.image_activity);
    // The "url" key marks saved state; onSaveInstanceState writes the title alongside it.
    if ((savedInstanceState != null) && savedInstanceState.containsKey("url")) {
      url = savedInstanceState.getString("url");
      title = savedInstanceState.getString("title");
    } else {
      Intent intent = getIntent();
      title = intent.getStringExtra("title");
      url = intent.getStringExtra("url");
    }
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(title);
    toolbar.setNavigationIcon(R.drawable.back_arrow);
    setSupportActionBar(toolbar);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (MainActivity.checkLoggedOut(this)) {
      finish();
    } else {
      loadImage();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("url", url);
    savedInstanceState.putString("title", title);
  }

  private void loadImage() {
    final TouchImageView iv = (TouchImageView) findViewById(R.id.imageview);
    final ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
    Picasso picasso = Picasso.with(this);
    // The progress bar stays visible until the load succeeds; on success it is hidden and the zoom
    // is set back to 1.0.
    picasso.load(url).into(iv, new Callback() {
      @Override
      public void onSuccess() {
        pb.setVisibility(View.GONE);
        iv.setZoom(1.0f);
      }

      @Override
      public void onError() {
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean val = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's back arrow acts the same as the system back button.
        super.onBackPressed();
        val = true;
        break;

      default:
        val = super.onOptionsItemSelected(item);
    }

    return val;
  }
}
