/*
 * Converts chat cache records (conversations, people, external ids, messages, attachments and
 * places) between resource objects and SQLite rows. The toContentValues methods build column-keyed
 * ContentValues for writes, and the fromCursor methods rebuild an object from the cursor's current
 * row. Most readers take columns by position, so they depend on the order of the query's
 * projection; optional columns are looked up by name and given defaults when absent. The
 * conversation, message and person readers call back into Model for related data, and each
 * sub-cursor they receive from it is closed before they return. The list readers step the caller's
 * cursor from its first row to past its last and do not close it.
 */
package com.talnorio.cache.db.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talnorio.api.resources.Attachment;
import com.talnorio.api.resources.BriefConversation;
import com.talnorio.api.resources.BriefPerson;
import com.talnorio.api.resources.Conversation;
import com.talnorio.api.resources.ExternalId;
import com.talnorio.api.resources.Message;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.Place;
import com.talnorio.api.resources.interfaces.IAttachment;
import com.talnorio.api.resources.interfaces.IBriefConversation;
import com.talnorio.api.resources.interfaces.IBriefPerson;
import com.talnorio.api.resources.interfaces.IConversation;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IMessage;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPlace;
import com.talnorio.cache.Model;

import java.util.ArrayList;
import java.util.List;

public class CursorResourceConversation {
	private static final String TAG = "TalnoRio.CursorResourceConversation";
	
	/**
	 * Writes a conversation row keyed by its id. The last message is stored only as its id, or
	 * null when there is none. Booleans become 1/0 integers so they read back through getInt in
	 * conversationFromCursor.
	 */
	public static ContentValues toContentValues(IConversation aConversation) {
		ContentValues cv = new ContentValues();
		cv.put("_id", aConversation.getId());
		cv.put("createdon", aConversation.getCreatedAtTimestamp());
		cv.put("modifiedon", aConversation.getModifiedOn());
		cv.put("topic", aConversation.getTopic());
		cv.put("owner", aConversation.getOwenerId());
		cv.put("lastmessageid", aConversation.getLastMessage() == null ? null : aConversation.getLastMessage().getId());
		cv.put("newmessagecount", aConversation.getNewMessageCount());
		cv.put("newattachmentcount", aConversation.getNewMessageCount());
		cv.put("settings", aConversation.getSettings());
		cv.put("isgroupconversation", aConversation.isGroupConversation() ? 1: 0);
		cv.put("isinactive", aConversation.isInActive() ? 1: 0);
		return cv;
	}

	/**
	 * Reads ten columns by position: id, createdon, modifiedon, topic, owner, last message id, new
	 * message count, settings, group flag and inactive flag. The projection must list them in that
	 * order. The last message is resolved through the model's message store rather than kept as an
	 * id.
	 */
	public static IConversation conversationFromCursor(Cursor aCursor, Model aModel) {
		int fieldNumber = 0;
		IConversation conv = new Conversation();
		conv.setId(aCursor.getString(fieldNumber++));
		conv.setCreatedOn(aCursor.getLong(fieldNumber++));
		conv.setModifiedOn(aCursor.getLong(fieldNumber++));
		conv.setTopic(aCursor.getString(fieldNumber++));
		conv.setOwenerId(aCursor.getString(fieldNumber++));
		IMessage lastMessage = aModel.getMessages().getMessageById(aCursor.getString(fieldNumber++));
		conv.setLastMessage(lastMessage);
		conv.setNewMessageCount(aCursor.getInt(fieldNumber++));
		conv.setSettings(aCursor.getString(fieldNumber++));
		// Any nonzero integer counts as true, which matches the 1/0 written by toContentValues.
		conv.setAsGroupConversation(aCursor.getInt(fieldNumber++) != 0 ? true: false);
		conv.setInActive(aCursor.getInt(fieldNumber++) != 0 ? true: false);
		return conv;
	}
	
	/**
	 * Returns an empty list, never null, when the cursor has no rows.
	 */
	public static List<IConversation> conversationListFromCursor(Cursor aCursor, Model aModel) {
		List<IConversation> retval = new ArrayList<IConversation>();
		if (aCursor.moveToFirst()) {
			do {
				IConversation conv = conversationFromCursor(aCursor, aModel);
				retval.add(conv);
			} while (aCursor.moveToNext());
		}
		return retval;
	}
	
	/**
	 * Returns null rather than an empty ContentValues for a null external id, so callers must
	 * check before inserting.
	 */
	public static ContentValues toContentValues(IExternalId externalId) {
		ContentValues values = null;
		if (externalId != null) {
			values = new ContentValues();
			values.put("contactid", externalId.getContactId());
			values.put("website", externalId.getWebSite());
			values.put("email", externalId.getEmail());
			values.put("name", externalId.getName());
			values.put("service", externalId.getService());
			values.put("userid", externalId.getUserId());
			values.put("gender", externalId.getGender());
			values.put("avatarurl", externalId.getAvatarUrl());
			values.put("profileurl", externalId.getProfileUrl());
		}
		return values;
	}

	/**
	 * Returns null, not an empty list, when the cursor is null or has no rows. A row is skipped
	 * when its columns cannot all be found, so a projection missing any column gives a non-null
	 * but empty list.
	 */
	public static List<IExternalId> externalIdsListFromCursor(Cursor aCursor) {
		List<IExternalId> retval = null;
		if (aCursor != null && aCursor.moveToFirst()) {
			retval = new ArrayList<IExternalId>();
			do {
				IExternalId externalId = externalIdFromCursor(aCursor);
				if (externalId != null) {
					retval.add(externalId);
				}
			} while (aCursor.moveToNext());
		}
		return retval;
	}
	
	/**
	 * Columns are found by name, so projection order does not matter here. If any of the eight
	 * named columns is absent, getColumnIndexOrThrow throws IllegalArgumentException and the
	 * method returns null.
	 */
	public static IExternalId externalIdFromCursor(Cursor aCursor) {
		IExternalId externalId = null;
		if (aCursor != null) {
			externalId = new ExternalId();
			try {
				externalId.setWebSite(aCursor.getString(aCursor.getColumnIndexOrThrow("website")));
				externalId.setEmail(aCursor.getString(aCursor.getColumnIndexOrThrow("email")));
				externalId.setName(aCursor.getString(aCursor.getColumnIndexOrThrow("name")));
				externalId.setService(aCursor.getString(aCursor.getColumnIndexOrThrow("service")));
				externalId.setUserId(aCursor.getString(aCursor.getColumnIndexOrThrow("userid")));
				externalId.setGender(aCursor.getString(aCursor.getColumnIndexOrThrow("gender")));
				externalId.setAvatarUrl(aCursor.getString(aCursor.getColumnIndexOrThrow("avatarurl")));
				externalId.setProfileUrl(aCursor.getString(aCursor.getColumnIndexOrThrow("profileurl")));
			}
			catch (IllegalArgumentException e) {
				// a missing column means no usable external id
				externalId = null;
			}
		}
		return externalId;
	}

	/**
	 * Boolean flags are put as Boolean values rather than 1/0 ints. is_me is written as 0 for
	 * every person stored through this method.
	 */
	public static ContentValues toContentValues(IPerson aPerson) {
		ContentValues cv = new ContentValues();
		cv.put("_id", aPerson.getId());
		cv.put("name", aPerson.getName());
		cv.put("display_name", aPerson.getDisplayName());
		cv.put("avatar_url", aPerson.getAvatarUrl());		
		cv.put("mood_icon_type", aPerson.getMoodIconType());
		cv.put("user_name", aPerson.getUserName());
		cv.put("description", aPerson.getDescription());
		cv.put("email", aPerson.getEmail());
		cv.put("last_activeon", aPerson.getLastActiveOn());		
		cv.put("age", aPerson.getAge());
		cv.put("dob", aPerson.getDob());
		cv.put("gender", aPerson.getGender());
		cv.put("phone", aPerson.getPhone());
		cv.put("country", aPerson.getCountry());
		cv.put("website", aPerson.getWebsite());
		cv.put("relationship", aPerson.getReletionship());
		cv.put("inverse_relationship", aPerson.getInverseRelatonship());
		cv.put("isblocked", aPerson.isIsBlocked());
		cv.put("isfavorite", aPerson.isIsFavorite());
		cv.put("friends_count", aPerson.getFriendCount());
		cv.put("fans_count", aPerson.getFansCount());
		cv.put("is_imported", aPerson.isIsImported());
        cv.put("is_me", 0);
		cv.put("number_type", aPerson.getPhoneType());
		cv.put("contact_type", aPerson.getContactType());
		cv.put("free_messaging", aPerson.isFreeMessaging());
        cv.put("notification_channels", aPerson.getNotificationChannels());
        cv.put("presence", aPerson.getPresence());
		return cv;	
	}
	
	
	/**
	 * The first eighteen columns are read by position. A cursor with fewer than 18 columns yields
	 * an empty Person with no fields set and no external-id query. Later optional columns are
	 * found by name and take defaults when missing: phone type 7, contact type 0, free messaging
	 * false, notification channels null and presence 0.
	 */
	public static IPerson personFromCursor(Cursor aCursor, Model aModel){
		IPerson person = new Person();
		if (aCursor.getColumnCount() >= 18) {
			int fieldNumber = 0;
			person.setId(aCursor.getString(fieldNumber++));
			person.setName(aCursor.getString(fieldNumber++));
			person.setDisplayName(aCursor.getString(fieldNumber++));
			person.setAvatarUrl(aCursor.getString(fieldNumber++));
			person.setUserName(aCursor.getString(fieldNumber++));
			person.setDescription(aCursor.getString(fieldNumber++));
			person.setEmail(aCursor.getString(fieldNumber++));
			person.setLastActiveOn(aCursor.getLong(fieldNumber++));
			person.setAge(aCursor.getString(fieldNumber++));
			person.setDob(aCursor.getString(fieldNumber++));
			person.setGender(aCursor.getString(fieldNumber++));
			person.setPhone(aCursor.getString(fieldNumber++));
			person.setCountry(aCursor.getString(fieldNumber++));
			person.setWebsite(aCursor.getString(fieldNumber++));
			person.setReletionship(aCursor.getString(fieldNumber++));
			person.setIsBlocked(aCursor.getInt(fieldNumber++) == 0 ? false: true);
			person.setIsFavorite(aCursor.getInt(fieldNumber++) == 0 ? false: true);
			person.setIsImported(aCursor.getInt(fieldNumber++) == 0 ? false: true);
			int phoneType = 7;
			int columnIndex = aCursor.getColumnIndex("number_type");
			if (columnIndex != -1) {
                phoneType = aCursor.getInt(columnIndex);
			}
			person.setPhoneType(phoneType);
			// The external ids come from a separate contacts query keyed by the id set above, so
			// setId must run first. When that query returns no rows, the person's external id list
			// is left unset rather than set to an empty list.
			Cursor externalIdCursor = aModel.getContacts().getExternalIds(person.getId());
			List<IExternalId> externalIds = externalIdsListFromCursor(externalIdCursor);
			if (externalIds != null) {
				person.setExternalIds(externalIds);
			}
			// The sub-cursor is closed here whether or not it had rows.
			if (externalIdCursor != null) {
				externalIdCursor.close();
			}
			columnIndex = aCursor.getColumnIndex("contact_type");
			int contactType = 0;;
			if (columnIndex != -1) {
				contactType = aCursor.getInt(columnIndex);
			}
			person.setContactType(contactType);
			columnIndex = aCursor.getColumnIndex("free_messaging");
			boolean freeMessagingUser = false;;
			if (columnIndex != -1) {
				freeMessagingUser = aCursor.getInt(columnIndex) != 0 ? true: false;
			}
			person.setFreeMessaging(freeMessagingUser);
            columnIndex = aCursor.getColumnIndex("notification_channels");
            String notificationChannels = null;
			if (columnIndex != -1) {
                notificationChannels = aCursor.getString(columnIndex);
            }
            person.setNotificationChannels(notificationChannels);
            columnIndex = aCursor.getColumnIndex("presence");
            int presence = 0;
            if (columnIndex != -1) {
            	presence =  aCursor.getInt(columnIndex);
            }
            person.setPresence(presence);
		}
		return person;
	} 
	
	/**
	 * Unlike conversationListFromCursor, this returns null rather than an empty list when the
	 * cursor has no rows.
	 */
	public static List<IPerson> personListFromCursor(Cursor aCursor, Model aModel) {
		List<IPerson> retval = null;
		if (aCursor.moveToFirst()) {
			retval = new ArrayList<IPerson>();
			do {
				IPerson person = personFromCursor(aCursor, aModel);
				retval.add(person);
			} while (aCursor.moveToNext());
		}
		return retval;
	}
	
	/**
	 * Reads id, display name, avatar url and user name from positions 0 to 3. Free messaging is
	 * set only when that column exists; otherwise BriefPerson's default is kept.
	 */
	public static IBriefPerson briefPersonFromCursor(Cursor aCursor) {
		IBriefPerson person = new BriefPerson();
		int fieldNumber = 0;
		int columnIndex;
		person.setId(aCursor.getString(fieldNumber++));
		person.setDisplayName(aCursor.getString(fieldNumber++));
		person.setAvatarUrl(aCursor.getString(fieldNumber++));
		person.setUserName(aCursor.getString(fieldNumber++));
		columnIndex = aCursor.getColumnIndex("free_messaging");
		if (columnIndex != -1) {
			person.setFreeMessaging(aCursor.getInt(columnIndex) != 0 ? true: false);
		}
		return person;
	}
	
	public static ContentValues toContentValues(IBriefPerson aPerson) {
		ContentValues cv = new ContentValues();
		cv.put("_id", aPerson.getId());
		cv.put("display_name", aPerson.getDisplayName());
		cv.put("avatar_url", aPerson.getAvatarUrl());		
		cv.put("user_name", aPerson.getUserName());
		// Stored as 1/0 so that the nonzero check in briefPersonFromCursor reads it back.
		cv.put("free_messaging", aPerson.isFreeMessaging() ? 1 : 0);
		return cv;
	}
	
	/**
	 * Carries only id, creation time and topic. An update written from these values leaves the
	 * row's other conversation columns as they were.
	 */
	public static ContentValues toContentValue(IBriefConversation aConversation) { 
		ContentValues cv = new ContentValues();
		cv.put("_id", aConversation.getId());
		cv.put("createdon", aConversation.getCreatedAtTimestamp());
		cv.put("topic", aConversation.getTopic());
		return cv;
	}
	
	/**
	 * Row columns by position: id, createdon, body, attachmentid, sender id, is_system_message,
	 * placeid and conversationid. The attachment comes from a separate query keyed by message id, not from a
	 * column. Every sub-cursor opened here is closed before returning.
	 */
	public static IMessage messageFromCursor(Cursor aCursor, Model aModel) {
		IMessage msg = new Message();
		int fieldNumber = 0;
		msg.setId(aCursor.getString(fieldNumber++));
		msg.setCreatedOn(aCursor.getLong(fieldNumber++));
		msg.setBody(aCursor.getString(fieldNumber++));
		// The attachment query is keyed by message id, so the id must be set before this call.
		// attachmentFromCursor moves this sub-cursor to its first row again and reads only that
		// row.
		Cursor attachmentCursor = aModel.getMessages().getMessageAttachment(msg.getId());
		if (attachmentCursor != null && attachmentCursor.moveToFirst()) {
				IAttachment attachment = attachmentFromCursor(attachmentCursor);
				msg.setAttachment(attachment);
		}
		else {
			msg.setAttachment(null);
		}
		if (attachmentCursor != null) {
			attachmentCursor.close();
		}
		// The fourth column holds the attachment id (the attachment is read above by message id);
		// the fifth holds the sender id. If no sender row is found, the sender is left unset.
		fieldNumber++;
		String id = aCursor.getString(fieldNumber++);
		// The sender id from the fifth column keys a separate sender query. The first row of that
		// result becomes the sender as a brief person.
		Cursor senderCursor = aModel.getMessages().getMessageSender(id);
		if (senderCursor != null && senderCursor.moveToFirst()) {
			IBriefPerson person = briefPersonFromCursor(senderCursor);
			msg.setSender(person);
		}
		// The sixth column is read here while the sender sub-cursor is still open; closing it
		// afterwards does not affect the main cursor.
		msg.setIsSystemMessage(aCursor.getInt(fieldNumber++) != 0 ? true: false);
		if (senderCursor != null) {
			senderCursor.close();
		}
		// A null place id skips the place query. A place id with no matching row also leaves the
		// place null.
		String placeId = aCursor.getString(fieldNumber++);
		if (placeId != null) {
			Cursor placeCursor = aModel.getMessages().getMessagePlace(placeId);
			if (placeCursor != null && placeCursor.moveToFirst()) {
				IPlace place = placeFromCursor(placeCursor);
				msg.setPlace(place);
			}
			else {
				msg.setPlace(null);
			}
			if (placeCursor != null) {
				placeCursor.close();
			}
		}
		else {
			msg.setPlace(null);
		}
		// Only the conversation id is filled from the eighth column; the brief conversation's
		// other fields keep their defaults.
		IBriefConversation conv = new BriefConversation();
		conv.setId(aCursor.getString(fieldNumber++));
		msg.setConversation(conv);
		// is_mw_seen is optional and is looked up by name. When it is not found, the message keeps
		// its default seen flag.
		int columnIndex = aCursor.getColumnIndex("is_mw_seen");
		if (columnIndex > 0) {
			msg.setMagicWordSeen(aCursor.getInt(columnIndex) != 0 ? true: false);
		}
		return msg;
	}
	
	/**
	 * The list is presized to the row count, and an empty cursor gives an empty list. Each row can
	 * trigger up to three extra queries, for attachment, sender and place.
	 */
	public static List<IMessage> messageListFromCursor(Cursor aCursor, Model aModel) {
		List<IMessage> retval = new ArrayList<IMessage>(aCursor.getCount());
		if (aCursor.moveToFirst()) {
			do {
				IMessage msg = messageFromCursor(aCursor, aModel);
				retval.add(msg);
			} while (aCursor.moveToNext());
		}
		return retval;
	}
	
	/**
	 * Refreshes an existing message in place from a three-column projection: createdon, body and
	 * is_system_message at positions 0 to 2. Id, sender, attachment and place are left untouched,
	 * and the same instance is returned.
	 */
	public static IMessage updateMessageFromCursor(Cursor aCursor, IMessage msg) {
		int fieldNumber = 0;
		msg.setCreatedOn(aCursor.getLong(fieldNumber++));
		msg.setBody(aCursor.getString(fieldNumber++));
		msg.setIsSystemMessage(aCursor.getInt(fieldNumber++) != 0 ? true: false);
		return msg;
	}
	
	/**
	 * Reference columns are omitted, not set to null, when the related object is missing. In an
	 * update the stored value is then kept, and in an insert the column default applies.
	 */
	public static ContentValues toContentValues(IMessage aMessage) {
		ContentValues cv = new ContentValues();
		cv.put("_id", aMessage.getId());
		cv.put("createdon", aMessage.getCreatedAtTimestamp());
		cv.put("body", aMessage.getBody());
		if (aMessage.getAttachment() != null) {
			cv.put("attachmentid", aMessage.getAttachment().getId());
		}
		if (aMessage.getSender() != null) {
			cv.put("sender", aMessage.getSender().getId());
		}
		cv.put("is_system_message", aMessage.isIsSystemMessage() ? 1: 0);
		if (aMessage.getPlace() != null) {
			cv.put("placeid", aMessage.getPlace().getId());
		}
		if (aMessage.getConversation() != null) {
			cv.put("conversationid", aMessage.getConversation().getId());
		}
		cv.put("is_mw_seen", aMessage.isMagicWordSeen() ? 1: 0);
		return cv;
	}
	
	/**
	 * Moves the cursor to its first row itself and reads only that row, so a caller's position is
	 * not honoured. Returns null when the cursor is empty. Eight columns are read by position,
	 * ending with size as a long.
	 */
	public static IAttachment attachmentFromCursor(Cursor aCursor) {
		IAttachment attachment = null;
		if (aCursor.moveToFirst()) {
			attachment = new Attachment();
			int fieldNumber = 0;
			attachment.setId(aCursor.getString(fieldNumber++));
			attachment.setMessageId(aCursor.getString(fieldNumber++));
			attachment.setCreatedOn(aCursor.getLong(fieldNumber++));
			attachment.setCaption(aCursor.getString(fieldNumber++));
			attachment.setType(aCursor.getString(fieldNumber++));
			attachment.setUrl(aCursor.getString(fieldNumber++));
			attachment.setThumbnailUrl(aCursor.getString(fieldNumber++));
			attachment.setSize(aCursor.getLong(fieldNumber++));
		}
		return attachment;
	}
	
	public static ContentValues toContentValues(IAttachment aAttachment) {
		ContentValues cv = new ContentValues();
		cv.put("_id", aAttachment.getId());
		cv.put("messageid", aAttachment.getMessageId());
		cv.put("createdon", aAttachment.getCreatedAtTimestamp());
		cv.put("caption", aAttachment.getCaption());
		cv.put("type", aAttachment.getType());
		cv.put("url", aAttachment.getUrl());
		cv.put("thumbnail_url", aAttachment.getThumbnailUrl());
		cv.put("size", aAttachment.getSize());
		return cv;
	}
	
	/**
	 * Reads five columns by position: id, name, display location, latitude and longitude. The last
	 * two are doubles.
	 */
	public static IPlace placeFromCursor(Cursor aCursor) {
		IPlace place = new Place();
		int fieldNumber = 0;
		place.setId(aCursor.getString(fieldNumber++));
		place.setName(aCursor.getString(fieldNumber++));
		place.setDisplayLocation(aCursor.getString(fieldNumber++));
		place.setLatitude(aCursor.getDouble(fieldNumber++));
		place.setLongitude(aCursor.getDouble(fieldNumber++));
		return place;
	}
	
	public static ContentValues toContentValues(IPlace aPlace) {
		ContentValues cv = new ContentValues();
		cv.put("_id", aPlace.getId());
		cv.put("name", aPlace.getName());
		cv.put("display_location", aPlace.getDisplayLocation());
		cv.put("latitude", aPlace.getLatitude());
		cv.put("longtitude", aPlace.getLongitude());
		return cv;
	}

}
