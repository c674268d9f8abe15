/*
 * Shows one photo by loading the URL from the PHOTO_URI_EXTRA extra into a WebView with zoom
 * controls, fitted to the screen width. The base activity's progress dialog is shown while the
 * page loads, and an analytics session runs from onStart to onStop.
 */
package com.obmeza.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obmeza.android.TalnoRioActivity;
import com.obmeza.android.R;
import com.flurry.android.FlurryAgent;

public class ViewPhotoActivity extends TalnoRioActivity {
	private static final String LOG_TAG = ViewPhotoActivity.class.getName();
	public static final String PHOTO_URI_EXTRA = "place_object";

	private WebView photoView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_photo);

		String url = getIntent().getStringExtra(PHOTO_URI_EXTRA);
		photoView = (WebView)findViewById(R.id.photo_view);
		// Ties progress to loading: it is shown in onPageStarted and hidden in onPageFinished.
		photoView.setWebViewClient(new AbstractWebViewClient());
		WebSettings settings = photoView.getSettings();
		settings.setBuiltInZoomControls(true);
		// A wide viewport plus overview mode opens a large image zoomed out to fit the screen
		// width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		// Without a URL, the WebView stays blank and no progress is shown.
		if (url != null)
			photoView.loadUrl(url);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public int getMenuResourceId() { return -1; }

	@Override
	public void reload() {}

	private class AbstractWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showDialogProgress();
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgress();
			super.onPageFinished(view, url);
		}
	}
}
