/*
 * Base for server API clients. It builds HttpURLConnection objects for each HTTP verb, holds the
 * current streams in out and in, and turns failures into ResponseData. The create methods only
 * configure a connection: none of them connects or sends anything. handleErrorResponse reads the
 * error body and maps HTTP 400, 404, 410 and 500 to ServerError-backed results, and any other code
 * becomes a protocol error. handleException maps a thrown exception to an outcome code.
 */
package com.obnezo.sdk.server;

import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.util.JSONHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerConnection extends JSONHandler {

    static final String HTTP_GET = "GET";
    static final String HTTP_POST = "POST";
    static final String HTTP_PUT = "PUT";
    static final String HTTP_PATCH = "PATCH";
    static final String HTTP_DELETE = "DELETE";

    static final String HEADER_CONTENT_TYPE = "Content-Type";
    static final String HEADER_AUTHORIZATION = "Authorization";
    String tag;

    String serverUrl;
    public HttpURLConnection conn;
    public OutputStream out;
    public InputStream in;

    /**
     * Installs a CookieManager only when no default handler exists, so an existing one is kept.
     * The default is JVM-wide, so cookies then apply to every HttpURLConnection in the process.
     */
    public ServerConnection(String url, String tag) {
        this.tag = tag;
        serverUrl = url;

        disableConnectionReuseIfNecessary();

        if (CookieHandler.getDefault() == null) {
            CookieManager cManager = new CookieManager();
            CookieHandler.setDefault(cManager);
        }
    }

    /**
     * Closes and clears both streams and swallows IOException, so a second call finds them null
     * and does nothing.
     */
    public void close() {
        OutputStream os = out;
        if (os != null) {
            try { out.close(); } catch (IOException x2) { }
            out = null;
        }

        if (in != null) {
            try { in.close(); } catch (IOException x) { }
            in = null;
        }
    }

    /**
     * Configures a POST that sends and accepts JSON. No network activity happens until the caller
     * writes to or reads from the connection.
     */
    public HttpURLConnection createJSONPostConnection(String url) throws MalformedURLException, IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection)u.openConnection();
        c.setRequestMethod(HTTP_POST);
        c.setDoInput(true);
        c.setDoOutput(true);
        c.setRequestProperty(HEADER_CONTENT_TYPE, "application/json; charset=utf8");
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    public HttpURLConnection createPatchConnection(String url) throws MalformedURLException, IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection)u.openConnection();
        c.setRequestMethod(HTTP_PATCH);
        c.setDoInput(true);
        c.setDoOutput(true);
        return c;
    }

    /**
     * Casts to HttpsURLConnection, so url must use https or the cast throws ClassCastException.
     * type becomes the Content-Type of the uploaded body.
     */
    public HttpsURLConnection createAWSPutConnection(String url, String type) throws MalformedURLException, IOException {
        URL u = new URL(url);
        HttpsURLConnection c = (HttpsURLConnection)u.openConnection();
        c.setRequestMethod(HTTP_PUT);
        c.setRequestProperty(HEADER_CONTENT_TYPE, type);
        c.setDoInput(true);
        c.setDoOutput(true);
        return c;
    }

    /**
     * Same headers as createJSONPostConnection, but with method PUT.
     */
    public HttpURLConnection createJSONPutConnection(String url) throws MalformedURLException, IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection)u.openConnection();
        c.setRequestProperty(HEADER_CONTENT_TYPE, "application/json; charset=utf8");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestMethod(HTTP_PUT);
        c.setDoInput(true);
        c.setDoOutput(true);
        return c;
    }

    /**
     * Input only: doOutput is false, so no request body is sent.
     */
    public HttpURLConnection createDeleteConnection(String url) throws MalformedURLException, IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection)u.openConnection();
        c.setRequestMethod(HTTP_DELETE);
        c.setDoInput(true);
        c.setDoOutput(false);
        return c;
    }

    public HttpURLConnection createGetConnection(String url) throws MalformedURLException, IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection)u.openConnection();
        c.setRequestMethod(HTTP_GET);
        c.setDoInput(true);
        c.setDoOutput(false);
        return c;
    }

    /**
     * Built locally with RESP_AUTH_ERROR, without contacting the server.
     */
    public ResponseData notLoggedInResponse() {
        int saved = ResponseData.RESP_AUTH_ERROR;
        String msg = "Missing tokens in OAuthData, please login first";
        return new ResponseData(saved, msg);
    }

    public ResponseData invalidArgumentResponse(String msg) {
        int saved = ResponseData.RESP_INVALID_ARGUMENT;
        return new ResponseData(saved, msg);
    }

    /**
     * Joins lines without separators, so a body "a\nb" comes back as "ab". It decodes with the
     * platform default charset and leaves the stream open.
     */
    public String readInputStream(InputStream is) throws IOException {
        StringBuilder buf = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String s;
        while((s = rd.readLine()) != null) {
            buf.append(s);
        }
        return buf.toString();
    }

    /**
     * Sends grant_type as a request header, not as a form field.
     */
    public void setOauthGrantType(HttpURLConnection c, String type) {
        c.setRequestProperty("grant_type", type);
    }

    /**
     * Sets the header to "Bearer " plus the session token, so oauth must be non-null.
     */
    public void setSessionToken(HttpURLConnection c, OAuthData oauth) {
        String value = "Bearer " + oauth.sessionToken;
        c.setRequestProperty(HEADER_AUTHORIZATION, value);
    }

    /**
     * Uses a system property, so when it applies it affects every connection in the process.
     */
    private void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive on pre-Froyo devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Stores the error stream in the in field so that close() releases it; a missing error stream
     * gives an empty body. The tag argument only labels the fallback message, and this.tag is used
     * for logging. For example, code 410 with body "gone" gives RESP_SERVER_ERROR holding
     * ServerError[410, -22,  gone].
     */
    public ResponseData handleErrorResponse(String tag, int code, HttpURLConnection c) throws IOException {
        ResponseData response = null;
        in = c.getErrorStream();
        String data = in != null ? readInputStream(in) : "";

        switch(code) {
        case HttpURLConnection.HTTP_BAD_REQUEST:
            response = parseBadRequestError(code, data);
            break;

        case HttpURLConnection.HTTP_NOT_FOUND:
            response = parseNotFoundError(code, data);
            break;

        case HttpURLConnection.HTTP_GONE:
            response = parseGoneError(code, data);
            break;

        case HttpURLConnection.HTTP_INTERNAL_ERROR:
            response = parseInternalError(code, data);
            break;

        default:
            {
                // Codes without their own parser, such as 401 or 403, become RESP_PROTOCOL_ERROR
                // with the code and the raw body in the message.
                response = new ResponseData(ResponseData.RESP_PROTOCOL_ERROR, tag + " - Unexpected response code: " + code + ", data: " + data);
            }
        }

        Log.w(this.tag, "handleErrorResponse: " + response.toString());
        return response;
    }

    public ResponseData handleUploadFileErrorResponse() {
        return new ResponseData(ResponseData.RESP_UPLOAD_FILE_ERROR, "file upload failed");
    }


    /**
     * Checks run in order. UnsupportedEncodingException is itself an IOException, but it is tested
     * first, so it maps to RESP_INTERNAL_ERROR rather than RESP_CONN_ERROR. Anything unmatched,
     * including JSONException, stays RESP_PROTOCOL_ERROR.
     */
    public ResponseData handleException(Exception e) {
        Log.w(this.tag, e);
        int type = ResponseData.RESP_PROTOCOL_ERROR;
        if (e instanceof SecurityException) {
            type = ResponseData.RESP_INTERNAL_ERROR;
        } else if (e instanceof UnsupportedEncodingException) {
            type = ResponseData.RESP_INTERNAL_ERROR;
        } else if (e instanceof InvalidKeyException) {
            type = ResponseData.RESP_INTERNAL_ERROR;
        } else if (e instanceof NoSuchAlgorithmException) {
            type = ResponseData.RESP_INTERNAL_ERROR;
        } else if (e instanceof IOException) {
            type = ResponseData.RESP_CONN_ERROR;
        } else if (e instanceof JSONException) {
            type = ResponseData.RESP_PROTOCOL_ERROR;
        }

        return new ResponseData(type, e);
    }

    private ResponseData parseNotFoundError(int code, String data) {
        int value = ServerError.ERR_NOT_FOUND;
        ServerError err = new ServerError(code, value, data);
        return new ResponseData(ResponseData.RESP_SERVER_ERROR, err);
    }

    private ResponseData parseGoneError(int code, String data) {
        int value = ServerError.ERR_GONE;
        ServerError err = new ServerError(code, value, data);
        return new ResponseData(ResponseData.RESP_SERVER_ERROR, err);
    }

    private ResponseData parseInternalError(int code, String data) {
        int value = ServerError.ERR_SERVER_ERROR;
        ServerError err = new ServerError(code, value, data);
        return new ResponseData(ResponseData.RESP_SERVER_ERROR, err);
    }

    /**
     * If the body is not JSON, error stays null and error_code stays -1, so the result falls to
     * ERR_BAD_REQUEST with the raw body. JSON without these fields gives "" from optString and 0
     * from optInt, which also match no case. Rate limit 56 wins over any OAuth error string and
     * keeps the server's message; the OAuth cases store the error string itself.
     */
    private ResponseData parseBadRequestError(int code, String data) {
        String error = null;
        String message = null;
        int error_code = -1;
        try {
            JSONObject obj = new JSONObject(data);
            error = obj.optString("error");
            message = obj.optString("message");
            error_code = obj.optInt("error_code");
        } catch (JSONException e) {
            // Error data from server is not a valid JSON
        }

        ServerError err;
        if (error_code == ServerError.ERR_RATE_LIMIT) {
            err = new ServerError(code, error_code, message);
        } else if ("invalid_request".equals(error)) {
            err = new ServerError(code, ServerError.ERR_AUTH_INVALID_REQUEST, error);
        } else if ("invalid_client".equals(error)) {
            err = new ServerError(code, ServerError.ERR_AUTH_INVALID_CLIENT, error);
        } else if ("invalid_grant".equals(error)) {
            err = new ServerError(code, ServerError.ERR_AUTH_INVALID_GRANT, error);
        } else if ("unauthorized_client".equals(error)) {
            err = new ServerError(code, ServerError.ERR_AUTH_UNAUTHORIZED_CLIENT, error);
        } else if ("unsupported_grant_type".equals(error)) {
            err = new ServerError(code, ServerError.ERR_AUTH_UNSUPPORTED_GRANT_TYPE, error);
        } else {
            int value = ServerError.ERR_BAD_REQUEST;
            err = new ServerError(code, value, data);
        }
        return new ResponseData(ResponseData.RESP_SERVER_ERROR, err);
    }

    /**
     * Appends the extension MimeTypeMap knows for mimeType, so "photo" with "image/jpeg" becomes
     * "photo.jpg". A null or unknown type leaves the name unchanged.
     */
    public String createFileName(String fileName, String mimeType) {

        if (mimeType != null) {
            String ext;
            MimeTypeMap mtMap = MimeTypeMap.getSingleton();
            ext = mtMap.getExtensionFromMimeType(mimeType);

            fileName += (ext != null ? "." + ext : "");
        }

        return fileName;
    }
}
