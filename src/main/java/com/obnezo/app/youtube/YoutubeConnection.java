/*
 * Fetches lists of YouTube videos over HTTP and turns successful replies into YoutubeEntry lists.
 * Each public request first checks the API key. It then builds the full URL from apiBase with
 * Uri.Builder and opens a GET connection through the inherited helpers. On HTTP 200 it reads the
 * body and passes it to handleResponseOK, which parses it with the shared YoutubeJSONHandler.
 * Other status codes go to handleErrorResponse and thrown exceptions go to handleException, while
 * close() runs in finally to release the inherited conn and in fields that the request set.
 */
package com.obnezo.app.youtube;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.ServerConnection;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the YouTube Data API v3 that reuses the connection, stream and error handling of
 * ServerConnection. Every request URL is built in full from the API base: meta-data
 * youtube_api_url when the manifest sets it, else YOUTUBE_API_BASE.
 */
public class YoutubeConnection extends ServerConnection {

    private static final String TAG = "idtm_YoutubeConnection";
    private static final String YOUTUBE_API_BASE = "https://www.googleapis.com/youtube/v3/";
    private static final String YOUTUBE_API_URL = "youtube_api_url";

    private String apiBase = YOUTUBE_API_BASE;

    private YoutubeJSONHandler youtubeJSONHandler = new YoutubeJSONHandler();

    public YoutubeConnection() {
        super("", TAG);
        // The override is read once, at construction; a null or empty meta-data value keeps
        // YOUTUBE_API_BASE.
        String url = AppManager.getApplicationMetaData(AppManager.getInstance().getContext(), YOUTUBE_API_URL);
        if (!TextUtils.isEmpty(url))
            apiBase = url;
    }

    /**
     * Most Popular YouTube Video.
     * Requests up to 20 videos from the "videos" endpoint with chart=mostPopular.
     *
     * @param regionCode the code for the country or region the video belongs to.
     * @param apiKey the YouTube API key.
     * @return the responseData from the YouTube API.
     */
    public ResponseData mostPopularVideos(String regionCode, String apiKey) {
        ResponseData responseData;
        // A missing key is turned into an invalidArgumentResponse before any connection is opened,
        // so the caller gets a ResponseData rather than an exception.
        if(TextUtils.isEmpty(apiKey)) {
            responseData = this.invalidArgumentResponse("api key should not be null or empty");
            return responseData;
        }
        try {
            // With the default base this builds the videos endpoint URL with part, chart and
            // maxResults parameters; contentDetails is requested so that parseItem can fill in
            // duration.
            Uri.Builder builder = Uri.parse(apiBase).buildUpon()
                    .appendPath("videos")
                    .appendQueryParameter("part","snippet,contentDetails")
                    .appendQueryParameter("chart", "mostPopular")
                    .appendQueryParameter("maxResults", "20");

            // regionCode is optional: when it is null or empty the parameter is left out rather
            // than sent blank.
            if(!TextUtils.isEmpty(regionCode))
                builder.appendQueryParameter("regionCode", regionCode);

            builder.appendQueryParameter("key", apiKey);

            conn = createGetConnection(builder.build().toString());
            conn.connect();
            // Only 200 reads the body; every other code goes to handleErrorResponse, labelled with
            // the method name.
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    String responseStr = readInputStream(in);
                    responseData = handleResponseOK(responseStr);
                    break;
                default:
                    responseData = handleErrorResponse("mostPopularVideos", rc, conn);
                    break;
            }
        }
        catch (Exception e) {
            // Catches network failures and also the JSONException that handleResponseOK throws
            // when the body is not a JSON object.
            responseData = this.handleException(e);
        }
        finally {
            close();
        }

        return responseData;
    }

    /**
     * Follows the same flow as mostPopularVideos but calls the search endpoint. searchText goes
     * into q, safeSearch is fixed at strict, and only the snippet part is requested.
     */
    public ResponseData searchVideos(String searchText, String regionCode, String apiKey) {
        ResponseData responseData;
        if(TextUtils.isEmpty(apiKey)) {
            responseData = this.invalidArgumentResponse("api key should not be null or empty");
            return responseData;
        }
        try {
            Uri.Builder builder = Uri.parse(apiBase).buildUpon()
                    .appendPath("search")
                    .appendQueryParameter("part", "snippet")
                    .appendQueryParameter("q", searchText)
                    .appendQueryParameter("maxResults", "20")
                    .appendQueryParameter("safeSearch", "strict");

            if(!TextUtils.isEmpty(regionCode))
                builder.appendQueryParameter("regionCode", regionCode);

            builder.appendQueryParameter("key", apiKey);

            conn = createGetConnection(builder.build().toString());
            conn.connect();
            int rc = conn.getResponseCode();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    in = conn.getInputStream();
                    String responseStr = readInputStream(in);
                    responseData = handleResponseOK(responseStr);
                    break;
                default:
                    responseData = handleErrorResponse("searchVideos", rc, conn);
                    break;
            }
        }
        catch (Exception e) {
            responseData = this.handleException(e);
        }
        finally {
            close();
        }

        return responseData;
    }

    /**
     * Wraps the parsed list under "youtube_entries" in a 200 ResponseData; a reply with no items
     * still succeeds, with an empty list.
     */
    private ResponseData handleResponseOK(String responseStr) throws JSONException {
        ResponseData responseData = new ResponseData(HttpURLConnection.HTTP_OK);
        JSONObject response = new JSONObject(responseStr);
        List<YoutubeEntry> youtubeEntries = youtubeJSONHandler.parseYoutubeEntries(response);
        responseData.put("youtube_entries", youtubeEntries);
        return responseData;
    }
}
