package com.obnezo.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Empty panel that keeps the chat tray at the height of the soft keyboard while the keyboard is
 * shown over it, so switching to the emoji or sticker panel does not move the input field.
 */
public class KeyboardFragment extends Fragment {
    private static final String TAG = "app_KeyboardFragment";

    private ChatFragmentParent fragmentParent;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.fragmentParent = (ChatFragmentParent) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.keyboard_fragment, container, false);

        View layout = v.findViewById(R.id.fragment_layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = this.fragmentParent.getKeyboardHeight();
        return v;
    }
}
