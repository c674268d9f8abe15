/*
 * Clears recent stickers by storing an empty string under the adapter's key in the same
 * preferences file, which parsing reads as an empty list.
 */
package com.obnezo.app.stickers;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnezo.sdk.app.AppManager;

public class StickerUtil {
    public static void clearRecentSticker(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(
                AppManager.getInstance().getSharedPrefName(), 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(StickerAdapter.RECENT_STICKERS_PREFERENCE_KEY, "");
        editor.commit();
    }
}
