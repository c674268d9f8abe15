package com.obnezo.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.obnezo.app.emojis.EmojiCategories;
import com.obnezo.app.emojis.EmojiClickedListener;
import com.obnezo.app.emojis.EmojiGridView;
import com.obnezo.app.emojis.EmojiItem;
import com.obnezo.app.stickers.StickerGridView;
import com.obnezo.app.stickers.StickerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The emoji and sticker pages of the chat tray show their images and report the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class TrayPickTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tappedEmojiIsReported() {
        ArrayList<EmojiItem> items = new ArrayList<>(EmojiCategories.getCategory(1).values());
        final EmojiItem[] picked = new EmojiItem[1];
        EmojiGridView page = new EmojiGridView(context, items, new EmojiClickedListener() {
            public void onEmojiClicked(EmojiItem emoji) { picked[0] = emoji; }
            public void onEmojiBackspaceClicked() {}
        });
        GridView grid = (GridView) page.rootView.findViewById(R.id.emoji_gridview);
        View cell = grid.getAdapter().getView(2, null, grid);
        ImageView icon = (ImageView) cell.findViewById(R.id.emoji_icon);
        assertNotNull(icon.getDrawable());
        icon.performClick();
        assertSame(items.get(2), picked[0]);
    }

    @Test
    public void stickerIsLoadedFromAssets() {
        ArrayList<StickerItem> items = new ArrayList<>();
        items.add(new StickerItem("stickers/cats/cat_0001.png", "image/png"));
        items.add(new StickerItem("stickers/bird/bird_001.png", "image/png"));
        final StickerItem[] picked = new StickerItem[1];
        StickerGridView page = new StickerGridView(context, items, item -> picked[0] = item);
        GridView grid = (GridView) page.rootView.findViewById(R.id.sticker_gridview);
        ImageView icon = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.sticker_icon);
        assertNotNull(icon.getDrawable());
        icon.performClick();
        assertSame(items.get(1), picked[0]);
    }
}
