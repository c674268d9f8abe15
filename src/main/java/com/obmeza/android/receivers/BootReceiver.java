/*
 * When its broadcast arrives, starts the TalnoRioApplication unless the autostartup preference is
 * saved as false.
 */
package com.obmeza.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obmeza.android.TalnoRioApplication;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the application only if auto startup is enabled in the settings
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Because the default is true, a device that never saved this setting still starts the
		// application.
		boolean autoStartupEnabled = sp.getBoolean("autostartup", true);

		if (autoStartupEnabled) {
			if (context != null) {
				TalnoRioApplication bka = (TalnoRioApplication) context.getApplicationContext();
				if (bka != null) {
					// start receives null as its argument here.
					bka.start(null);
				}
			}
		}
	}

}
