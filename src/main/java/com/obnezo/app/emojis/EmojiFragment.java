/*
 * Hosts the emoji picker: a view pager driven by EmojiAdapter, a tab strip bound to that pager,
 * and a backspace button. The host activity supplies the tray height. The listener set through
 * setEmojiClickedListener receives emoji clicks, which the adapter forwards, and backspace clicks.
 */
package com.obnezo.app.emojis;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obnezo.app.ChatFragmentParent;
import com.obnezo.app.R;
import com.obnezo.app.util.TabSliderBar;

/**
 * The emoji picker fragment
 *
 */
public class EmojiFragment  extends Fragment{
    private static final String TAG = "app_EmojiFragment";

    private EmojiAdapter adapter;
    private ViewPager viewPager;
    private ChatFragmentParent fragmentParent;
    /**
     * Package-private so EmojiAdapter can read it when it forwards clicks; null until
     * setEmojiClickedListener is called.
     */
    EmojiClickedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement ChatFragmentParent or this cast throws; onCreateView needs
        // it for the tray height.
        this.fragmentParent = (ChatFragmentParent) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because getView() must already return the
        // inflated layout.
        this.adapter = new EmojiAdapter(this.getActivity(), this);
        this.viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        this.viewPager.setAdapter(adapter);

        // if we don't have any recent emojis, immediately switch to the first category tab
        if (this.adapter.getRecentEmojis().size() == 0) {
            this.viewPager.setCurrentItem(1);
        }

        TabSliderBar tabs = (TabSliderBar) getView().findViewById(R.id.tabslider);
        // The tab strip is bound after the pager has its adapter and starting page.
        tabs.setViewPager(this.viewPager);

        ImageButton ib = (ImageButton) getView().findViewById(R.id.backspace);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmojiBackspaceClicked();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.emoji_fragment, container, false);

        LinearLayout layout1 = (LinearLayout)v.findViewById(R.id.fragment_layout);
        ViewGroup.LayoutParams params = layout1.getLayoutParams();
        // The layout params are changed in place, so the tray height applies when the view is
        // attached.
        params.height = this.fragmentParent.getTrayHeight();
        return v;
    }

    public void setEmojiClickedListener(EmojiClickedListener listener) {
        this.listener = listener;
    }
}
