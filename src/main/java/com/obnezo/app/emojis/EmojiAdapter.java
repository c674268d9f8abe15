/*
 * Supplies the six pages of the emoji picker pager: page 0 shows recently used emojis read from
 * shared preferences, and pages 1 to 5 show the emoji categories. Each page is an EmojiGridView
 * that is built lazily and cached in pages until the pager destroys it. Clicks from every grid
 * come back here through onEmojiClicked. That method stores the emoji at the front of the recent
 * list, refreshes the recent page and then forwards the click to the owning fragment's listener.
 */
package com.obnezo.app.emojis;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obnezo.app.R;
import com.obnezo.app.util.TabIconProvider;
import com.obnezo.sdk.app.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager adapter for all the emojis
 *
 */
class EmojiAdapter extends PagerAdapter implements TabIconProvider, EmojiClickedListener {
    public static final String TAG = "app_EmojiAdapter";

    /**
     * One slot per pager position; a null slot means the page has not been built yet or was
     * destroyed.
     */
    private EmojiGridView [] pages = new EmojiGridView [6];
    private Context context;
    /**
     * The recent page's grid adapter gets this same list instance, so the list is cleared and
     * refilled in place rather than replaced; a new list would leave the grid showing old items.
     */
    private ArrayList<EmojiItem> recentEmojis = new ArrayList<EmojiItem>();
    private EmojiFragment fragment;

    public static final String RECENT_EMOJIS_PREFERENCE_KEY = "recent_emojis";
    /**
     * Number of recent entries kept; adding a 43rd drops the oldest one at the end.
     */
    private static final int RECENT_EMOJIS_LIMIT = 42;

    public EmojiAdapter(Context context, EmojiFragment fragment){
        this.context = context;
        this.fragment = fragment;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clearing the slot makes instantiateItem build a fresh page the next time this position
        // is shown.
        this.pages[position] = null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EmojiGridView v = pages[position];
        if(v == null){
            v = createGridView(position);
            pages[position] = v;
        }
        container.addView(v.rootView);
        // The root view is returned as the page key, and isViewFromObject compares it by identity.
        return v.rootView;
    }

    @Override
    public int getCount() {
        return 6;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public int getPageIconResId(int position) {
        // Positions outside 0 to 5 fall through the switch and return -1.
        int resId = -1;
        switch (position){
            case 0:
                resId = R.drawable.emojis0;
                break;
            case 1:
                resId = R.drawable.emojis1;
                break;
            case 2:
                resId = R.drawable.emojis2;
                break;
            case 3:
                resId = R.drawable.emojis3;
                break;
            case 4:
                resId = R.drawable.emojis4;
                break;
            case 5:
                resId = R.drawable.emojis5;
                break;
        }
        return resId;
    }

    public void setCount(int count) {
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // After the pager refresh, the stored recent list is reloaded so page 0 reflects the
        // latest clicks.
        updateRecentEmojiPage();
    }

    private void updateRecentEmojiPage() {
        recentEmojis.clear();
        recentEmojis.addAll(getRecentEmojis());
        EmojiGridView recentEmojisPage = pages[0];
        if (recentEmojisPage == null) {
            // When page 0 is not built yet, its grid is created and cached here, and
            // instantiateItem later reuses it instead of building another.
            recentEmojisPage = new EmojiGridView(context, recentEmojis, this);
            pages[0] = recentEmojisPage;
        } else if (recentEmojisPage != null){
            recentEmojisPage.adapter.notifyDataSetChanged();
        }
    }

    private EmojiGridView createGridView(int position) {
        EmojiGridView view = null;
        if (position == 0) {
            recentEmojis.clear();
            recentEmojis.addAll(getRecentEmojis());
            view = new EmojiGridView(context, recentEmojis, this);
        } else{
            view = new EmojiGridView(context, new ArrayList<EmojiItem>(
                    EmojiCategories.getCategory(position).values()), this);
        }
        return view;
    }

    private void addToRecentEmojis(EmojiItem emoji) {
        SharedPreferences pref = context.getSharedPreferences(
                AppManager.getInstance().getSharedPrefName(), Context.MODE_PRIVATE);
        String storedItems = pref.getString(RECENT_EMOJIS_PREFERENCE_KEY, "");

        ArrayList<EmojiItem> currentItems = parseRecentEmojis(storedItems);
        // Equality is by drawable id, so an emoji already in the list is neither moved to the
        // front nor saved again, and nothing is refreshed.
        if (!currentItems.contains(emoji)) {
            currentItems.add(0, emoji);

            if (currentItems.size() > RECENT_EMOJIS_LIMIT) {
                currentItems.remove(currentItems.size() - 1);
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(RECENT_EMOJIS_PREFERENCE_KEY, generateRecentEmojisPrefString(currentItems));
            // commit writes synchronously, so the notifyDataSetChanged that follows rereads the
            // new value.
            editor.commit();
            notifyDataSetChanged();
        }
    }

    public ArrayList<EmojiItem> getRecentEmojis() {
        SharedPreferences pref = context.getSharedPreferences(
                AppManager.getInstance().getSharedPrefName(), Context.MODE_PRIVATE);
        String storedItems = pref.getString(RECENT_EMOJIS_PREFERENCE_KEY, "");
        return parseRecentEmojis(storedItems);
    }

    /**
     * Turns the stored comma-separated emoji strings back into items through EmojiCategories; an
     * empty or missing value yields an empty list.
     */
    private ArrayList<EmojiItem> parseRecentEmojis(String storedItems) {
        ArrayList<EmojiItem> items = new ArrayList<>();
        if (!TextUtils.isEmpty(storedItems)) {
            String [] keys = TextUtils.split(storedItems, ",");
            for (int i = 0; i < keys.length; i++) {
                items.add(EmojiCategories.getEmojiItem(keys[i]));
            }
        }
        return items;
    }

    /**
     * Builds the stored form by joining each item's getValue string with commas; null or empty
     * input gives an empty string, which parses back to an empty list.
     */
    private String generateRecentEmojisPrefString(ArrayList<EmojiItem> items) {
        if (items == null || items.size() == 0) {
            return "";
        }
        List<String> keysList = new ArrayList<>();
        for (EmojiItem emoji : items) {
            keysList.add(emoji.getValue());
        }
        return TextUtils.join(",", keysList);
    }

    @Override
    public void onEmojiClicked(EmojiItem emoji) {
        // The emoji is recorded first, so the recent page is already updated when the fragment's
        // listener runs; that listener is optional.
        addToRecentEmojis(emoji);
        if (this.fragment.listener != null) {
            this.fragment.listener.onEmojiClicked(emoji);
        }
    }

    @Override
    public void onEmojiBackspaceClicked() { }
}
