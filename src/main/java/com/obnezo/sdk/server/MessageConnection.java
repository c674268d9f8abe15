/*
 * Builds authenticated HTTP requests for a conversation's messages on the message server and turns
 * each reply into a ResponseData. Every public method follows the same sequence: validate the
 * arguments and the session token, build the URL under conversations/ with Uri.Builder, open a
 * connection through the inherited create*Connection helpers, attach the token with
 * setSessionToken, write any JSON body, then branch on the status code. A 200 goes to a private
 * handle*Ok method, which parses the body with MessageJSONHandler; imports build their body with
 * NativeMessageJSONHandler instead. Any other status goes to handleErrorResponse, and any thrown
 * exception goes to handleException. The connection and streams are held in inherited fields that
 * close() releases in each finally block.
 */
package com.obnezo.sdk.server;

import android.net.Uri;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.NativeMessage;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends http requests and reads their responses to the message server
 *
 */
public final class MessageConnection extends ServerConnection {
	private static final String TAG = "idtm_MessageConnection";
	/**
	 * Parses server message JSON into ChatMessage objects for the fetch and send replies.
	 */
	private MessageJSONHandler messageHandler = new MessageJSONHandler();
	/**
	 * Serializes NativeMessage lists into the JSON array used as the import request body.
	 */
	private NativeMessageJSONHandler nativeMessageHandler = new NativeMessageJSONHandler();

	public MessageConnection(String serverUrl) {
		super(serverUrl, TAG);
	}

	/**
	 * Send a request to get chat messages specific to a conversation
	 * @param oauthData The account
	 * @param conversationId the conversation ID
	 * @param skipInboxUpdate Set to true if you don't want the inbox updated.
	 * @param since Optional time of minimum message
	 * @param before Optional time of maximum message
	 * @param limit Optional max number of messages to return
	 * @return The response data
	 */
	public ResponseData getMessages(OAuthData oauthData, String conversationId, boolean skipInboxUpdate,
			long since, long before, int limit) {
		ResponseData resp;
		// Checks run in this order: null account, missing token, then empty conversation id. A
		// caller with neither a token nor an id therefore gets the not-logged-in response.
		if (oauthData != null) {
			if (oauthData.containsToken()) {
				if (conversationId != null && conversationId.length() != 0) {
					try {
						// appendPath percent-encodes each segment, so the conversation id stays a
						// single path segment even if it contains a slash.
						Uri.Builder builder = Uri.parse(serverUrl).buildUpon().appendPath("conversations").appendPath(conversationId)
								.appendPath("messages");

						// A negative since or before, or a limit of zero or less, leaves that
						// parameter off, while zero is still sent for since and before. For
						// example, since=-1, before=1000, limit=0 with skipInboxUpdate false gives
						// .../conversations/abc/messages?before=1000&skip_inbox_update=false.
						if (since >= 0) {
							builder.appendQueryParameter("since", String.valueOf(since));
						}
						if (before >= 0) {
							builder.appendQueryParameter("before", String.valueOf(before));
						}
						if (limit > 0) {
							builder.appendQueryParameter("limit", String.valueOf(limit));
						}
						// This parameter is sent on every request, as the literal text true or
						// false.
						builder.appendQueryParameter("skip_inbox_update", skipInboxUpdate?"true":"false");

						conn = createGetConnection(builder.build().toString());
						setSessionToken(conn, oauthData);
						conn.connect();
						int responseCode = conn.getResponseCode();
						// Only a 200 is parsed. Any other status, including other 2xx codes, is
						// passed to handleErrorResponse.
						switch (responseCode) {
							case HttpURLConnection.HTTP_OK:
								in = conn.getInputStream();
								resp = handleGetMessagesOk(conversationId, readInputStream(in));
								break;
							default:
								resp = handleErrorResponse("getConversationMessages", responseCode, conn);
						}
					} catch (Exception e) {
						// This catch also covers a JSONException thrown while parsing a 200 body,
						// so callers receive a ResponseData rather than an exception.
						resp = handleException(e);
					} finally {
						close();
					}
				} else {
					resp = invalidArgumentResponse("conversationId cannot be null or empty");
				}
			} else {
				resp = notLoggedInResponse();
			}
		} else {
			resp = invalidArgumentResponse("data cannot be null.");
		}
		return resp;
	}

	/**
	 * Send a message request
	 * @param oauthData The account
	 * @param conversationId id of the conversation you want to send a message to
	 * @param message The message being sent
	 * @return The response data
	 */
	public ResponseData sendMessage(OAuthData oauthData, String conversationId, String message) {
		String data;
		ResponseData resp;
		if (oauthData != null) {
			if (oauthData.containsToken()) {
				if (conversationId != null && conversationId.length() != 0) {
					if (message != null && message.length() != 0) {
						try {
							// The body JSON is built before any connection exists. If that fails,
							// the method returns a ResponseData with code -13 and the exception,
							// and no request is sent.
							JSONObject params = new JSONObject();
							params.put("body", message);
							data = params.toString();
						} catch (JSONException e) {
							return new ResponseData(-13, e);
						}
						try {
							Uri uri = Uri.parse(serverUrl).buildUpon().appendPath("conversations").appendPath(conversationId)
									.appendPath("messages").build();
							conn = createJSONPostConnection(uri.toString());
							setSessionToken(conn, oauthData);
							// The body is written before connect(). getOutputStream already opens
							// the connection, so the later connect() has no further effect.
							out = conn.getOutputStream();
							// The text is encoded explicitly as UTF-8, so non-ASCII message text
							// does not depend on the platform default charset.
							out.write(data.getBytes("UTF-8"));
							out.close();
							conn.connect();
							int responseCode = conn.getResponseCode();
							switch (responseCode) {
								case HttpURLConnection.HTTP_OK:
									in = conn.getInputStream();
									resp = handleSendMessageOk(readInputStream(in));
									break;
								default:
									resp = handleErrorResponse("sendMessage", responseCode, conn);
							}
						} catch (Exception e) {
							resp = handleException(e);
						} finally {
							close();
						}
					} else {
						resp = invalidArgumentResponse("body cannot be null or empty");
					}
				} else {
					resp = invalidArgumentResponse("conversationId cannot be null or empty");
				}
			} else {
				resp = notLoggedInResponse();
			}
		} else {
			resp = invalidArgumentResponse("data cannot be null");
		}
		return resp;
	}

	/**
	 * Send an attachment message
	 * @param oauthData The account
	 * @param conversationId Id of the conversation you want to send a message to
	 * @param mimeType Mime Type of the attachment being sent
	 * @param url Url where the attachment is stored
	 * @param thumbnailUrl Url where the attachments thumbnail is stored
	 * @return The response data
	 */
	public ResponseData sendAttachment(OAuthData oauthData, String conversationId, String mimeType,
			String url, String thumbnailUrl) {
		String data;
		ResponseData resp;
		if (oauthData != null) {
			// Here the argument checks come before the token check, so an empty conversationId,
			// mimeType or url is reported even when the caller is logged out.
			if (conversationId != null && conversationId.length() != 0) {
				if (mimeType != null && mimeType.length() != 0) {
					if (url != null && url.length() != 0) {
						if (oauthData.containsToken()) {
							try {
								JSONObject attjson = new JSONObject();
								JSONObject params = new JSONObject();

								attjson.put("url", url);
								attjson.put("content_type", mimeType);
								// org.json drops a key whose value is null, so a null thumbnailUrl
								// omits thumbnail_url from the body.
								attjson.put("thumbnail_url", thumbnailUrl);

								// The conversation id goes both in the path and in the body as id.
								// The request posts to the same URL as sendMessage, but the body
								// holds an attachment object instead of text.
								params.put("id", conversationId);
								params.put("attachment", attjson);
								data = params.toString();
							} catch (JSONException e) {
								return new ResponseData(-13, e);
							}
							try {
								Uri uri = Uri.parse(serverUrl).buildUpon().appendPath("conversations").appendPath(conversationId)
										.appendPath("messages").build();
								conn = createJSONPostConnection(uri.toString());
								setSessionToken(conn, oauthData);
								out = conn.getOutputStream();
								out.write(data.getBytes("UTF-8"));
								out.close();
								conn.connect();
								int responseCode = conn.getResponseCode();
								switch (responseCode) {
									case HttpURLConnection.HTTP_OK:
										in = conn.getInputStream();
										// The reply is parsed the same way as a text send, so the
										// returned message is also marked SENT.
										resp = handleSendMessageOk(readInputStream(in));
										break;
									default:
										resp = handleErrorResponse("sendAttachment", responseCode, conn);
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
						resp = invalidArgumentResponse("url cannot be null or empty");
					}
				} else {
					resp = invalidArgumentResponse("mimeType cannot not be null or empty");
				}
			} else {
				resp = invalidArgumentResponse("conversationId cannot not be null or empty");
			}
		} else {
			resp = invalidArgumentResponse("data cannot be null");
		}
		return resp;
	}

	/**
	 * Send a request to import Native messages
	 * @param oauthData The account
	 * @param messages List of messages to import
	 * @return The response data
	 */
	public ResponseData importNativeMessages(OAuthData oauthData, List<NativeMessage> messages) {
		ResponseData resp;
		if (oauthData != null) {
			// An empty list is rejected here, before the token check.
			if (messages != null && messages.size() != 0) {
				if (oauthData.containsToken()) {
					try {
						// resp doubles as a flag. It stays null unless building the JSON fails,
						// and in that case the null check below skips the request while finally
						// still calls close().
						resp = null;
						// This posts to conversations/messages with no conversation segment, and
						// each imported message carries its own msisdn in the body.
						Uri uri = Uri.parse(serverUrl).buildUpon().appendPath("conversations").appendPath("messages").build();
						String data = null;
						try {
							JSONObject params = new JSONObject();
							JSONArray messageParams = nativeMessageHandler.nativeMessagesToJSONArray(messages);
							data = params.put("messages", messageParams).toString();
						} catch (JSONException e) {
							resp = new ResponseData(-13, e);
						}

						if (resp == null) {
							conn = createJSONPostConnection(uri.toString());
							setSessionToken(conn, oauthData);
							out = conn.getOutputStream();
							out.write(data.getBytes("UTF-8"));
							out.close();
							conn.connect();
							int responseCode = conn.getResponseCode();
							switch (responseCode) {
								case HttpURLConnection.HTTP_OK:
									in = conn.getInputStream();
									resp = handleImportNativeMessagesOk(readInputStream(in));
									break;
								default:
									resp = handleErrorResponse("importNativeMessages", responseCode, conn);
							}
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
				resp = invalidArgumentResponse("native message list cannot be null or empty");
			}
		} else {
			resp = invalidArgumentResponse("data cannot be null");
		}
		return resp;
	}

	/**
	 * Send a request to delete a message in a conversation
	 * @param oauthData The account
	 * @param conversationId id of the conversation
	 * @param messageId id of message to delete
	 * @return The response data
	 */
	public ResponseData deleteMessage(OAuthData oauthData, String conversationId, String messageId) {
		ResponseData resp;
		if (oauthData != null) {
			if (oauthData.containsToken()) {
				if (conversationId != null && conversationId.length() != 0) {
					if (messageId != null && messageId.length() != 0) {
						try {
							// The DELETE goes to
							// conversations/{conversationId}/messages/{messageId}, with both ids
							// path-encoded.
							Uri uri = Uri.parse(serverUrl).buildUpon().appendPath("conversations").appendPath(conversationId)
									.appendPath("messages").appendPath(messageId).build();
							conn = createDeleteConnection(uri.toString());
							setSessionToken(conn, oauthData);
							conn.connect();
							int responseCode = conn.getResponseCode();
							switch (responseCode) {
								case HttpURLConnection.HTTP_OK:
									in = conn.getInputStream();
									resp = handleDeleteMessageOk(readInputStream(in));
									break;
								default:
									resp = handleErrorResponse("deleteMessage", responseCode, conn);
							}
						} catch (Exception e) {
							resp = handleException(e);
						} finally {
							close();
						}
					} else {
						resp = invalidArgumentResponse("messageId cannot not be null or empty");
					}
				} else {
					resp = invalidArgumentResponse("conversationId cannot not be null or empty");
				}
			} else {
				resp = notLoggedInResponse();
			}
		} else {
			resp = invalidArgumentResponse("data cannot be null");
		}
		return resp;
	}

	/**
	 * The body must be a JSON array. Anything else throws JSONException, which the calling
	 * method's catch passes to handleException.
	 */
	private ResponseData handleGetMessagesOk(String conversationId, String data) throws JSONException {
		ResponseData resp = new ResponseData(200);
		JSONArray json = new JSONArray(data);
		List<ChatMessage> messages = messageHandler.parseChatMessages(conversationId, json);
		resp.put("messages", messages);
		return resp;
	}

	private ResponseData handleSendMessageOk(String data) throws JSONException {
		ResponseData resp = new ResponseData(200);
		JSONObject json = new JSONObject(data);
		ChatMessage message = messageHandler.parseChatMessage(json);
		// This overrides any status parsed from the server JSON (RECEIVED when absent), so a
		// successful send always returns a message reading SENT.
		message.status = ChatMessage.ChatMessageStatus.SENT;
		resp.put("message", message);
		return resp;
	}

	/**
	 * Like handleImportNativeMessagesOk, this returns only the 200 status and adds nothing from
	 * the body.
	 */
	private ResponseData handleDeleteMessageOk(String data) {
		ResponseData resp = new ResponseData(200);
		return resp;
	}

	private ResponseData handleImportNativeMessagesOk(String data) throws JSONException {
		ResponseData resp = new ResponseData(200);
		return resp;
	}
}
