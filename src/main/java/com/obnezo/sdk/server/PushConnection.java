/*
 * Registers the device's push notification token with the push server through a single
 * authenticated PUT. registerPushToken validates its arguments, builds a JSON body and sends it to
 * account/pushtoken using the inherited connection helpers. A 200 maps to a bare success response,
 * any other status goes to handleErrorResponse, and exceptions go to handleException.
 */
package com.obnezo.sdk.server;

import android.net.Uri;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends http requests and reads their responses to the push server
 *
 */
public final class PushConnection extends ServerConnection {
	private static final String TAG = "idtm_PushConnection";

	public PushConnection(String serverUrl) {
		super(serverUrl, TAG);
	}

	/**
	 * Send a request to the server of a push notification token and the UDID
	 * @param oauthData The account
	 * @param pushToken push notification token
	 * @param platformVersion The android version
	 * @param udid The units unique device id
	 * @return The response data
	 */
	public ResponseData registerPushToken(OAuthData oauthData, String pushToken, String platformVersion, String udid) {
		String data;
		ResponseData resp;
		// Checks run in this order: null account, push token, platform version, UDID, then the
		// session token. Argument errors are therefore reported even when the caller is logged
		// out.
		if (oauthData != null) {
			if (pushToken != null && !pushToken.isEmpty()) {
				if (platformVersion != null && !platformVersion.isEmpty()) {
					if (udid != null && !udid.isEmpty()) {
						if (oauthData.containsToken()) {
							try {
								Uri uri = Uri.parse(serverUrl).buildUpon().appendPath("account").appendPath("pushtoken").build();
								try {
									JSONObject params = new JSONObject();
									params.put("push_token", pushToken);
									// platform_name is fixed to Android; only the version comes
									// from the caller.
									params.put("platform_name", "Android");
									params.put("platform_version", platformVersion);
									// The session token is sent both in this body as bearer_token
									// and on the connection through setSessionToken.
									params.put("bearer_token", oauthData.sessionToken);
									params.put("udid", udid);
									data = params.toString();
								} catch (JSONException e) {
									// This return is still inside the outer try, so finally calls
									// close() before the -13 response reaches the caller, and no
									// connection has been created yet.
									return new ResponseData(-13, e);
								}
								conn = createJSONPutConnection(uri.toString());
								setSessionToken(conn, oauthData);
								out = conn.getOutputStream();
								out.write(data.getBytes("UTF-8"));
								out.close();
								conn.connect();
								int responseCode = conn.getResponseCode();
								switch (responseCode) {
									case HttpURLConnection.HTTP_OK:
										in = conn.getInputStream();
										resp = handleRegisterPushTokenOk(readInputStream(in));
										break;
									default:
										resp = handleErrorResponse("registerPushToken", responseCode, conn);
								}
							} catch (Exception e) {
								resp = handleException(e);
							} finally {
								close();
							}
						} else {
							resp = notLoggedInResponse();
						}
					} else {
						resp = invalidArgumentResponse("UDID cannot not be null or empty");
					}
				} else {
					resp = invalidArgumentResponse("Platform Version cannot not be null or empty");
				}
			} else {
				resp = invalidArgumentResponse("Push token cannot not be null or empty");
			}
		} else {
			resp = invalidArgumentResponse("data cannot be null.");
		}
		return resp;
	}

	/**
	 * Success carries only the 200 status; nothing from the body is added.
	 */
	private ResponseData handleRegisterPushTokenOk(String data) throws JSONException {
		ResponseData resp = new ResponseData(200);
		return resp;
	}
}
