package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ExternalData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves external data.
 * 
 */
public final class ExternalDataConnection extends ServerConnection {
  
  private final static String TAG = "idtm_ExternalDataConnection";
   
  // Properties
  private String externalId;
  
  /**
   * Main constructor.
   * @param url base server URL ("http://server.example:8080/webapp/")
   * @param externalId The External Id associated with this connection as provided by the server
   */
  public ExternalDataConnection(String url, String externalId) {
    super(url, TAG);
    
    this.externalId = externalId;
  }
  
  /**
   * Retrieves external data.
   * @param data OAuth data info. Cannot not be null.
   * @param mobileNumbers The external data for these mobile numbers will be retrieved.
   * @return A ResponseData object containing "externaldata" object in a {@code List} of {@code ExternalData}.
   */
  public ResponseData getExternalData(OAuthData data, List<String> mobileNumbers) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null");
    }
    
    // A null or empty list is rejected before the login check.
    if(mobileNumbers == null || mobileNumbers.size() == 0) {
      return invalidArgumentResponse("Mobile number cannot be null or empty");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }
    
    try {
      Uri uri = Uri.parse(serverUrl)
              .buildUpon()
              .appendPath("profile")
              .appendPath("external")
              .appendPath(externalId)
              .appendPath(TextUtils.join(",", mobileNumbers))
              .build();

      String urlStr = uri.toString();
      
      conn = createGetConnection(urlStr);
      setSessionToken(conn, data);
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleGetExternalDataOk(str);
      default:
        return handleErrorResponse("getExternalData", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }

  // Server response handlers
  
  private ResponseData handleGetExternalDataOk(String data) throws JSONException {
    JSONObject o = new JSONObject(data);
    List<ExternalData> buf = parseExternalData(o);

    ResponseData resp = new ResponseData(200);
    resp.put("externaldata", buf);

    return resp;
  }
  
  public List<ExternalData> parseExternalData(JSONObject obj) throws JSONException {
    List<ExternalData> result = new ArrayList<ExternalData>();
    
    // Taken once, so every entry from one response carries the same retrieval time.
    long t = System.currentTimeMillis();
    Iterator<String> keys = obj.keys();
    
    // Every top-level key is treated as a mobile number. An empty object gives an empty list.
    while(keys.hasNext()) {
      String msisdn = keys.next();
      
      ExternalData ed = new ExternalData(msisdn, t);
      
      // An entry is added for every key. When containsKeyValue is false, jsonToMap is skipped and
      // ed.data is left as constructed.
      if(containsKeyValue(obj, msisdn)) {
        JSONObject o = obj.getJSONObject(msisdn);
        jsonToMap(o, ed.data);
      }
      result.add(ed);
    }
    return result;
  }
}
