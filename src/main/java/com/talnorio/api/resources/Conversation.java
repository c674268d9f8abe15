package com.talnorio.api.resources;

import android.content.ContentValues;
import android.database.Cursor;

import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resource object Conversation
 */
public class Conversation extends ResourseObject implements Serializable, IConversation {

  private static final long serialVersionUID = -4785694371959593001L;
  private static final String TAG = "TalnoRio.Conversation";

  public static final String CACHE_KEY = Conversation.class.toString();
  public static final int CONVERSATION_STATUS_ACTIVE = 4;
  public static final int CONVERSATION_STATUS_COMPOSING = 5;
  public static final int CONVERSATION_STATUS_GONE = 6;
  public static final int CONVERSATION_STATUS_INACTIVE = 7;
  public static final int CONVERSATION_STATUS_PAUSED = 8;

  private boolean mIsGroupConversation;
  private boolean mIsInActive;
  private String iTopic;
  /**
   * -1 marks "not yet known" only until JSON is copied in. The opt* calls below store 0 for absent
   * fields, not -1.
   */
  private long iModifiedOn = -1;
  private String iOwenerId;
  private String iIconColor;
  private String mSettings;
  private IMessage iLastMessage;
  private int iNewMessages = -1;
  private int iNewAttachments = -1;
  private int iMemberCount = -1;
  /**
   * The lists start empty, so the getters return non-null until a setter passes null.
   */
  private List<IBriefPerson> iMembers = new ArrayList<IBriefPerson>();
  private List<IAttachment> iLastAttachments = new ArrayList<IAttachment>();
  private List<String> iDeletedMessagesIds = new ArrayList<String>();
  private String iSortIndex;

  /**
   * @return the Topic
   */
  @Override
  public String getTopic() {
    return this.iTopic;
  }

  /**
   * @param aTopic the Topic to set
   */
  @Override
  public void setTopic(String aTopic) {
    this.iTopic = aTopic;
  }

  /**
   * @return the members
   */
  @Override
  public List<IBriefPerson> getMembers() {
    return this.iMembers;
  }

  /**
   * @param aMembers the members to set
   */
  @Override
  public void setMembers(List<IBriefPerson> aMembers) {
    this.iMembers = null;
    this.iMembers = aMembers;
    // Keeps the member count in step with the list. A null list gives -1, e.g. three members gives
    // 3.
    this.iMemberCount = aMembers != null ? aMembers.size() : -1;
  }

  /**
   * @return the NewMessageCount
   */
  @Override
  public int getNewMessageCount() {
    return this.iNewMessages;
  }

  /**
   * @param aCount the NewMessageCount to set
   */
  @Override
  public void setNewMessageCount(int aCount) {
    this.iNewMessages = aCount;
  }

  /**
   * @return the last Message in this Conversation
   */
  @Override
  public IMessage getLastMessage() {
    return this.iLastMessage;
  }

  /**
   * @param aLastMessage the last Message in this Conversation
   */
  @Override
  public void setLastMessage(IMessage aLastMessage) {
    this.iLastMessage = aLastMessage;
  }

  /**
   * @return the Modified On timestamp
   */
  @Override
  public long getModifiedOn() {
    return this.iModifiedOn;
  }

  /**
   * @param aModifiedOn the Modified On timestamp
   */
  @Override
  public void setModifiedOn(long aModifiedOn) {
    this.iModifiedOn = aModifiedOn;
  }

  /**
   * @return the Owner Id
   */
  @Override
  public String getOwenerId() {
    return this.iOwenerId;
  }

  /**
   * @param aOwenerId the Owner Id
   */
  @Override
  public void setOwenerId(String aOwenerId) {
    this.iOwenerId = aOwenerId;
  }

  /**
   * @return the Icon Color
   */
  @Override
  public String getIconColor() {
    return this.iIconColor;
  }

  /**
   * @param aIconColor the Icon Color
   */
  @Override
  public void setIconColor(String aIconColor) {
    this.iIconColor = aIconColor;
  }

  /**
   * @return the NewAttachments
   */
  @Override
  public int getNewAttachments() {
    return this.iNewAttachments;
  }

  /**
   * @param aNewAttachments the NewAttachments to set
   */
  @Override
  public void setNewAttachments(int aNewAttachments) {
    this.iNewAttachments = aNewAttachments;
  }

  /**
   * @return the MemberCount
   */
  @Override
  public int getMemberCount() {
    return this.iMemberCount;
  }

  /**
   * @param aMemberCount the MemberCount to set
   */
  @Override
  public void setMemberCount(int aMemberCount) {
    this.iMemberCount = aMemberCount;
  }

  /**
   * @return the last Attachments
   */
  @Override
  public List<IAttachment> getLastAttachments() {
    return this.iLastAttachments;
  }

  /**
   * @param aLastAttachments the last Attachments to set
   */
  @Override
  public void setLastAttachments(List<IAttachment> aLastAttachments) {
    this.iLastAttachments = aLastAttachments;
  }

  @Override
  public String getSortIndex() {
    return iSortIndex;
  }

  @Override
  public void setSortIndex(String aSortIndex) {
    iSortIndex = aSortIndex;
  }

  @Override
  protected void copyValuesFromJSONObject(JSONObject jsonObject) {
    try {
      super.copyValuesFromJSONObject(jsonObject);

      // Absent or non-numeric values become 0 here.
      iModifiedOn = jsonObject.optLong("modifiedon");
      iTopic = stringOrNull(jsonObject.opt("topic"));

      iOwenerId = stringOrNull(jsonObject.optString("owner_id"));
      iIconColor = stringOrNull(jsonObject.optString("icon_color"));

      iNewMessages = jsonObject.optInt("new_messages");
      iNewAttachments = jsonObject.optInt("new_attachments");
      // Taken from JSON as sent and never checked against the size of "members", unlike
      // setMembers.
      iMemberCount = jsonObject.optInt("member_count");

      // isNull is true for a missing key as well as for JSON null, so getJSONArray runs only when
      // a value exists. A non-array value throws.
      if (!jsonObject.isNull("members")) {
        JSONArray members = jsonObject.getJSONArray("members");
        iMembers = BriefPerson.listFromJSON(members);
      }

      if (!jsonObject.isNull("last_message")) {
        // A value that is not an object gives null here, which then meets the fallback below.
        JSONObject lastMessage = jsonObject.optJSONObject("last_message");
        iLastMessage = Message.fromJSON(lastMessage);
        if (iLastMessage == null) {
          // Fall back to an empty message when it could not be read.
          iLastMessage = new Message();
        }
      }

      if (!jsonObject.isNull("last_attachments")) {
        JSONArray lastAttachments = jsonObject.getJSONArray("last_attachments");
        iLastAttachments = Attachment.listFromJSON(lastAttachments);
      }

      // An empty array keeps the list already held. Each entry must be a JSON object, or the cast
      // throws and the whole conversation fails.
      if (!jsonObject.isNull("deleted_message_ids")) {
        JSONArray deletedMessages = jsonObject.getJSONArray("deleted_message_ids");
        if (deletedMessages.length() > 0) {
          iDeletedMessagesIds = new ArrayList<String>();
          for (int n = 0; n < deletedMessages.length(); n++) {
            JSONObject deletedMessage = (JSONObject) deletedMessages.get(n);
            // Stores the entry's full JSON text, not a single field: {"id":"5"} is kept as the
            // string {"id":"5"}.
            iDeletedMessagesIds.add(deletedMessage.toString());
          }
        }
      }

      iSortIndex = stringOrNull(jsonObject.optString("sort_index"));

      mSettings = stringOrNull(jsonObject.optString("settings"));

      String type = stringOrNull(jsonObject.optString("type"));
      // Only the exact, case-sensitive value "group" sets the flag; a missing type means not a
      // group.
      mIsGroupConversation = "group".equals(type);

      // Note: the 'inactive' property may come either as a number (1 or 0) or as a
      //       boolean (true or false), hence both forms are checked.
      int inactive = jsonObject.optInt("inactive", 0);
      boolean inActiveBoolean = jsonObject.optBoolean("inactive", false);
      mIsInActive = inactive != 0 || inActiveBoolean;
    } catch (Exception ex) {
      throw new DeserializationException("Unable to copy json values to GroupTextMessage", ex);
    }
  }

  /**
   * Create and populate new Conversation from json
   * 
   * @param json
   * @return
   */
  public static final IConversation fromJSON(String json) {
    // Reads only the first element of the array, as Comment.fromJSON does.
    try {
      JSONArray jray = new JSONArray(json);
      JSONObject jresp = jray.getJSONObject(0);
      return Conversation.fromJSON(jresp);
    } catch (Exception ex) {
      throw new DeserializationException("Unable to deserialize GroupTextMessage from JSON", ex);
    }
  }

  /**
   * Create and populate new Conversation from a JSONObject
   * 
   * @param jsonObject
   * @return
   */
  public static final IConversation fromJSON(JSONObject jsonObject) {
    if (jsonObject == null) {
      return null;
    } else {
      try {
        Conversation message = new Conversation();
        message.copyValuesFromJSONObject(jsonObject);
        return message;
      } catch (Exception ex) {
        throw new DeserializationException("Unable to deserialize GroupTextMessage from JSON", ex);
      }
    }
  }

  /**
   * Create list of Conversation from json
   * 
   * @param json
   * @return
   */
  public static final List<IConversation> conversationListFromJSON(String json) {
    try {
      List<IConversation> messages = new ArrayList<IConversation>();
      JSONArray jray = new JSONArray(json);

      for (int n = 0; n < jray.length(); n++) {
        JSONObject jgroup = jray.getJSONObject(n);
        messages.add(Conversation.fromJSON(jgroup));
      }

      return messages;
    } catch (Exception ex) {
      throw new DeserializationException("Unable to deserialize list of Conversation from JSON.", ex);
    }
  }

  /**
   * Changes only this object's unread count; nothing else is updated here.
   */
  public void markMessagesReadLocally() {
    iNewMessages = 0;
  }

  /**
   * Counts more than two members as a group, regardless of the "type" flag. Throws if the member
   * list was set to null.
   */
  @Deprecated
  public boolean isGroup() {
    return this.iMembers.size() > 2;
  }

  /**
   * A list of exactly one is taken to be the caller alone. Otherwise the caller is skipped and the
   * other display names are joined with ", ", e.g. "Ann" and "Bo" give "Ann, Bo"; null or empty
   * gives "".
   */
  public static String getMembersAsText(IPerson aMe, List<IBriefPerson> aMembers) {
    StringBuffer list = new StringBuffer();
    String s;

    if (aMembers != null && aMembers.size() == 1) {
      // Only me
      s = "Only me";
    } else {
      // Not only me

      if (aMembers != null) {
        for (IBriefPerson p : aMembers) {
          if (aMe != null && aMe.getId() != null && aMe.getId().equals(p.getId())) {
            continue;
          }
          if (list.length() > 0) {
            list.append(", ");
          }
          list.append(p.getDisplayName());
        }
      }
      s = list.toString();
    }
    return s;
  }

  public String getMembersAsText(IPerson aMe) {
    return getMembersAsText(aMe, iMembers);
  }

  @Override
  public String toString() {
    // Literal "null" keeps the text usable when the last message, its sender or the member list is
    // missing.
    String sender = "null";
    String members = "null";
    if (iLastMessage != null && iLastMessage.getSender() != null) {
      sender = iLastMessage.getSender().toString();
    }
    if (getMembers() != null) {
      members = getMembers().toString();
    }
    return "Conversation { id: " + this.getId() + ", topic: " + stringOrLiteralNull(this.getTopic()) + ", body: " + stringOrLiteralNull(iLastMessage == null ? null : iLastMessage.getBody()) + ", sender = " + sender + ", members = " + members + " }";
  }

  /**
   * Requires a non-null last message, since every row reads from it. "sender" and "isinactive" are
   * written here but fromCursor never reads them back.
   */
  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    cv.put("_id", this.getId());
    cv.put("createdon", Long.valueOf(iLastMessage.getCreatedAtTimestamp())); // yes we use createdOn not modifiedOn timestamp
    cv.put("sender", iLastMessage.getSender() == null ? null : iLastMessage.getSender().getId());
    cv.put("body", iLastMessage.getBody());
    cv.put("topic", this.getTopic());
    cv.put("newmessagecount", Integer.valueOf(this.getNewMessageCount()));
    cv.put("lastmessageid", iLastMessage.getId());
    cv.put("settings", mSettings);
    cv.put("isgroupconversation", Integer.valueOf(mIsGroupConversation ? 1 : 0));
    cv.put("isinactive", Integer.valueOf(!mIsInActive ? 0 : 1));

    return cv;
  }

  /**
   * Get as List<Conversation> from Cursor
   */
  public static List<Conversation> listFromCursor(Cursor aCursor) {
    // The loop positions the cursor before each fromCursor call, so fromCursor never moves it and
    // never returns null here.
    List<Conversation> retval = new ArrayList<Conversation>(aCursor.getCount());
    if (aCursor.moveToFirst()) {
      do {
        Conversation conv = Conversation.fromCursor(aCursor);
        retval.add(conv);
      } while (aCursor.moveToNext());
    }
    return retval;
  }

  /**
   * Get as Conversation from the current Cursor row
   * (moves to the first row if the Cursor is not yet positioned)
   */
  public static Conversation fromCursor(Cursor aCursor) {
    Conversation conv = null;

    // A cursor still before its first row is moved to the first row. Otherwise the current row is
    // read unless the cursor is past the end. An empty cursor gives null.
    if (aCursor.isBeforeFirst() ? aCursor.moveToFirst() : !aCursor.isAfterLast()) {
      conv = new Conversation();
      // Columns are read by position, not by name, so the query must return them in exactly the
      // order listed below.
      int idx = 0;
      Message lastMessage = new Message();

      // Cursor:
      // [id]
      // [createdon]
      // [body]
      // [topic]
      // [newmessagecount]
      // [lastmessageid]
      // [settings]
      // [isgroupconversation]

      conv.setId(aCursor.getString(idx++));
      lastMessage.setCreatedOn(aCursor.getLong(idx++));
      lastMessage.setBody(aCursor.getString(idx++));
      conv.setTopic(aCursor.getString(idx++));
      conv.setNewMessageCount(aCursor.getInt(idx++));
      lastMessage.setId(aCursor.getString(idx++));
      // The rebuilt last message has no sender, and the member list stays empty.
      conv.setLastMessage(lastMessage);
      conv.setSettings(aCursor.getString(idx++));
      // The inactive flag is not read from the cursor and stays false.
      conv.setAsGroupConversation(aCursor.getInt(idx++) != 0);
    }

    return conv;
  }
  
  @Override
  public String getSettings() {
    return mSettings;
  }

  @Override
  public void setSettings(String settings) {
    mSettings = settings;
  }

  @Override
  public void setAsGroupConversation(boolean isGroupConversation) {
    mIsGroupConversation = isGroupConversation;
  }

  @Override
  public boolean isGroupConversation() {
    return mIsGroupConversation;
  }

  @Override
  public void setInActive(boolean isInActive) {
    mIsInActive = isInActive;
  }

  @Override
  public boolean isInActive() {
    return mIsInActive;
  }
}
