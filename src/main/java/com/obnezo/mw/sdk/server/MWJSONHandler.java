package com.obnezo.mw.sdk.server;

import android.net.Uri;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MagicWord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON handler.
 * This class parses JSON
 */
public class MWJSONHandler extends JSONHandler {
    // Keys
    private static final String URL = "url";
    
    private static final String ID = "id";
    private static final String MESSAGE_ID = "message_id";
    private static final String WORDS_MATCHED = "words_matched";
    
    private static final String START = "start";
    private static final String END = "end";
    private static final String MATCH = "match";
    
    private static final String API_KEY = "api_key";

    private String baseUrl;
    private String apiKey;

    /**
     * Creates a new instance of the JSON handler with the base url to upend to
     * the magic word endpoint urls
     *
     * @param baseUrl a trailing slash is added when missing, as ServerConnection does
     */
    public MWJSONHandler(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.apiKey = apiKey;
    }

    /**
     * Drops an entry only when its start equals the previous entry's start. Starts 0, 0, 5, 0 give
     * three matches, because the last 0 follows a 5.
     */
    public List<MWMatch> parseMWMatches(JSONArray array) throws JSONException {
        List<MWMatch> list = new ArrayList<MWMatch>();
        
        // Avoid some duplicated matches
        int prevStart = -1;
        
        for (int i = 0; i < array.length(); i++) {
            MWMatch match = parseMWMatch(array.getJSONObject(i));
            
            if (match.start != prevStart) {
                list.add(match);
                prevStart = match.start;
            }
        }
        return list;
    }

    public MWMatch parseMWMatch(JSONObject mwMatch) throws JSONException {
        // Get values in the corresponding MagicWord
        String magicWordUrl = getString(URL, mwMatch);
        magicWordUrl = formatUrl(magicWordUrl);
        // A missing or null "id" gives null here, which makes MagicWord throw
        // IllegalArgumentException.
        String magicWordId = getString(ID, mwMatch);
        
        // Grab the first matched word information
        JSONObject wordMatch = mwMatch.getJSONArray(WORDS_MATCHED).getJSONObject(0);
        
        // A missing "message_id" makes MWMatch throw IllegalArgumentException. Missing "start",
        // "end" or "match" keys throw JSONException instead.
        return new MWMatch(
                getString(MESSAGE_ID, wordMatch),
                wordMatch.getInt(START),
                wordMatch.getInt(END),
                wordMatch.getString(MATCH),
                new MagicWord(magicWordId, magicWordUrl));
    }

    /**
     * Plain concatenation with no separator, then the key is appended. Base "base/" (or "base")
     * and url "mw/7" give "base/mw/7?api_key=" followed by the key.
     */
    private String formatUrl(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl).append(url);

        Uri uri = Uri.parse(sb.toString());
        Uri.Builder builder = uri.buildUpon();

        // Needed as parameter
        builder.appendQueryParameter(API_KEY, apiKey);
        return builder.build().toString();
    }
}
