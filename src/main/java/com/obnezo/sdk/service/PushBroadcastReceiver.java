/*
 * Receives push broadcasts, turns their extras into a PushEvent with PushBroadcastParser, and
 * hands it to AppService in the pushevent extra of a startService intent.
 */
package com.obnezo.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obnezo.sdk.server.PushEvent;

import java.text.ParseException;

import org.json.JSONException;

public class PushBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = "idtm_PushBroadcastReceiver";

	
	@Override
	public void onReceive(Context context, Intent intent) {
		PushEvent event = parsePushEvent(intent.getExtras());
		Intent i = new Intent(context, AppService.class);
		i.putExtra("pushevent", event);
		context.startService(i);	
	}
	
	// extract the PushEvent from a given bundle
	private PushEvent parsePushEvent(final Bundle bundle) {
		PushEvent event = null;
		if (bundle != null) {
			try {
				event = new PushBroadcastParser().parseValue(bundle);
			} catch (ParseException e) {
				Log.w(TAG, e);
			} catch (JSONException e) {
				Log.w(TAG, e);
			}
		}
		return event;
	}
	
}
