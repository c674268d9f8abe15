package com.obnezo.mw.sdk.server;

import android.net.Uri;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to handle server communication. Receives a Magic Word message and
 * processes it on the server. {@link #processMessage(MWMessage, double, double)}
 *
 */
public class MWConnection extends ServerConnection {
    // Endpoint
    private static final String PROCESS_MESSAGE_URL = "processmessage";

    // Object values
    private MWJSONHandler handler;

    // Params
    private static final String PARAM_CONVERSATION_ID = "conversation_id";
    private static final String PARAM_MESSAGE_ID      = "message_id";
    private static final String PARAM_USER_ID         = "user_id";
    private static final String PARAM_MESSAGE         = "msg";

    private static final String PARAM_LAT          = "lat";
    private static final String PARAM_LONG         = "long";

    private static final String PARAM_API_KEY      = "api_key";

    private static final String PARAM_MESSAGE_TIMESTAMP = "message_timestamp";


    /**
     * The handler, like ServerConnection, adds the trailing slash that baseUrl may lack.
     */
    public MWConnection(String baseUrl, String apiKey) {
        super(baseUrl, apiKey, "idtm_MWConnection");

        handler = new MWJSONHandler(baseUrl, apiKey);
    }

    /**
     * Processes a client's message by checking to see if there's any Magic Words
     * contained in it.
     *
     * @param message The Magic Word message.
     * @param lat The latitude of the location of the user that generated
     * <code>message</code>. A value of -1 for both <code>lat</code> and
     * <code>lon</code> means there's no location information to be sent up to
     * the server.
     * @param lon The longitude of the location of the user that generated
     * <code>message</code>. A value of -1 for both <code>lat</code> and
     * <code>lon</code> means there's no location information to be sent up to
     * the server.
     *
     * @return If the message was processed correctly, the call returns a
     * {@link MWResponseData} with a {@link MWResponseData#type} of {@link
     * MWResponseData#RESP_OK}, otherwise it returns another value. If the
     * message was OK, then the key {@link MWResponseData#KEY_MW_MATCHES} points
     * to a <code>List<MWMatch></code> instance, with all the matches in the
     * message.
     */
    public MWResponseData processMessage(MWMessage message, double lat, double lon) {
        // Every path assigns resp, so failures reach the caller as response types rather than as
        // thrown exceptions.
        MWResponseData resp;

        if (message != null) {
            try {
                String url = buildUrl(message, lat, lon);

                // The connection and stream go into inherited fields rather than locals, so
                // close() in the finally block can reach them.
                conn = createGetConnection(url);
                conn.connect();
                // Only 200 is parsed as matches; every other status, including other 2xx codes,
                // goes to handleErrorResponse.
                int rc = conn.getResponseCode();
                switch (rc) {
                    case HttpURLConnection.HTTP_OK:
                        in = conn.getInputStream();
                        String data = readInputStream(in);
                        resp = handleProcessMessageOK(data);
                        break;
                    default:
                        resp = handleErrorResponse("processMessage", rc, conn);
                }

            } catch (Exception ex) {
                // Also catches IllegalArgumentException from MWMatch or MagicWord on malformed
                // server data; handleException maps it to RESP_PROTOCOL_ERROR.
                resp = handleException(ex);
            } finally {
                // close() releases the streams only; the connection is not disconnected here.
                close();
            }

        } else {
            resp = invalidArgumentResponse("message cannot be null.");
        }

        return resp;
    }

    /*
     * Build url based on the specific parameters
     */
    private String buildUrl(MWMessage message, double lat, double lon) {
        Uri uri = Uri.parse(createServerUrl(PROCESS_MESSAGE_URL));
        Uri.Builder builder = uri.buildUpon();

        // The body is always sent. The null checks below matter because MWMessage fields are
        // public and can be reassigned after construction.
        builder.appendQueryParameter(PARAM_MESSAGE, message.body);

        if (message.conversationId != null) {
            builder.appendQueryParameter(PARAM_CONVERSATION_ID, message.conversationId);
        }

        if (message.id != null) {
            builder.appendQueryParameter(PARAM_MESSAGE_ID, message.id);
        }

        // Location is left out only when both values are -1. Latitude 40.7 with longitude -1 still
        // sends the location.
        if (lat != -1 || lon != -1) {
            builder.appendQueryParameter(PARAM_LAT, String.valueOf(lat));
            builder.appendQueryParameter(PARAM_LONG, String.valueOf(lon));
        }

        // -1 means no timestamp, so that parameter is left out.
        if (message.createdOn != -1) {
            builder.appendQueryParameter(PARAM_MESSAGE_TIMESTAMP, String.valueOf(message.createdOn));
        }

        if (message.userId != null) {
            builder.appendQueryParameter(PARAM_USER_ID, message.userId);
        }
        
        // appendQueryParameter percent-encodes values, so spaces or '&' in the body do not break
        // the query string.
        builder.appendQueryParameter(PARAM_API_KEY, getApiKey());

        return builder.build().toString();
    }

    /**
     * Expects the body to be a JSON array. An object or an empty body throws JSONException, which
     * processMessage reports as RESP_PROTOCOL_ERROR. No matches gives an empty list, not a missing
     * key.
     */
    private MWResponseData handleProcessMessageOK(String data) throws JSONException {
        MWResponseData resp = new MWResponseData(MWResponseData.RESP_OK);
        JSONArray buf = new JSONArray(data);
        List<MWMatch> matches = handler.parseMWMatches(buf);
        resp.put(MWResponseData.KEY_MW_MATCHES, matches);
        return resp;
    }
}
