/*
 * Holds one magic-word hit in a message, with its span and matched text, so it can travel between
 * Android components as a Parcelable and be sorted by where it starts. The public constructor
 * checks its input, and the Parcel constructor reads fields back in the order writeToParcel wrote
 * them.
 */
package com.obnezo.mw.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MWMatch implements Parcelable, Comparable<MWMatch> {

    /**
     * Magic word that matched text.
     */
    public MagicWord magicWord;

    /**
     * Message associated with matched text.
     */
    public String messageId;

    /**
     * Start index of match
     */
    public int start;

    /**
     * End index of match
     */
    public int end;

    /**
     * Matched text
     */
    public String match;

    /**
     * Throws on a null or empty message id or match, a null magic word, negative indices, or start
     * not below end; start 5 with end 5 throws.
     */
    public MWMatch(String messageId, int start, int end, String match, MagicWord magicWord) {
        if (messageId == null || messageId.length() == 0) {
            throw new IllegalArgumentException("MWMatch: message id cannot be null");
        }

        if (magicWord == null) {
            throw new IllegalArgumentException("MWMatch: MagicWord cannot be null");
        }

        if (match == null || match.length() == 0) {
            throw new IllegalArgumentException("MWMatch: match cannot be null or empty");
        }

        if (start < 0 || end < 0 || start >= end) {
            throw new IllegalArgumentException("MWMatch: Ilegal start or end index");
        }

        this.messageId = messageId;
        this.start = start;
        this.end = end;
        this.match = match;
        this.magicWord = magicWord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads fields in this same order, so changing the order on either
        // side corrupts unparcelled objects.
        out.writeParcelable(magicWord, flags);
        out.writeString(messageId);
        out.writeInt(start);
        out.writeInt(end);
        out.writeString(match);
    }

    /**
     * Bypasses the public constructor's checks and takes the values as written.
     */
    private MWMatch(Parcel in) {
        magicWord = in.readParcelable(MagicWord.class.getClassLoader());
        messageId = in.readString();
        start = in.readInt();
        end = in.readInt();
        match = in.readString();
    }

    @Override
    public int compareTo(MWMatch another) {
        // Start 3 against 7 gives -4, so sorting puts matches in order of position.
        return start - another.start;
    }

    // for generating instances of this class from a Parcel
    public static final Parcelable.Creator<MWMatch> CREATOR = new Creator<MWMatch>() {

        @Override
        public MWMatch createFromParcel(Parcel source) {
            return new MWMatch(source);
        }

        @Override
        public MWMatch[] newArray(int size) {
            return new MWMatch[size];
        }
    };
}
