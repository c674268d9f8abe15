/*
 * Converts a YouTube API JSON reply into YoutubeEntry objects. parseYoutubeEntries walks the items
 * array and hands each element to parseItem. parseItem reads the item's id, snippet and
 * contentDetails with opt lookups, so a missing part leaves its fields as empty strings instead of
 * failing. It also builds each watch URL from the video id.
 */
package com.obnezo.app.youtube;

import com.obnezo.sdk.util.JSONHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeJSONHandler extends JSONHandler {

    public static final String YOUTUBE_PLAYVIDEO_BASE_URL = "http://www.youtube.com/watch?v=";
    private static final String ID = "id";
    private static final String ITEMS = "items";
    private static final String SNIPPET = "snippet";
    private static final String CONTENT_DETAILS = "contentDetails";
    private static final String TITLE = "title";
    private static final String CHANNELTITLE = "channelTitle";
    private static final String THUMBNAILS = "thumbnails";
    private static final String THUMBNAIL_DEFAULT = "default";
    private static final String THUMBNAIL_MEDIUM = "medium";
    private static final String THUMBNAIL_HIGH = "high";
    private static final String URL = "url";
    private static final String DESCRIPTION = "description";
    private static final String DURATION = "duration";

    public List<YoutubeEntry> parseYoutubeEntries(JSONObject response) throws JSONException {
        // A reply without an items array gives an empty list, not null. An element that is not a
        // JSON object makes getJSONObject throw JSONException to the caller.
        JSONArray mArray = response.optJSONArray(ITEMS);
        List<YoutubeEntry> youtubeEntries= new ArrayList<>();

        if(mArray != null){
            for (int i = 0; i < mArray.length(); i++) {
                JSONObject eachItem = mArray.getJSONObject(i);
                youtubeEntries.add(parseItem(eachItem));
            }
        }
        return youtubeEntries;
    }

    private YoutubeEntry parseItem(JSONObject item) throws JSONException {
        // Fields default to empty strings, and optString returns an empty string for an absent
        // key, so a missing value leaves its field empty rather than null.
        String title = "";
        String url = "";
        String defaultThumbnailUrl = "";
        String mQThumbnailUrl = "";
        String hQThumbnailUrl = "";
        String duration = "";
        String description = "";
        String channelTitle = "";

        String videoId;
        JSONObject idObj = item.optJSONObject(ID);

        // search results nest the id in an object, video lists give it directly
        if (idObj != null) {
            // If the id object has no videoId, videoId becomes empty and the url ends up as just
            // the watch prefix.
            videoId = idObj.optString("videoId");
        } else {
            videoId = item.optString(ID);
        }

        JSONObject snippetObj = item.optJSONObject(SNIPPET);
        if (snippetObj != null) {
            title = snippetObj.optString(TITLE);
            channelTitle = snippetObj.optString(CHANNELTITLE);
            JSONObject thumbnailObj = snippetObj.optJSONObject(THUMBNAILS);
            if(thumbnailObj != null) {
                JSONObject defaultThumbnail = thumbnailObj.optJSONObject(THUMBNAIL_DEFAULT);
                if (defaultThumbnail != null) {
                    defaultThumbnailUrl = defaultThumbnail.optString(URL);
                }
                JSONObject mqThumbnail = thumbnailObj.optJSONObject(THUMBNAIL_MEDIUM);
                if (mqThumbnail != null) {
                    mQThumbnailUrl = mqThumbnail.optString(URL);
                }
                JSONObject hqThumbnail = thumbnailObj.optJSONObject(THUMBNAIL_HIGH);
                if (hqThumbnail != null) {
                    hQThumbnailUrl = hqThumbnail.optString(URL);
                }
            }
            description = snippetObj.optString(DESCRIPTION);
        }

        JSONObject contentObj = item.optJSONObject(CONTENT_DETAILS);
        if (contentObj != null) {
            // Only items that carry contentDetails get a duration; items without it, such as
            // replies requested with only the snippet part, keep an empty duration.
            duration = contentObj.optString(DURATION);
        }
        url = YOUTUBE_PLAYVIDEO_BASE_URL + videoId;
        return new YoutubeEntry(title, defaultThumbnailUrl, mQThumbnailUrl, hQThumbnailUrl, duration, videoId, url, description, channelTitle);
    }

}
