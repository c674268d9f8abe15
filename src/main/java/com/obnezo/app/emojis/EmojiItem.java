/*
 * Holds one emoji as one or two code points plus its drawable id; getValue turns the code points
 * into the string that the recent list stores.
 */
package com.obnezo.app.emojis;

/**
 * A wrapper for emoji items
 *
 */
public final class EmojiItem {
    public int resId;
    public int unicode0;
    public int unicode1;

    public EmojiItem(int unicode0, int unicode1, int resId) {
        this.unicode0 = unicode0;
        this.unicode1 = unicode1;
        this.resId = resId;
    }

    public EmojiItem(int unicode0, int resId) {
        this.unicode0 = unicode0;
        // -1 marks that there is no second code point, which getValue checks.
        this.unicode1 = -1;
        this.resId = resId;
    }

    public String getValue() {
        String val = createString(this.unicode0);
        if (this.unicode1 != -1) {
            val += createString(this.unicode1);
        }
        return val;
    }

    public static final String createString0(int codePoint) {
        // Code points in the basic plane fit in one char; others become a surrogate pair.
        if (Character.charCount(codePoint) == 1) {
           return String.valueOf((char) codePoint);
        } else {
            return new String(Character.toChars(codePoint));
        }
    }

    public static final String createString(int codePoint) {
       return new String(Character.toChars(codePoint));
    }

    /**
     * The equals will return true if the resIds are equal
     *
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof EmojiItem) {
            // Only resId is compared, so items with different code points but the same drawable
            // are equal; hashCode returns resId to match.
            equals =  this.resId == ((EmojiItem)o).resId;
        }
        return equals;
    }

    /**
     * The hash code will be the same hash code of the resId
     *
     */
    @Override
    public int hashCode() {
        return this.resId;
    }
}
