package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages server conversations.
 * 
 */
public final class ConversationConnection extends ServerConnection {
  
  private final static String TAG = "idtm_ConversationConnection";
  
  private ContactJSONHandler contactHandler;
  private MessageJSONHandler messageHandler;
  
  /**
   * Main constructor.
   * @param url base server URL ("http://server.example:8080/webapp/")
   */
  public ConversationConnection(String url) {
    super(url, TAG);
    // The parsers are created once and reused by every request made through this instance.
    contactHandler = new ContactJSONHandler();
    messageHandler = new MessageJSONHandler();
  }
  
  /**
   * Creates a conversation for a list of contacts 
   * @param data OAuth data info. Cannot not be null.
   * @param contacts Non-null list of contacts. All contacts must have at least the user id or mobile number. 
   *                 List must have at least one element. For creating group conversations, list must have
   *                 two or more elements.
   * @param topic A topic for the conversation. Cannot be empty for group conversations.
   * @return A ResponseData object containing "conversation" object in a {@code Conversation} object.
   */
  public ResponseData createConversation(OAuthData data, List<Contact> contacts, String topic) {
    // data is checked for null before containsToken() is called on it.
    if(data == null) {
      return invalidArgumentResponse("data cannot be null");
    }
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }
    
    // A null list counts as empty. These two checks throw IllegalArgumentException, while the
    // null-data and not-logged-in cases return a ResponseData, so callers must handle both
    // outcomes.
    int contactListSize = (contacts == null? 0 : contacts.size());
    if(contactListSize == 0) {
      throw new IllegalArgumentException("At least one userId or mobileNumber must be provided");
    }
    
    // Two or more contacts mean a group, and a group needs a non-empty topic. With one contact the
    // topic is optional.
    if(contactListSize >= 2) {
      if(topic == null || topic.length() == 0) {
        throw new IllegalArgumentException("Topic cannot be empty in a group conversation");  
      }
    }
    
    String post = null;
    try {
      JSONObject o = new JSONObject();
      JSONArray buf = contactHandler.contactsToJSONArray(contacts);
      o.put("contacts", buf);
      // The topic key is sent only when it is non-empty, so a one-to-one conversation with no
      // topic sends just "contacts".
      if(topic != null && topic.length() > 0) {
        o.put("topic", topic);
      }
      post = o.toString();
    } catch (JSONException e) {
      return new ResponseData(-13, e); 
    }
    
    try {
      Uri uri = Uri.parse(serverUrl)
        .buildUpon()
        .appendPath("conversations")
        .build();
      
      String path = uri.toString();

      conn = createJSONPostConnection(path);
      setSessionToken(conn, data);
      out = conn.getOutputStream();
      out.write(post.getBytes("UTF-8"));
      out.close();
      
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      // Only 200 counts as success. Any other status, including other 2xx codes, goes to
      // handleErrorResponse.
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleCreateConversationOk(str);
      default:
        return handleErrorResponse("createConversation", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      // The finally block runs on every path out of the try, including the returns inside the
      // switch, so the connection and streams are released each time.
      close();
    }
  }
  
  /**
   * Adds a list contacts to an existing conversation
   * @param data OAuth data info. Cannot not be null.
   * @param conversationId The conversation id. Cannot not be null.
   * @param contacts Non-null list of contacts. All contacts must have at least the user id or mobile number. 
   *                 List must have at least one element.
   * @return A ResponseData object containing "conversation" object in a {@code Conversation} object.
   */
  public ResponseData addContactsToConversation(OAuthData data, String conversationId, List<Contact> contacts) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null");
    }
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }
    if(conversationId == null || conversationId.length() == 0) {
      return invalidArgumentResponse("conversationId cannot be null or empty");
    }

    // This throws rather than returning a ResponseData, unlike the earlier checks.
    if(contacts == null || contacts.size() == 0) {
      throw new IllegalArgumentException("At least one contact must be provided");
    }
    
    String post = null;
    try {
      JSONObject o = new JSONObject();
      JSONArray buf = contactHandler.contactsToJSONArray(contacts);
      o.put("contacts", buf);
      post = o.toString();
    } catch (JSONException e) {
      return new ResponseData(-13, e); 
    }

    try {
      Uri uri = Uri.parse(serverUrl)
                .buildUpon()
                .appendPath("conversations")
                .appendPath(conversationId)
                .appendPath("members")
                .build();
      
      String path = uri.toString();

      conn = createJSONPostConnection(path);
      setSessionToken(conn, data);
      out = conn.getOutputStream();
      out.write(post.getBytes("UTF-8"));
      out.close();
      
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleAddContactsToConversationOk(str);
      default:
        return handleErrorResponse("addContactsToConversation", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }
  
  /**
   * Returns the details of a conversation
   * @param data OAuth data info. Cannot not be null.
   * @param conversationId The conversation id. Cannot not be null.
   * @return A ResponseData object containing "conversation" object in a {@code Conversation} object.
   */
  public ResponseData getConversation(OAuthData data, String conversationId) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null.");
    }
    
    if(conversationId == null || conversationId.length() == 0) {
      return invalidArgumentResponse("conversationId cannot not be null or empty");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }
    
    try {
      Uri url = Uri.parse(serverUrl)
        .buildUpon()
        .appendPath("conversations")
        .appendPath(conversationId)
        .build();

      String urlStr = url.toString();
      
      conn = createGetConnection(urlStr);
      setSessionToken(conn, data);
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleGetConversationOk(str, conversationId);
      default:
        return handleErrorResponse("getConversation", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }

  /**
   * Deletes a conversation from the server.
   * @param data OAuth data info. Cannot not be null.
   * @param conversationId The conversation id. Cannot not be null.
   * @return A ResponseData object.
   */
  public ResponseData deleteConversation(OAuthData data, String conversationId) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null.");
    }
    
    if(conversationId == null || conversationId.length() == 0) {
      return invalidArgumentResponse("conversationId cannot not be null or empty");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }
    
    try {
      Uri url = Uri.parse(serverUrl)
              .buildUpon()
              .appendPath("conversations")
              .appendPath(conversationId)
              .build();

      String urlStr = url.toString();
      
      conn = createDeleteConnection(urlStr);
      setSessionToken(conn, data);
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleDeleteConversationOk(str);
      default:
        return handleErrorResponse("deleteConversation", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }
  
  /**
   * Leaves a conversation
   * @param data OAuth data info. Cannot not be null.
   * @param conversationId The conversation id. Cannot not be null.
   * @return A ResponseData object.
   */
  public ResponseData leaveConversation(OAuthData data, String conversationId) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null.");
    }
    
    if(conversationId == null || conversationId.length() == 0) {
      return invalidArgumentResponse("conversationId cannot not be null or empty");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }

    try {
      Uri url = Uri.parse(serverUrl)
              .buildUpon()
              .appendPath("conversations")
              .appendPath(conversationId)
              .appendPath("members")
              .appendPath("me")
              .build();
  
      String urlStr = url.toString();
      
      conn = createDeleteConnection(urlStr);
      setSessionToken(conn, data);
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleLeaveConversationOk(str);
      default:
        return handleErrorResponse("leaveConversation", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }
  
  /**
   * Lists conversations on the server
   * @param data OAuth data info. Cannot not be null.
   * @param since Limits results to items that were created since this time. Set to a negative value if you don't want to limit results.
   * @param before Limits results to items that were created before the specified time. Set to a negative value if you don't want to limit results.
   * @param limit Restricts the number of items returned. Set to 0 if you don't want to limit results. 
   * @param offset Specifies the start offset of a result set. For example, a limit of 5 and an offset of 0 return results 1 to 5. 
   *               A limit of 5 and an offset of 3 return results 4 to 8.
   * @return A ResponseData object containing "conversations" object in a List of {@code Conversation}.
   */
  public ResponseData getConversations(OAuthData data, long since, long before, int limit, int offset) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null.");
    }

    // Negative offsets are rejected before the login check. Limit has no range check; any value of
    // 0 or less just disables the limit.
    if(offset < 0) {
      return invalidArgumentResponse("Offset cannot be smaller then 0.");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }
    
    try {
      Uri.Builder builder = Uri.parse(serverUrl)
              .buildUpon()
              .appendPath("conversations");

      // Negative since or before, and a limit of 0 or less, leave the parameter out. Offset is
      // always sent. Example: since=-1, before=1000, limit=5, offset=3 gives
      // "conversations?before=1000&limit=5&offset=3".
      if(since >= 0) {
        builder.appendQueryParameter("since", String.valueOf(since));
      }
      if(before >= 0) {
        builder.appendQueryParameter("before", String.valueOf(before));
      }
      if(limit > 0) {
        builder.appendQueryParameter("limit", String.valueOf(limit));
      }
      builder.appendQueryParameter("offset", String.valueOf(offset));
      
      String urlStr = builder.build().toString();
      
      conn = createGetConnection(urlStr);
      setSessionToken(conn, data);
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleGetConversationsOk(str);
      default:
        return handleErrorResponse("getConversations", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }
  
  /**
   * Get the list of members of a conversation
   * @param data OAuth data info. Cannot not be null.
   * @param conversationId The conversation id. Cannot not be null.
   * @param memberIds A list of member ids.
   * @return A ResponseData object containing "contacts" as a {@code Contact} List.
   */
  public ResponseData getMembers(OAuthData data, String conversationId, List<String> memberIds) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null.");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }

    if(conversationId == null || conversationId.length() == 0) {
      return invalidArgumentResponse("conversationId cannot be null or empty");
    }
    
    try {
      Uri.Builder builder = Uri.parse(serverUrl)
              .buildUpon()
              .appendPath("conversations")
              .appendPath(conversationId)
              .appendPath("members");

      // With a null or empty id list the request targets the members segment itself. Otherwise all
      // ids share one extra segment, e.g. ["a","b"] becomes "members/a%2Cb", because appendPath
      // percent-encodes the comma.
      if(memberIds != null && memberIds.size() > 0) {
        String idList = TextUtils.join(",", memberIds);
        builder.appendPath(idList);
      }
      
      String urlStr = builder.build().toString();
      
      conn = createGetConnection(urlStr);
      setSessionToken(conn, data);
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleGetMembersOk(str);
      default:
        return handleErrorResponse("getMembers", responseCode, conn);
      }
    }
    catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }
  
  /**
   * Updates the conversation topic
   * @param data OAuth data info. Cannot not be null.
   * @param conversationId The conversation id. Cannot not be null.
   * @param topic The conversation new topic. Cannot not be null or empty.
   * @return A ResponseData object containing "conversation" object in a {@code Conversation} object.
   */
  public ResponseData updateTopic(OAuthData data, String conversationId, String topic) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null.");
    }
    
    // The topic and id are checked before the login state, so bad arguments are reported even when
    // there is no token.
    if(topic == null || topic.length() == 0) {
      return invalidArgumentResponse("url cannot not be null or empty");
    }
    
    if(conversationId == null || conversationId.length() == 0) {
      return invalidArgumentResponse("conversationId cannot not be null or empty");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }

    try {
      Uri url = Uri.parse(serverUrl)
              .buildUpon()
              .appendPath("conversations")
              .appendPath(conversationId)
              .build();

      String urlStr = url.toString();
      
      // The body is built inside the outer try, so this early return still runs close() in the
      // finally block.
      String post = null;
      try {
        JSONObject o = new JSONObject();
        o.put("topic", topic);
        post = o.toString();
      } catch (JSONException e) {
        return new ResponseData(-13, e); 
      }
      
      conn = createJSONPutConnection(urlStr);
      setSessionToken(conn, data);
      out = conn.getOutputStream();
      out.write(post.getBytes("UTF-8"));
      out.close();

      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleUpdateConversationTopicOK(str);
      default:
        return handleErrorResponse("updateTopic", responseCode, conn);
      }
    } catch (Exception e) {
      return handleException(e);
    }
    
    finally {
      close();
    }
  }
  
  /**
   * Update the conversation avatar
   * @param data OAuth data info. Cannot not be null.
   * @param conversationId The conversation id. Cannot not be null.
   * @param url avatar url. Cannot not be null or empty.
   * @return A ResponseData object containing "conversation" object in a {@code Conversation} object.
   */
  public ResponseData updateAvatar(OAuthData data, String conversationId, String url) {
    if(data == null) {
      return invalidArgumentResponse("data cannot be null.");
    }
    
    // The url and id are checked before the login state, so bad arguments are reported even when
    // there is no token.
    if(url == null || url.length() == 0) {
      return invalidArgumentResponse("url cannot not be null or empty");
    }
    
    if(conversationId == null || conversationId.length() == 0) {
      return invalidArgumentResponse("conversationId cannot not be null or empty");
    }
    
    if(!data.containsToken()) {
      return notLoggedInResponse();
    }

    try {
      Uri uri = Uri.parse(serverUrl)
              .buildUpon()
              .appendPath("conversations")
              .appendPath(conversationId)
              .build();

      String urlStr = uri.toString();
      
      String post = null;
      try {
        JSONObject o = new JSONObject();
        o.put("avatar_url", url);
        post = o.toString();
      } catch (JSONException e) {
        return new ResponseData(-13, e); 
      }
      
      conn = createJSONPutConnection(urlStr);
      setSessionToken(conn, data);
      out = conn.getOutputStream();
      out.write(post.getBytes("UTF-8"));
      out.close();
      
      conn.connect();
      
      int responseCode = conn.getResponseCode();
      switch(responseCode) {
      case HttpURLConnection.HTTP_OK:
        in = conn.getInputStream();
        String str = readInputStream(in);
        return handleUpdateConversationAvatarOK(str);
      default:
        return handleErrorResponse("updateAvatar", responseCode, conn);
      }
    } catch (Exception e) {
      return handleException(e);
    }
    finally {
      close();
    }
  }
  
  // Server response handlers
  
  private ResponseData handleGetConversationOk(String data, String conversationId) throws JSONException {
    JSONObject o = new JSONObject(data);
    Conversation c = parseConversation(o);

    ResponseData resp = new ResponseData(200);
    resp.put("conversation", c);

    return resp;
  }
  
  /**
   * The response body is not read here. A 200 alone is reported as success.
   */
  private ResponseData handleDeleteConversationOk(String data) {
    ResponseData resp = new ResponseData(200);
    return resp;
  }
  
  /**
   * The response body is not read here. A 200 alone is reported as success.
   */
  private ResponseData handleLeaveConversationOk(String data) {
    ResponseData resp = new ResponseData(200);
    return resp;
  }
  
  private ResponseData handleGetConversationsOk(String data) throws JSONException {
    List<Conversation> conversations = new ArrayList<Conversation>();
    // The body must be a top-level JSON array, and an empty array gives an empty list. A
    // non-object element makes getJSONObject throw, which fails the whole call.
    JSONArray array = new JSONArray(data);
    int count = array.length();
    for(int index = 0; index < count; index++) {
      Conversation conversation = parseConversation(array.getJSONObject(index));
      conversations.add(conversation);
    }

    ResponseData resp = new ResponseData(200);
    resp.put("conversations", conversations);

    return resp;
  }
  
  private ResponseData handleUpdateConversationTopicOK(String data) throws JSONException {
    ResponseData resp = new ResponseData(200);

    JSONObject o = new JSONObject(data);
    Conversation conversation = parseConversation(o);
    resp.put("conversation", conversation);

    return resp;
  }
  
  private ResponseData handleUpdateConversationAvatarOK(String data) throws JSONException {
    ResponseData resp = new ResponseData(200);

    JSONObject o = new JSONObject(data);
    Conversation conversation = parseConversation(o);
    resp.put("conversation", conversation);

    return resp;
  }
  
  private ResponseData handleCreateConversationOk(String data) throws JSONException {
    ResponseData resp = new ResponseData(200);

    JSONObject o = new JSONObject(data);
    Conversation conversation = parseConversation(o);
    resp.put("conversation", conversation);

    return resp;
  }
  
  private ResponseData handleAddContactsToConversationOk(String data) throws JSONException {
    ResponseData resp = new ResponseData(200);
    
    JSONObject o = new JSONObject(data);
    Conversation conversation = parseConversation(o);
    resp.put("conversation", conversation);

    return resp;
  }
  
  private ResponseData handleGetMembersOk(String data) throws JSONException {
    ResponseData resp = new ResponseData(200);
    
    JSONArray buf = new JSONArray(data);
    // The meaning of the flag passed to parseContacts is defined there and is not interpreted
    // here.
    List<Contact> contacts = contactHandler.parseContacts(buf, true);
    resp.put("contacts", contacts);

    return resp;
  }

  /**
   * "id", "created_at", "modified_at" and "unread_count" are required. A missing one throws
   * JSONException, which the calling request method turns into an error response.
   */
  private Conversation parseConversation(JSONObject obj) throws JSONException {
    String conversationId = getStringNotNull("id", obj);
    ChatMessage lastMessage = null;
    // isNull is true both when the key is absent and when it is JSON null, and in both cases there
    // is no last message.
    if(obj.isNull("latest_message") == false) {
      lastMessage = messageHandler.parseChatMessage(obj.getJSONObject("latest_message"));
    }
    // Only the exact string "group" marks a group conversation. An absent or different type gives
    // a non-group conversation.
    String type = getString("type", obj);
    
    Conversation c = new Conversation(conversationId, 
            getString("topic", obj, true), 
            getString("owner_id", obj),
            obj.getLong("created_at"), 
            obj.getLong("modified_at"),
            obj.optLong("lastreadon"), 
            getString("avatar_url", obj), 
            lastMessage,
            false,
            obj.getInt("unread_count"),
            (type != null && type.equals("group")),
            0);
    
    // "members" is optional. Each entry is read as a string id and becomes a Contact holding only
    // that id.
    JSONArray members = obj.optJSONArray("members");
    if(members != null) {
      int numMembers = members.length();
      for(int i = 0 ; i < numMembers; ++i ) {
        String id = members.getString(i);
        c.addContact(new Contact(id));
      }
    }
    return c;
  }
}
