/*
 * Erases the stored recent emoji list by writing an empty string, which the adapter parses as no
 * recent emojis; an open picker shows this after its next refresh.
 */
package com.obnezo.app.emojis;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnezo.sdk.app.AppManager;

public class EmojiUtil {
    public static void clearRecentEmojis(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                AppManager.getInstance().getSharedPrefName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(EmojiAdapter.RECENT_EMOJIS_PREFERENCE_KEY, "");
        editor.commit();
    }
}
