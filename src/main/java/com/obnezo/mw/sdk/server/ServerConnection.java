package com.obnezo.mw.sdk.server;

import android.os.Build;
import android.util.Log;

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

import org.json.JSONException;

/**
 * Base class to handle server communication.
 * 
 */
public abstract class ServerConnection extends JSONHandler {

    // //////////////////////////////////////////////////////////////////////////
    // TYPE
    // //////////////////////////////////////////////////////////////////////////

    static final String HTTP_POST   = "POST";
    static final String HTTP_GET    = "GET";
    static final String HTTP_PUT    = "PUT";
    static final String HTTP_DELETE = "DELETE";
    static final String HTTP_PATCH  = "PATCH";

    // //////////////////////////////////////////////////////////////////////////
    // INSTANCE DATA
    // //////////////////////////////////////////////////////////////////////////

    String          tag;
    private String  url;
    private String  apiKey;

    public HttpURLConnection conn;
    public InputStream       in;
    public OutputStream      out;

    /**
     * baseUrl must be non-null, because endsWith is called on it. A trailing slash is ensured so
     * createServerUrl can append directly: "base" plus "processmessage" gives
     * "base/processmessage".
     */
    public ServerConnection(String baseUrl, String apiKey, String tag) {
        this.tag = tag;

        // Prepare base url final string
        this.url = baseUrl;
        if (!baseUrl.endsWith("/")) {
            this.url = baseUrl + "/";
        }

        this.apiKey = apiKey;

        // Disable connection reuse for previous platform versions
        disableConnectionReuseIfNecessary();

        // Installs a process-wide default cookie handler, but only when none is set yet, so an
        // existing handler is kept. It applies to every HttpURLConnection in the process.
        if (CookieHandler.getDefault() == null) {
            CookieManager manager = new CookieManager();
            CookieHandler.setDefault(manager);
        }
    }

    /**
     * Used primarily to close streams. Used to ensure connection reuse is
     * correctly handled.
     */
    public void close() {
        // Each field is cleared before closing, so calling close() again does nothing. Errors from
        // closing are ignored.
        if (out != null) {
            OutputStream off = out;
            out = null;

            try {
                off.close();
            } catch (IOException ex) {
                // do nothing
            }
        }

        if (in != null) {
            InputStream inf = in;
            in = null;

            try {
                inf.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * @param ext
     * @return
     */
    String createServerUrl(String ext) {
        // ext is appended with no separator, so an ext starting with "/" gives a double slash.
        StringBuilder sb = new StringBuilder(url);
        sb.append(ext);
        return sb.toString();
    }

    String getApiKey() {
        return apiKey;
    }

    /**
     * Creates a simple HTTP GET connection.
     * 
     * @param url The URL we're including in the GET.
     * 
     * @return A ready-to-read-from HTTP connection.
     * 
     * @throws MalformedURLException An exception occurred parsing the URL.
     * @throws IOException An exception occurred opening the connection.
     */
    public HttpURLConnection createGetConnection(String url) throws MalformedURLException, IOException {
        // openConnection does not contact the server. The request happens on connect() or
        // getResponseCode().
        URL u = new URL(url);
        HttpURLConnection conn1 = (HttpURLConnection) u.openConnection();
        conn1.setRequestMethod(HTTP_GET);
        conn1.setDoInput(true);
        conn1.setDoOutput(false);

        return conn1;
    }

    public MWResponseData invalidArgumentResponse(String msg) {
        return new MWResponseData(MWResponseData.RESP_INVALID_ARGUMENT, msg);
    }


    /**
     * Reads a text stream using the platform's default charset. Line breaks
     * are dropped.
     * 
     * @param is The input stream containing the actual bytes.
     * 
     * @return The concatenated lines of the stream.
     * 
     * @throws IOException Exceptions from reading the stream.
     */
    public String readInputStream(InputStream is) throws IOException {
        String line;
        StringBuilder buf = new StringBuilder();
        // No charset is given, so the platform default decodes the bytes. The reader is not closed
        // here; the caller closes the underlying stream.
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        while ((line = rd.readLine()) != null) {
            buf.append(line);
        }

        return buf.toString();
    }

    // ////////////////////////////////////////////////////////////////////////
    // Connection reuse handling
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Turns off HTTP keep-alive on platform versions older than Froyo.
     */
    private void disableConnectionReuseIfNecessary() {
        // Work around pre-Froyo bugs in HTTP connection reuse.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // A system property, so it disables keep-alive for the whole process, not just this
            // instance.
            System.setProperty("http.keepAlive", "false");
        }
    }

    public MWResponseData handleErrorResponse(String type, int rc, HttpURLConnection conn)
            throws JSONException, IOException {
        MWResponseData resp;
        switch (rc) {
        // HttpURLConnection follows same-protocol redirects by default, so a 302 reaches this
        // branch only when it was not followed.
        case HttpURLConnection.HTTP_MOVED_TEMP:
            in = conn.getErrorStream();
            String data = in != null ? readInputStream(in) : "";
            resp = handleErrorData(rc, data);
            break;

        // 201 is handled as an error because processMessage treats only 200 as success.
        case HttpURLConnection.HTTP_CREATED:
        case HttpURLConnection.HTTP_CONFLICT:
        case HttpURLConnection.HTTP_BAD_REQUEST:
        case HttpURLConnection.HTTP_FORBIDDEN:
        case HttpURLConnection.HTTP_UNAUTHORIZED:
        case HttpURLConnection.HTTP_GONE:
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
            in = conn.getErrorStream();
            String errData = in != null ? readInputStream(in) : "";
            resp = handleErrorData(rc, errData);
            break;

        default:
            in = conn.getErrorStream();
            String msg = type + " - Unexpected response code: " + rc;
            Log.w(tag, msg);
            resp = new MWResponseData(MWResponseData.RESP_PROTOCOL_ERROR, msg);
            break;
        }

        return resp;
    }

    /**
     * Processes any exception raised during regular processing.
     * @param ex
     * @return A response data object describing the error.
     */
    public MWResponseData handleException(Exception ex) {
        // Logs the full stack trace at warning level.
        Log.w(tag, ex);

        int r;

        // Recoverable and other internal errors.
        if (ex instanceof SecurityException) {
            r = MWResponseData.RESP_INTERNAL_ERROR;
        } else if (ex instanceof UnsupportedEncodingException) {
            // handle Unsupported Encoding Exceptions as internal error.
            r = MWResponseData.RESP_INTERNAL_ERROR;
        } else if (ex instanceof InvalidKeyException) {
            // handle Invalid Key Exceptions as internal error.
            r = MWResponseData.RESP_INTERNAL_ERROR;
        } else if (ex instanceof NoSuchAlgorithmException) {
            // handle No Such Algorithm Exceptions as internal errors.
            r = MWResponseData.RESP_INTERNAL_ERROR;
        }

        else if (ex instanceof IOException) {
            // Covers network failures and also MalformedURLException.
            r = MWResponseData.RESP_CONN_ERROR;
        } else if (ex instanceof JSONException) {
            r = MWResponseData.RESP_PROTOCOL_ERROR;
        }

        // Everything else
        else {
            // Includes IllegalArgumentException from parsing and any other runtime exception.
            r = MWResponseData.RESP_PROTOCOL_ERROR;
        }

        MWResponseData resp = new MWResponseData(r, ex);

        return resp;
    }

    /**
     * Every code routed here yields RESP_SERVER_ERROR, with the HTTP status kept in
     * serverError.responseCode.
     */
    private MWResponseData handleErrorData(int rc, String data) throws JSONException {
        MWServerError error = new MWServerError(rc);

        // Create the overall reply object
        MWResponseData resp = new MWResponseData(MWResponseData.RESP_SERVER_ERROR, error);

        // Return the response data
        return resp;
    }
}
