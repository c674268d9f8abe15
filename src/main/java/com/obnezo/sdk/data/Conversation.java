/*
 * Models one conversation: its metadata, its participant list and its last message. getTitle,
 * getInitials and getAvatarUrl fall back from the conversation's own topic or avatar to its
 * contacts, skipping the contact whose userId equals the id passed in. Title and initials are
 * worked out on the first call and then cached. Equality and hashing use only id, so id must be
 * non-null before the object is compared or put in a hash-based collection.
 */
package com.obnezo.sdk.data;

import android.text.TextUtils;

import com.obnezo.sdk.util.ValueUtils;

import java.util.ArrayList;
import java.util.List;

public final class Conversation {

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String id;
    public String topic;
    public boolean isGroup;
    public String avatarUrl;
    public long createdOn;
    public long modifiedOn;
    public long lastReadOn;
    public long refreshedOn;
    public String ownerId;
    public List<Contact> contacts = new ArrayList<Contact>();
    public boolean oldestCached;
    public int nrUnreadMessages;
    public ChatMessage lastMessage;
    /**
     * Null means not yet computed. Once set, this field and cachedTitle are never reset in this
     * class, so later changes to topic or contacts, or a different excludedContactId, leave what
     * getInitials and getTitle return unchanged.
     */
    private String cachedInitials;
    private String cachedTitle;

    //constructor //////////////////////////////////////////////////////////////////////////////////
    public Conversation(String id, String topic, String ownerId, long createdOn, long modifiedOn, long lastReadOn, String avatarUrl, ChatMessage lastMessage, boolean oldestCached, int nrUnreadMessages, boolean isGroup, long refreshedOn) {
        this.id = id;
        this.topic = topic;
        this.ownerId = ownerId;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.lastReadOn = lastReadOn;
        this.avatarUrl = avatarUrl;
        this.lastMessage = lastMessage;
        this.oldestCached = oldestCached;
        this.nrUnreadMessages = nrUnreadMessages;
        this.isGroup = isGroup;
        this.refreshedOn = refreshedOn;
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    public boolean isOwner(String contactId) {
        // A null id on either side gives false.
        if (contactId == null) {
            return false;
        }
        return contactId.equals(ownerId);
    }

    public void addContact(Contact c) {
        contacts.add(c);
    }

    public void addContacts(List<Contact> contacts) {
        this.contacts.addAll(contacts);
    }

    /**
     * Copies the given elements into the existing list instead of keeping the caller's list, so
     * later edits to that list do not reach this conversation.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
    }

    /**
     * Contacts with no userId are skipped, and a null argument matches nothing, so the result is
     * null.
     */
    public Contact getContact(String userId) {
        for (Contact c : contacts) {
            if (c.userId == null) {
                continue;
            }
            if (c.userId.equals(userId)) {
                return c;
            }
        }
        return null;
    }

    public boolean containsContact(String contactId) {
        for (Contact contact : contacts) {
            if (contact.userId != null && contact.userId.equals(contactId)) {
                return true;
            }
        }
        return false;
    }

    public String getTitle(String excludedContactId) {
        if (cachedTitle == null) {
            // With an empty or null topic, the title is built from the contacts. For example, a
            // group with short names Ann and Bob plus the excluded contact gives "Ann, Bob", while
            // a one-to-one chat uses full display names. If every contact is excluded, the title
            // is an empty string.
            if (TextUtils.isEmpty(topic)) {
                StringBuilder titleBuf = new StringBuilder();
                for (Contact c : contacts) {
                    if (c.userId != null && c.userId.equals(excludedContactId)) {
                        continue;
                    }
                    if (titleBuf.length() != 0) {
                        titleBuf.append(", ");
                    }
                    String display = isGroup ? c.getShortName() : c.getDisplayName();
                    titleBuf.append(display);
                }
                cachedTitle = titleBuf.toString();
            } else {
                cachedTitle = topic;
            }
            cachedTitle = cachedTitle == null ? "" : cachedTitle;
        }
        return cachedTitle;
    }

    public String getInitials(String excludedContactId) {
        if (cachedInitials == null) {
            if (TextUtils.isEmpty(topic)) {
                for (Contact c : contacts) {
                    if (c.userId != null && c.userId.equals(excludedContactId)) {
                        continue;
                    }
                    // Only the first contact that is not excluded supplies the initials. If there
                    // is no such contact, the value stays null and becomes an empty string below.
                    cachedInitials = c.getInitials();
                    break;
                }
            } else {
                cachedInitials = ValueUtils.getInitials(topic);
            }
            cachedInitials = cachedInitials == null ? "" : cachedInitials;
        }
        return cachedInitials;
    }

    public String getAvatarUrl(String excludedContactId) {
        // Group conversations always return their own avatarUrl, even when it is null or empty.
        if (isGroup) {
            return avatarUrl;
        }
        if (TextUtils.isEmpty(avatarUrl)) {
            // A one-to-one chat with no avatar of its own uses the first non-excluded contact
            // whose avatarUrl is non-null; an empty string there still counts as a match. If no
            // contact qualifies, the method returns null.
            for (Contact c : contacts) {
                if (c.userId != null && c.userId.equals(excludedContactId)) {
                    continue;
                }
                String url = c.avatarUrl;
                if (url != null) {
                    return url;
                }
            }
        } else {
            return avatarUrl;
        }
        return null;
    }

    public String getContactDisplayName(String contactId) {
        Contact userInfo = getContact(contactId);
        return userInfo != null ? userInfo.getDisplayName() : null;
    }

    public boolean containsLastMessage(ChatMessage chatMessage) {
        return lastMessage != null && lastMessage.equals(chatMessage);
    }

    public boolean containsLastMessage(String msgId) {
        return lastMessage != null && lastMessage.id.equals(msgId);
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean equals(Object o) {
        // Null and objects that are not a Conversation fall back to Object identity, which yields
        // false. Otherwise only the ids are compared.
        if (o == null || !(o instanceof Conversation)) {
            return super.equals(o);
        }
        Conversation c = (Conversation) o;
        return c.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("Conversation[");
        buf.append("id=").append(id);
        buf.append(", topic=").append(topic);
        buf.append(", group=").append(isGroup);
        buf.append(", avatarUrl=").append(avatarUrl);
        buf.append(", createdOn=").append(ValueUtils.getUTCTimeString(createdOn));
        buf.append(", modifiedOn=").append(ValueUtils.getUTCTimeString(modifiedOn));
        buf.append(", lastReadOn=").append(ValueUtils.getUTCTimeString(lastReadOn));
        buf.append(", ownerId=").append(ownerId);
        buf.append(", oldestCached=").append(oldestCached);
        buf.append(", nrUnreadMessages=").append(nrUnreadMessages);
        buf.append("]");
        return buf.toString();
    }

}
