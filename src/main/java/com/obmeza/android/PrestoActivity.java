/*
 * Launch entry point that runs the inherited launch setup, then starts a Splunk Mint session with
 * a key read from the application's manifest metadata.
 */
package com.obmeza.android;

import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.app.LaunchActivity;
import com.obnezo.sdk.app.AppManager;
import com.splunk.mint.Mint;

public class PrestoActivity extends LaunchActivity {

    private static final String SPLUNK_MINT_KEY = "splunk_mint_key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prdKey = AppManager.getApplicationMetaData(getApplicationContext(), SPLUNK_MINT_KEY);
        // A missing or empty metadata value skips crash reporting entirely.
        if(!TextUtils.isEmpty(prdKey)){
            Mint.initAndStartSession(getApplicationContext(), prdKey);
        }
    }
}
