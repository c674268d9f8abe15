/*
 * Holds a country's name, iso and code strings, and can be put into bundles and intents as a
 * Parcelable.
 */
package com.obnezo.app;

import android.os.Parcel;
import android.os.Parcelable;

public final class CountryItem implements Parcelable {
  public String name;
  public String iso;
  public String code;

  public CountryItem(String name, String iso, String code) {
    this.name = name;
    this.iso = iso;
    this.code = code;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The fields are written in this order, and the private Parcel constructor must read them back
    // in the same order.
    out.writeString(name);
    out.writeString(iso);
    out.writeString(code);
  }

  public static final Creator<CountryItem> CREATOR = new Creator<CountryItem>() {
    @Override
    public CountryItem createFromParcel(Parcel in) {
      return new CountryItem(in);
    }

    @Override
    public CountryItem[] newArray(int size) {
      return new CountryItem[size];
    }
  };

  private CountryItem(Parcel in) {
    name = in.readString();
    iso = in.readString();
    code = in.readString();
  }

  public boolean matchIso(String iso) {
    // Case is ignored, so "de" matches "DE"; a null argument returns false.
    if (iso != null) { return (this.iso.compareToIgnoreCase(iso) == 0); }
    return false;
  }

  @Override
  public String toString() {
    return "CountryItem[name: " + name + ", iso: " + iso + ", code: " + code + "]";
  }
}
