package com.obnezo.app.emojis;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.util.SparseIntArray;

import com.obnezo.app.R;

/**
 * Emoji handler to detect emojis and add the required styling
 *
 */
public final class EmojiHandler{
    private static final String TAG = "app_EmojiHandler";
    /**
     * Maps a code point to a drawable id. It is built on first use and then shared by all calls.
     */
    private static SparseIntArray emojiMap;

    /**
     * Detect emojis and display them
     *
     * @param context : current context
     * @param text : the text to be emoji-zed
     * @param emojiSize : the emoji size
     */
    public static void addEmojis(Context context, Spannable text, float emojiSize) {
        // Old spans are removed first so that repeated calls don't stack spans. The ranged
        // overload skips this step.
        EmojiSpan[] oldSpans = text.getSpans(0, text.length(), EmojiSpan.class);
        for (int i = 0; i < oldSpans.length; i++) {
            text.removeSpan(oldSpans[i]);
        }
        addEmojis(context, text, 0, -1, emojiSize);
    }

    /**
     * Detect emojis in the given range and display them
     *
     * @param context : current context
     * @param text : the text to be emoji-zed
     * @param offset : the index to start from
     * @param lengthAfter : the number of chars to check, or -1 for the rest of the text
     * @param emojiSize : the emoji size
     */
    public static void addEmojis(Context context, Spannable text,
                          int offset, int lengthAfter, float emojiSize) {
        if (EmojiHandler.emojiMap == null) {
            EmojiHandler.emojiMap = new SparseIntArray();
            EmojiCategories.addEmojisCategory0(emojiMap);
            EmojiCategories.addEmojisCategory1(emojiMap);
            EmojiCategories.addEmojisCategory2(emojiMap);
            EmojiCategories.addEmojisCategory3(emojiMap);
            EmojiCategories.addEmojisCategory4(emojiMap);
        }

        int length = text.length();
        if (lengthAfter != -1) {
            // Clamps the end to the text. For example, length 10, offset 8 and lengthAfter 5 give
            // an end of 10.
            length = Math.min(length, offset + lengthAfter);
        }

        for (int i = offset; i < length;) {
            int emoji = 0;
            // codePointAt joins surrogate pairs, so charCount is 2 for supplementary code points.
            int codePoint = Character.codePointAt(text, i);
            int charCount = Character.charCount(codePoint);
            // code points up to 255 are never looked up in the emoji map
            if (codePoint > 0xFF) {
                // SparseIntArray returns 0 for a missing key, and 0 means no emoji.
                emoji = emojiMap.get(codePoint);
            }
            // if no emoji found
            if (emoji == 0) {
                // Special case for sequences of two code points.
                // Check if there is another code point following
                if (i + charCount < length) {
                    int codePoint2 = Character.codePointAt(text, i + charCount);
                    if (codePoint2 == 0x20E3) {
                        // Keycap sequences: a digit or '#' followed by U+20E3
                        int charCount2 = Character.charCount(codePoint2);
                        switch (codePoint) {
                            // charCount grows only for a digit or '#'. Any other base leaves
                            // U+20E3 to be handled on the next pass.
                            case '0': emoji = R.drawable.emoji_0030_20e3; charCount+=charCount2; break;
                            case '1': emoji = R.drawable.emoji_0031_20e3; charCount+=charCount2; break;
                            case '2': emoji = R.drawable.emoji_0032_20e3; charCount+=charCount2; break;
                            case '3': emoji = R.drawable.emoji_0033_20e3; charCount+=charCount2; break;
                            case '4': emoji = R.drawable.emoji_0034_20e3; charCount+=charCount2; break;
                            case '5': emoji = R.drawable.emoji_0035_20e3; charCount+=charCount2; break;
                            case '6': emoji = R.drawable.emoji_0036_20e3; charCount+=charCount2; break;
                            case '7': emoji = R.drawable.emoji_0037_20e3; charCount+=charCount2; break;
                            case '8': emoji = R.drawable.emoji_0038_20e3; charCount+=charCount2; break;
                            case '9': emoji = R.drawable.emoji_0039_20e3; charCount+=charCount2; break;
                            case '#': emoji = R.drawable.emoji_0023_20e3; charCount+=charCount2; break;
                        }
                    } else {
                        // Special case for country flags.
                        // We have full icons for these specific country flags; the following
                        // code point is consumed whenever the first one is one of these letters.
                        int charCount2 = Character.charCount(codePoint2);
                        switch (codePoint) {
                            case 0x1F1E8: if (codePoint2 == 0x1F1F3) emoji = R.drawable.emoji_1f1e8_1f1f3; break; // 'CN'
                            case 0x1F1E9: if (codePoint2 == 0x1F1EA) emoji = R.drawable.emoji_1f1e9_1f1ea; break; // 'DE'
                            case 0x1F1EA: if (codePoint2 == 0x1F1F8) emoji = R.drawable.emoji_1f1ea_1f1f8; break; // 'ES'
                            case 0x1F1EB: if (codePoint2 == 0x1F1F7) emoji = R.drawable.emoji_1f1eb_1f1f7; break; // 'FR'
                            case 0x1F1EC: if (codePoint2 == 0x1F1E7) emoji = R.drawable.emoji_1f1ec_1f1e7; break; // 'GB'
                            case 0x1F1EE: if (codePoint2 == 0x1F1F9) emoji = R.drawable.emoji_1f1ee_1f1f9; break; // 'IT'
                            case 0x1F1EF: if (codePoint2 == 0x1F1F5) emoji = R.drawable.emoji_1f1ef_1f1f5; break; // 'JP'
                            case 0x1F1F0: if (codePoint2 == 0x1F1F7) emoji = R.drawable.emoji_1f1f0_1f1f7; break; // 'KR'
                            case 0x1F1F7: if (codePoint2 == 0x1F1FA) emoji = R.drawable.emoji_1f1f7_1f1fa; break; // 'RU'
                            case 0x1F1FA: if (codePoint2 == 0x1F1F8) emoji = R.drawable.emoji_1f1fa_1f1f8; break; // 'US'
                            // Zeroed so that a pair whose first code point is not a listed flag
                            // letter consumes only its first code point.
                            default: charCount2 = 0; break;
                        }
                        charCount+=charCount2;
                    }
                }
            }
            // if an emoji was found add the corresponding span
            if (emoji > 0) {
                // With EXCLUSIVE_EXCLUSIVE, text typed at either edge does not join the span.
                text.setSpan(new EmojiSpan(context, emoji, emojiSize),
                        i, i + charCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Advances by the number of chars consumed. For example, a flag pair is two surrogate
            // pairs, so 4 chars.
            i+=charCount;
        }
    }
}
