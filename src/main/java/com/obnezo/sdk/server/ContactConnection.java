package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a connection to server methods pertaining to contacts
 * 
 */
public final class ContactConnection extends ServerConnection {
	private ContactJSONHandler contactHandler;
	/**
	 * New instance of the ContactConnection for the given endpoint URL.
	 * 
	 * @param url URL of the endpoint.
	 */
	public ContactConnection(String url) {
		super(url, "idtm_ContactConnection");
		contactHandler = new ContactJSONHandler();
	}
	
	/**
	 * Check which delivery type the given msisdns support 
	 * @param data {@link OAuthData} representing the session
	 * @param mobileNumbers a list of valid msisdns numbers to check against 
	 * @return {@link ResponseData} containing delivery via data
	 */
	public ResponseData getMessageDeliveries(OAuthData data,List<String> mobileNumbers) {
		ResponseData resp;
		if (data == null) {
			resp = invalidArgumentResponse("data cannot be null");;
		} else if(mobileNumbers == null || mobileNumbers.size() == 0){
			resp = invalidArgumentResponse("Mobile number cannot be null or empty");
		} else if (!data.containsToken()){
			resp = notLoggedInResponse();
		} else {
			try {
				// Data, numbers and token are checked before any connection is opened, so those
				// responses never touch the network.
				Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
				//	/profile/{number1,number2}/deliverymethod
				builder.appendPath("profile").appendPath(TextUtils.join(",",mobileNumbers))
				.appendPath("deliverymethod");
				String url = builder.build().toString();
				// conn, in and out are instance fields, so two calls on one instance at the same
				// time would overwrite each other's streams.
				conn = createGetConnection(url);
				setSessionToken(conn, data);
				conn.connect();
				int code = conn.getResponseCode();
				switch (code) {
					case HttpURLConnection.HTTP_OK:
						in = conn.getInputStream();
						String resultString = readInputStream(in);
						// A body that does not parse throws JSONException, which the catch below
						// turns into the exception response.
						resp = handleGetMessageDeliveriesOk(resultString);
						
						break;
					default:
						// Any status other than 200, including other 2xx codes, is treated as an
						// error.
						resp = handleErrorResponse("getMessageDelivery", code, conn);
						break;
				}
			} catch (Exception ex) {
				resp = handleException(ex);
			} finally {
				// Runs on every path out of the try, so the connection and streams opened above
				// are always released.
				close();
			}
		}
		return resp;
	}
	
	/**
	 * Gets a list of contacts that are not active. The results are returned using the key <i>contacts</i> of the
	 * ResponseData object.
	 * 
	 * @param data OAuthData for the current session.
	 * @param userIds List of userIds for the contacts to check.
	 * @return The updated ResponseData for the request.
	 */
	public ResponseData getInactiveContacts(OAuthData data, List<String> userIds) {
		ResponseData resp;
		if (data == null) {
			resp = invalidArgumentResponse("data cannot be null.");
		} else if(!data.containsToken()) {
			resp = notLoggedInResponse();
		} else {
			if(userIds == null || userIds.size() == 0) {
				// Returns before the try, and nothing has been opened yet, so there is nothing to
				// close.
				return invalidArgumentResponse("userIds cannot be null or empty");
			}
			try {	
				//uri is /profile/contacts/{id1,id2}
				Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
				// The ids go into one escaped path segment joined by commas, as in
				// getMessageDeliveries.
				builder.appendPath("profile").appendPath("contacts").appendPath(TextUtils.join(",", userIds));

				String url = builder.build().toString();
				conn = createGetConnection(url);
				setSessionToken(conn, data);
				conn.connect();
				int code = conn.getResponseCode();
				switch (code) {
				case HttpURLConnection.HTTP_OK:
					in = conn.getInputStream();
					String resultString = readInputStream(in);
					// Parsed with isMember false, so every contact returned is marked as not a
					// member.
					resp = handleGetInactiveContactsOk(resultString);
					break;
				default:
					resp = handleErrorResponse("getInvalidContacts", code, conn);
					break;
				}
			} catch (Exception ex) {
				resp = handleException(ex);
			} finally {
				close();
			}
		}
		return resp;
	}
	
	/**
	 * Block a contact from the contact book.
	 * 
	 * @param data OAuthData for the current session.
	 * @param contactId The id of the contact to block.
	 * @return The updated ResponseData for the request.
	 */
	public ResponseData block(OAuthData data, String contactId) {
		ResponseData resp;
		if (data == null) {
			resp = invalidArgumentResponse("data cannot be null.");
		} else if(!data.containsToken()) {
			resp = notLoggedInResponse();
		} else {
			if(contactId == null || contactId.length() == 0) {
				return invalidArgumentResponse(" cannot not be null or empty");
			}
			try {
				Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
				builder.appendPath("profile").appendPath("blocked").appendPath(contactId);
				Log.d("test", builder.build().toString());
				String url = builder.build().toString();
				String content = "";
				// The empty body is written and the stream closed before connect(), because the
				// POST body must be sent before the response code is read.
				conn = createJSONPostConnection(url);
				setSessionToken(conn, data);
				out = conn.getOutputStream();
				out.write(content.getBytes("UTF-8"));
				out.close();
				conn.connect();
				int code = conn.getResponseCode();
				switch (code) {
				case HttpURLConnection.HTTP_OK:
					in = conn.getInputStream();
					String resultString = readInputStream(in);
					resp = handleBlockOk(resultString);
					break;
				default:
					resp = handleErrorResponse("Block", code, conn);
					break;
				}
			} catch (Exception ex) {
				resp = handleException(ex);
			} finally {
				close();
			}
		}
		return resp;
	}

	/**
	 * Unblock a contact from the contact book.
	 * 
	 * @param data OAuthData for the current session.
	 * @param contactId The id of the contact to unblock.
	 * @return The updated ResponseData for the request.
	 */
	public ResponseData unblock(OAuthData data, String contactId) {
		ResponseData resp;
		if (data == null) {
			resp = invalidArgumentResponse("data cannot be null.");
		} else if(!data.containsToken()) {
			resp = notLoggedInResponse();
		} else {
			if(contactId == null || contactId.length() == 0) {
				return invalidArgumentResponse(" cannot not be null or empty");
			}
			try {	
				Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
				builder.appendPath("profile").appendPath("blocked").appendPath(contactId);

				String url = builder.build().toString();
				// Unblock uses DELETE on the same /profile/blocked/{id} path that block POSTs to.
				conn = createDeleteConnection(url);
				setSessionToken(conn,data);
				conn.connect();
				int code = conn.getResponseCode();
				switch (code) {
				case HttpURLConnection.HTTP_OK:
					in = conn.getInputStream();
					String resultString = readInputStream(in);
					resp = handleUnblockOk(resultString);
					break;
				default:
					resp = handleErrorResponse("Unblock", code, conn);
					break;
				}
			} catch (Exception ex) {
				resp = handleException(ex);
			} finally {
				close();
			}
		}
		return resp;
	}

	
	/*
	 * The following methods handle getting an OK response. They are invoked from the methods defined above.
	 */
	
	private ResponseData handleGetMessageDeliveriesOk(String data) throws JSONException {
		JSONObject o = new JSONObject(data);
		List<MessageDelivery> buf = contactHandler.parseMessageDeliveries(o);
		ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
		resp.put("messagedeliveries", buf);
		return resp;
	}
	
	/**
	 * The response body is ignored; a 200 alone means success.
	 */
	private ResponseData handleUnblockOk(String data) {
		return new ResponseData(HttpURLConnection.HTTP_OK);
	}
	
	private ResponseData handleBlockOk(String data) {
		 return new ResponseData(HttpURLConnection.HTTP_OK);
	}
	
	private ResponseData handleGetInactiveContactsOk(String data) throws JSONException {
		ResponseData resp = new ResponseData(HttpURLConnection.HTTP_OK);
		JSONArray buf = new JSONArray(data);
		List<Contact> contacts = contactHandler.parseContacts(buf,false);
		resp.put("contacts", contacts);
		return resp;
	}
	
}
