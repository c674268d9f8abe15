// Stand-in for the old Facebook Android SDK (a sign-in service, not rebuilt): authorize gives a session token at once
// (issued by the Graph stand-in for the requested permissions when one is named, else a local one), dialogs complete
// at once, and Graph requests go to the Graph stand-in that Facebook.graphUrl names. graphUrl is the application's
// meta-data facebook_graph_url unless set (empty: no Graph service here, requests fail with an IOException).
package com.facebook.android;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public static String graphUrl = "";

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) { this.appId = appId; }

    public void setAccessToken(String token) { accessToken = token; }
    public void setAccessExpires(long time) { accessExpires = time; }
    public String getAccessToken() { return accessToken; }
    public long getAccessExpires() { return accessExpires; }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        String expiresIn = "5184000";
        if (graphUrl().length() == 0) {
            accessToken = appId + "|" + UUID.randomUUID();
        } else {
            Bundle params = new Bundle();
            params.putString("client_id", appId);
            params.putString("scope", String.join(",", permissions));
            try {
                String saved = accessToken;
                accessToken = null;
                JSONObject reply = new JSONObject(request("oauth/authorize", params, "POST"));
                accessToken = reply.optString("access_token", null);
                if (accessToken == null) {
                    accessToken = saved;
                    listener.onFacebookError(new FacebookError(reply.optJSONObject("error") + ""));
                    return;
                }
                expiresIn = reply.optString("expires_in", expiresIn);
            } catch (IOException | JSONException e) {
                listener.onError(new DialogError(e.toString()));
                return;
            }
        }
        accessExpires = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", expiresIn);
        listener.onComplete(values);
    }

    private static String graphUrl() {
        if (graphUrl.length() == 0) {
            try {
                Context app = ActivityThread.currentApplication();
                Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (meta != null && meta.getString("facebook_graph_url") != null) graphUrl = meta.getString("facebook_graph_url");
            } catch (Exception e) {
                // no application or no setting: no Graph service
            }
        }
        return graphUrl;
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

    public String logout(Context context) throws MalformedURLException, IOException {
        accessToken = null;
        accessExpires = 0;
        return "true";
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("request", action + "_" + UUID.randomUUID());
        listener.onComplete(values);
    }

    public String request(String graphPath) throws IOException { return request(graphPath, new Bundle(), "GET"); }

    public String request(Bundle parameters) throws IOException { return request("method/" + parameters.getString("method"), parameters, "GET"); }

    public String request(String graphPath, Bundle parameters) throws IOException { return request(graphPath, parameters, "GET"); }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        if (graphUrl().length() == 0) throw new IOException("no Graph service");
        StringBuilder query = new StringBuilder();
        if (accessToken != null && !parameters.containsKey("access_token")) parameters.putString("access_token", accessToken);
        for (String key : parameters.keySet()) {
            query.append(query.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
        }
        boolean post = "POST".equals(httpMethod);
        HttpURLConnection c = (HttpURLConnection) new URL(graphUrl + "/" + graphPath + (post ? "" : "?" + query)).openConnection();
        c.setRequestMethod(httpMethod);
        if (post) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
