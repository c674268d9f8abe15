package com.obnezo.mw.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Magic word data type. Each magic word has an ID and a corresponding URL
 * associated with it.
 */
public class MagicWord implements Parcelable {

    /**
     * ID of a magic word.
     */
    public String id;

    /**
     * URL associated with a magic word's ID. Magic Words contained in a message
     * point to a URL (once the message is filtered). In order to retrieve the
     * corresponding content, this URL should be used to initialize a GET
     * request.
     */
    public String url;

    /**
     * Creates a new {@link MagicWord} instance.
     *
     * @param id magic word ID
     * @param url Magic Word content URL
     */
    public MagicWord(String id, String url) {
        // Both values are required. When the server omits "id", MWJSONHandler passes null here,
        // and the IllegalArgumentException thrown is not a JSONException.
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("MagicWord: id cannot be null or empty");
        }

        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("MagicWord: url cannot be null or empty");
        }

        this.id = id;
        this.url = url;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MagicWord[");
        sb.append("id=");
        sb.append(id);
        sb.append(", ");
        sb.append("url=");
        sb.append(url);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in MagicWord(Parcel).
        out.writeString(id);
        out.writeString(url);
    }

    /**
     * No validation; fields are restored as written.
     */
    private MagicWord(Parcel in) {
        id = in.readString();
        url = in.readString();
    }

    // for generating instances of this class from a Parcel
    public static final Parcelable.Creator<MagicWord> CREATOR = new Creator<MagicWord>() {

        @Override
        public MagicWord createFromParcel(Parcel source) {
            return new MagicWord(source);
        }

        @Override
        public MagicWord[] newArray(int size) {
            return new MagicWord[size];
        }
    };
}
