/*
 * Parcelable value that pairs an integer action with a display label, so that lists of items can
 * travel in a Bundle and be rebuilt. writeToParcel and the private Parcel constructor must keep
 * the same order: the action int first, then the label string.
 */
package com.obnezo.app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item in the dialog. Returned to the caller when an item is selected.
 */
public class ListDialogItem implements Parcelable {

    public int action;
    public String label;

    public ListDialogItem(int action, String label) {

        this.action = action;
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(this.action);
        out.writeString(this.label);
    }

    public static final Creator<ListDialogItem> CREATOR = new Creator<ListDialogItem>() {

        public ListDialogItem createFromParcel(Parcel in) {

            return new ListDialogItem(in);
        }

        public ListDialogItem[] newArray(int size) {

            return new ListDialogItem[size];
        }

    };

    private ListDialogItem(Parcel in) {

        this.action = in.readInt();
        this.label = in.readString();

    }
}
