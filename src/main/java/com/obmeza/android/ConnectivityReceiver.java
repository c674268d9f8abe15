/*
 * Shows a long toast when a connectivity broadcast arrives: one message when the active network is
 * connected, another while it is still connecting. Other states show nothing.
 */
package com.obmeza.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = ConnectivityReceiver.class.toString();
	private ConnectivityManager cm;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check means no
        // toast at all in that case.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null) {
	        switch(ni.getState()) {
	        case CONNECTED:
	        	Toast.makeText(context, context.getResources().getString(R.string.connectivity_restored), Toast.LENGTH_LONG).show();
	        	break;
	        case CONNECTING:
	        	Toast.makeText(context, context.getResources().getString(R.string.connectivity_searching), Toast.LENGTH_LONG).show();
	        	break;
	        default:
	        	break;
	        }
        }
	}
}
