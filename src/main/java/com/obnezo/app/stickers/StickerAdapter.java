/*
 * Supplies the sticker tray's ViewPager with one grid per tab: page 0 lists recently used stickers
 * kept in shared preferences, and pages 1 to 5 list numbered PNG assets built from a path prefix
 * and a count. Pages are built lazily in instantiateItem and cached in pages until destroyItem
 * drops them. A tap in any grid reaches onStickerClicked, which puts the sticker at the front of
 * the stored recent list, then calls notifyDataSetChanged, which reloads recentStickers into page
 * 0, and finally forwards the sticker to the fragment's listener. Page 0's grid adapter is built
 * over the single recentStickers list, so that list is cleared and refilled in place, never
 * replaced.
 */
package com.obnezo.app.stickers;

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

class StickerAdapter extends PagerAdapter implements TabIconProvider, StickerClickedListener {
    public static final String RECENT_STICKERS_PREFERENCE_KEY = "recent_stickers";
    private static final String TAG = "app_StickerAdapter";
    private static final int RECENT_STICKERS_LIMIT = 8;

    /**
     * Index 0 is only a placeholder, because createGridView never builds a path for position 0;
     * every other entry gets a three-digit number and ".png" appended, so the bird page runs from
     * "stickers/bird/bird_001.png" to "bird_062.png".
     */
    private static final String[] assetPaths = {
    	"_recent_stickers_place_holder_",	// for recently used stickers
        "stickers/bird/bird_",
        "stickers/cats/cat_0",
        "stickers/cute/cute_0",
        "stickers/emotions/emotion_0",
        "stickers/foods/foods_drinks_0"
    }; 
    
    /**
     * Parallel to assetPaths: the number of assets on each page; the -1 for the recents page is
     * never read.
     */
    private static final int[] assetSizes = {-1, 62, 12, 24, 27, 24};

    /**
     * Cache indexed by page position; null means the page has not been built yet or has been
     * destroyed.
     */
    private StickerGridView[] pages;
    private Context context;

    private StickerFragment fragment;

    /**
     * Backing list of page 0's grid adapter, so it must be mutated in place for that grid to see
     * the changes.
     */
    private ArrayList<StickerItem> recentStickers = new ArrayList<StickerItem>();

    public StickerAdapter(Context context, StickerFragment fragment) {
        pages = new StickerGridView[assetPaths.length];
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Clearing the cache slot makes instantiateItem build a fresh grid the next time this page is
     * shown.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages[position] = null;
    }

    @Override
    public int getCount() {
        return assetPaths.length;
    }

    /**
     * The rootView is returned as the page key, which isViewFromObject then matches by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StickerGridView v = pages[position];

        if (v == null) {
            v = createGridView(position, ".png", "image/png");
            pages[position] = v;
        }

        container.addView(v.rootView);
        return v.rootView;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * Maps a tab index to its icon; any index outside 0 to 5 gives -1.
     */
    @Override
    public int getPageIconResId(int index) {
        int ret = -1;

        switch (index) {
        case 0:
            ret = R.drawable.stickers0;
            break;

        case 1:
            ret = R.drawable.stickers1;
            break;

        case 2:
            ret = R.drawable.stickers2;
            break;

        case 3:
            ret = R.drawable.stickers3;
            break;

        case 4:
            ret = R.drawable.stickers4;
            break;

        case 5:
            ret = R.drawable.stickers5;
            break;
        }

        return ret;
    }

    /**
     * Each refresh of the pager also reloads the recent-sticker page from preferences.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateRecentEmojiPage();
    }

    public void setCount(int count) {
        notifyDataSetChanged();
    }

    /**
     * Position 0 reuses the shared recent list; any other position gets a new list of assets
     * numbered 1 up to assetSizes[position] inclusive.
     */
    private StickerGridView createGridView(int position, String post, String mimeType) {
        ArrayList<StickerItem> buf = new ArrayList<StickerItem>();
        StickerGridView v = null;
        int i;

        if (position != 0) {
            for (i = 1; i <= assetSizes[position]; i++) {
                buf.add(new StickerItem(assetPaths[position] + String.format("%03d", i) + post, mimeType));
            }
            
            v = new StickerGridView(context, buf, this);
            
        } else {
            // Refilled in place rather than reassigned so existing references to the list stay
            // valid.
            recentStickers.clear();
            recentStickers.addAll(getRecentStickers());
            v = new StickerGridView(context, recentStickers, this);
        }

        return v;
    }

    /**
     * The sticker is recorded before the listener is called; the fragment's listener may be null,
     * in which case only the recent list changes.
     */
    public void onStickerClicked(StickerItem sticker) {
        addToRecentStickers(sticker);
        if (fragment.listener != null) {
            fragment.listener.onStickerClicked(sticker);
        }
    }

    /**
     * Works on the stored string, not the in-memory list. A sticker already in the list (same
     * asset) changes nothing and is not moved to the front. With 8 stored stickers, a new one is
     * inserted at index 0 (size 9) and the last is dropped, leaving 8. The preference is committed
     * before the refresh, so the reload reads the new value.
     */
    private void addToRecentStickers(StickerItem item) {
        final SharedPreferences pref = context.getSharedPreferences(AppManager.getInstance().getSharedPrefName(), 0);
        final String s = pref.getString(RECENT_STICKERS_PREFERENCE_KEY, "");
        ArrayList<StickerItem> currentItems = parseRecentStickers(s);

        if (!currentItems.contains(item)) {
            currentItems.add(0, item);

            if (currentItems.size() > RECENT_STICKERS_LIMIT) {
                currentItems.remove(currentItems.size() - 1);
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(RECENT_STICKERS_PREFERENCE_KEY, generateRecentStickersPrefString(currentItems));
            editor.commit();
            notifyDataSetChanged();
        }
    }

    /**
     * Stored format is space-separated "asset,mimeType" pairs; an empty or missing value gives an
     * empty list.
     */
    private ArrayList<StickerItem> parseRecentStickers(String pref) {
        ArrayList<StickerItem> items = new ArrayList<StickerItem>();

        if (!TextUtils.isEmpty(pref)) {
            String stickers[] = TextUtils.split(pref, " ");
            for (int i = 0; i < stickers.length; i++) {
                String[] buf = TextUtils.split(stickers[i], ",");
                items.add(new StickerItem(buf[0], buf[1]));
            }
        }

        return items;
    }

    /**
     * Inverse of parseRecentStickers: two bird stickers give "stickers/bird/bird_001.png,image/png
     * stickers/bird/bird_002.png,image/png". A null or empty list gives "", which parses back to
     * an empty list.
     */
    private String generateRecentStickersPrefString(ArrayList<StickerItem> items) {						
        if (items == null || items.size() == 0) {
            return "";
        }

        List<String> buf = new ArrayList<String>();
        for (StickerItem item : items) {
            buf.add(item.asset + "," + item.mimeType);
        }
        
        return TextUtils.join(" ", buf);
    }

    /**
     * Parses the preference again on every call; the fragment uses it to choose the starting tab.
     */
    public ArrayList<StickerItem> getRecentStickers() {
        SharedPreferences pref = context.getSharedPreferences(AppManager.getInstance().getSharedPrefName(), 0);
        String s = pref.getString(RECENT_STICKERS_PREFERENCE_KEY, "");
        return parseRecentStickers(s);
    }

    /**
     * When page 0 is not cached yet, its grid is built here over the refilled list, ready for
     * instantiateItem; otherwise its adapter is only told that the list changed.
     */
    private void updateRecentEmojiPage() {
        recentStickers.clear();
        recentStickers.addAll(getRecentStickers());
        if (pages[0] == null) {
            pages[0] = new StickerGridView(context, recentStickers, this);
        } else {
            pages[0].adapter.notifyDataSetChanged();
        }
    }
}
