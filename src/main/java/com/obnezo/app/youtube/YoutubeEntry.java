/*
 * Holds one video's display data in public string fields and lets an entry pass between Android
 * components as a Parcelable. getAvailableThumbnail picks the best non-empty thumbnail.
 * writeToParcel and the private Parcel constructor must handle the nine fields in the same order.
 */
package com.obnezo.app.youtube;

import android.os.Parcel;
import android.os.Parcelable;

public class YoutubeEntry implements Parcelable{

    public String title;
    public String defaultThumbnailUrl;
    public String mQThumbnailUrl;
    public String hQThumbnailUrl;
    public String duration;
    /**
     * The ID that YouTube uses to identify the video.
     */
    public String videoId;
    public String url;
    public String description;
    public String channelTitle;

    public YoutubeEntry(String title, String defaultThumbnailUrl, String mQThumbnailUrl, String hQThumbnailUrl, String duration, String videoId, String url, String description, String channelTitle) {
        this.title = title;
        this.defaultThumbnailUrl = defaultThumbnailUrl;
        this.mQThumbnailUrl = mQThumbnailUrl;
        this.hQThumbnailUrl = hQThumbnailUrl;
        this.duration = duration;
        this.videoId = videoId;
        this.url = url;
        this.description = description;
        this.channelTitle = channelTitle;
    }

    /**
     * Checks high quality, then medium, then default; a null or empty string counts as absent.
     * When all three are absent it returns null, so callers must handle that case.
     */
    public String getAvailableThumbnail(){
        if(hQThumbnailUrl != null && hQThumbnailUrl.length() != 0){
            return hQThumbnailUrl;
        }else if(mQThumbnailUrl != null && mQThumbnailUrl.length() != 0){
            return mQThumbnailUrl;
        }else if(defaultThumbnailUrl != null && defaultThumbnailUrl.length() != 0){
            return defaultThumbnailUrl;
        }else{
            return null;
        }
    }

    ///// Parcelable implementation ////

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the reads in YoutubeEntry(Parcel); adding or moving a field in
        // only one of the two places shifts every later value into the wrong field.
        out.writeString(title);
        out.writeString(defaultThumbnailUrl);
        out.writeString(mQThumbnailUrl);
        out.writeString(hQThumbnailUrl);
        out.writeString(duration);
        out.writeString(videoId);
        out.writeString(url);
        out.writeString(description);
        out.writeString(channelTitle);
    }

    /**
     * Android looks up this static CREATOR field to rebuild entries and entry arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<YoutubeEntry> CREATOR = new Parcelable.Creator<YoutubeEntry>() {
        public YoutubeEntry createFromParcel(Parcel in) {
            return new YoutubeEntry(in);
        }
        public YoutubeEntry[] newArray(int size) {
            return new YoutubeEntry[size];
        }
    };

    private YoutubeEntry(Parcel in) {
        title = in.readString();
        defaultThumbnailUrl = in.readString();
        mQThumbnailUrl = in.readString();
        hQThumbnailUrl = in.readString();
        duration = in.readString();
        videoId = in.readString();
        url = in.readString();
        description = in.readString();
        channelTitle = in.readString();
    }

}
