package com.obnezo.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.obnezo.sdk.app.AppManager;

/**
 * Measures the soft keyboard from the part of the window it covers below the root view, per
 * orientation, and tells the listener when a new height is known. The last heights are kept in the
 * shared preferences so the tray has the keyboard's size before the keyboard is shown again.
 */
public class KeyboardHandler {
    private static final String TAG = "app_KeyboardHandler";
    private static final String PREF_PORTRAIT = "keyboard_portrait";
    private static final String PREF_LANDSCAPE = "keyboard_landscape";
    // below this part of the screen the covered area is the navigation bar, not a keyboard
    private static final int MIN_SCREEN_PART = 6;

    private Activity activity;
    private View root;
    private KeyboardListener listener;
    private boolean registered;
    private int portraitHeight;
    private int landscapeHeight;
    private int lastPortraitHeight;
    private int lastLandscapeHeight;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            calculate();
        }
    };

    public KeyboardHandler(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
        SharedPreferences prefs = getPrefs();
        lastPortraitHeight = prefs.getInt(PREF_PORTRAIT, 0);
        lastLandscapeHeight = prefs.getInt(PREF_LANDSCAPE, 0);
    }

    /**
     * Starts following the layout of the root view, and measures at once.
     */
    public void init() {
        if (!registered) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            registered = true;
        }
        calculate();
    }

    public void destroy() {
        if (registered) {
            root.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            registered = false;
        }
        listener = null;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    public int getPortraitHeight() {
        return portraitHeight;
    }

    public int getLandscapeHeight() {
        return landscapeHeight;
    }

    public int getLastPortraitHeight() {
        return lastPortraitHeight;
    }

    public int getLastLandscapeHeight() {
        return lastLandscapeHeight;
    }

    private void calculate() {
        View rootView = root.getRootView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getHeight();
        int height = screenHeight - r.bottom;
        boolean shown = screenHeight > 0 && height > screenHeight / MIN_SCREEN_PART;
        int previous;

        if (!shown) {
            height = 0;
        }

        if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            previous = portraitHeight;
            portraitHeight = height;
            if (shown && height != lastPortraitHeight) {
                lastPortraitHeight = height;
                getPrefs().edit().putInt(PREF_PORTRAIT, height).apply();
            }
        } else {
            previous = landscapeHeight;
            landscapeHeight = height;
            if (shown && height != lastLandscapeHeight) {
                lastLandscapeHeight = height;
                getPrefs().edit().putInt(PREF_LANDSCAPE, height).apply();
            }
        }

        if (listener != null) {
            if (shown && height != previous) {
                listener.onKeyboardCalculated(height);
            } else if (!shown && isFullScreenKeyboard()) {
                // an extracted (full screen) keyboard covers the whole window, there is no tray
                listener.onKeyboardFullScreen();
            }
        }
    }

    private boolean isFullScreenKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.isFullscreenMode();
    }

    private SharedPreferences getPrefs() {
        return activity.getSharedPreferences(AppManager.getInstance().getSharedPrefName(), 0);
    }
}
