/*
 * Loads the URL carried as the intent's data string into a WebView, using the base class's web
 * view setup. The options menu is not opened while magic words are enabled.
 */
package com.obmeza.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.obmeza.android.R;
import com.talnorio.api.config.Config;

/**
 * Launches a webview from the given URL in the intent data.
 *
 */
public class GenericWebViewActivity extends AbstractWebActivity {
    public static final String EXTRA_MAGICWORD_TEMPLATE = "extra_magicword_template";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.generic_webview);
        // The application reference is stored before setUpViews, so the base web setup can use it.
        app = getTalnoRioApplication();
        setUpViews(getIntent().getDataString());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
        
    @Override
    protected void onResume() {
    	super.onResume();
    }

    protected void setUpViews(String url){
        // The inherited webView field is assigned from this layout before setUpWebView is called.
        webView =  (WebView) findViewById(R.id.generic_web);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setUpWebView(url);
    }

    /** {@inheritDoc} */
	@Override
	public int getMenuResourceId() {
		return -1;
	}
    
    /** {@inheritDoc}
     */
    public void reload(){
    }

 

    /** {@inheritDoc}
	 * Don't open the menu in the magic words flow
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu){
		// While magic words are enabled, returning false keeps the menu from opening; otherwise
		// the default behavior applies.
		if(Config.isMagicWordsEnabled()){
			return false;
		}
		return super.onMenuOpened(featureId, menu);
	}

    
}
