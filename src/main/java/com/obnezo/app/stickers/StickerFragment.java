/*
 * Hosts the sticker tray: onCreateView inflates the layout at the host's tray height, and
 * onActivityCreated attaches a StickerAdapter to the ViewPager and binds the tab bar to that
 * pager. The host activity must implement ChatFragmentParent, because onAttach casts it and
 * onCreateView later reads the tray height from it. Taps travel from the adapter to listener,
 * which the adapter reads directly and which may be null.
 */
package com.obnezo.app.stickers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obnezo.app.ChatFragmentParent;
import com.obnezo.app.R;
import com.obnezo.app.util.TabSliderBar;

public class StickerFragment extends Fragment {
    private static final String TAG = "app_StickerFragment";
    private ViewPager viewPager;
    private StickerAdapter adapter;
    private ChatFragmentParent fragmentParent;

    /**
     * Package-private so StickerAdapter can read it; stays null until setStickerClickedListener is
     * called.
     */
    StickerClickedListener listener;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fragmentParent = (ChatFragmentParent) activity;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        adapter = new StickerAdapter(getActivity(), this);
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        // initial to show stickers instead of recent tab when recents tab is empty
        if (adapter.getRecentStickers().size() == 0) {
            viewPager.setCurrentItem(1);
        }

        TabSliderBar tabs = (TabSliderBar) getView().findViewById(R.id.tabslider);
        tabs.setViewPager(viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sticker_fragment, container, false);
        LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.fragment_layout);
        ViewGroup.LayoutParams params = layout1.getLayoutParams();
        // The inflated layout's params object is changed in place, so the tray takes the host's
        // height once it is laid out.
        params.height = fragmentParent.getTrayHeight();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        return v;
    }

    public void setStickerClickedListener(StickerClickedListener listener) {
        this.listener = listener;
    }
}
