/*
 * Builds a fixed set of six sample conversations, their chat messages and a contact list in
 * memory, keyed by the ids conv0 to conv5. Public lookups dispatch by id to private
 * per-conversation builders; each conversation builder calls its matching message builder and
 * attaches the full list from getContacts. A message id is its conversation id followed by a
 * running index, and getMWMatches relies on that scheme to recognise two messages of conv5.
 * Nothing is kept between calls: every call builds fresh objects, timestamped today at fixed clock
 * times.
 */
package com.obnezo.app.demo;

import android.util.Log;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MagicWord;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.ChatMessage.ChatMessageStatus;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class simulates a demo interlocutor for demo purposes.
 *
 */
public final class DemoHandler {
    /**
     * Log tag used by getMWMatches for its info messages.
     */
    public static final String TAG = "app_DemoHandler";

    /**
     * Enable this to use simulated messages, names and contacts.
     */
    public static final boolean DEMO = false;

    /**
     * Returns all six conversations in id order, conv0 first, each built fresh with its messages
     * and contacts.
     */
    public static final ArrayList<Conversation> getConversations(String userId) {
        ArrayList<Conversation> buf = new ArrayList<Conversation>();
        // Built once and handed to every conversation builder, so all six conversations share the
        // same list instance within one call.
        ArrayList<Contact> allContacts = getContacts(userId);

        Conversation conv = getConversation0(allContacts, "conv0", userId);
        buf.add(conv);

        buf.add(getConversation1(allContacts, "conv1", userId));

        buf.add(getConversation2(allContacts, "conv2", userId));

        buf.add(getConversation3(allContacts, "conv3", userId));

        buf.add(getConversation4(allContacts, "conv4", userId));

        buf.add(getConversation5(allContacts, "conv5", userId));

        return buf;
    }

    /**
     * Builds only the requested conversation, but still creates the whole contact list first. A
     * null convId throws NullPointerException on the first equals call, and an id outside conv0 to
     * conv5 falls through to null.
     */
    public static final Conversation getConversation(String convId, String userId) {
        ArrayList<Contact> allContacts = getContacts(userId);

        if (convId.equals("conv0")) {
            return getConversation0(allContacts, "conv0", userId);
        } else if (convId.equals("conv1")) {
            return getConversation1(allContacts, "conv1", userId);
        } else if (convId.equals("conv2")) {
            return getConversation2(allContacts, "conv2", userId);
        } else if (convId.equals("conv3")) {
            return getConversation3(allContacts, "conv3", userId);
        } else if (convId.equals("conv4")) {
            return getConversation4(allContacts, "conv4", userId);
        } else if (convId.equals("conv5")) {
            return getConversation5(allContacts, "conv5", userId);
        }

        return null;
    }

    /**
     * Returns matches only for two message ids and an empty list for any other. The ids follow the
     * conversation id plus index scheme, so conv52 is the third message of conv5 and conv51 its
     * second.
     */
    public static final List<MWMatch> getMWMatches(String msgId) {
        Log.i(TAG, "messageId: "+msgId);

        ArrayList<MWMatch> matches = new ArrayList<>();
        if (msgId.equals("conv52")) {
            Log.i(TAG, "adding mwmatch");
            // Positions 20 to 26 span the six characters of "dinner" in the text of message
            // conv52: characters 20 through 25 of "Do you want to have dinner together soon?".
            matches.add(new MWMatch(msgId, 20, 26, "dinner", new MagicWord(msgId, "http://test.com")));
        } else if (msgId.equals("conv51")) {
            Log.i(TAG, "adding mwmatch");
            // Likewise 40 to 44 covers "city", characters 40 through 43 of the conv51 text.
            matches.add(new MWMatch(msgId, 40, 44, "city", new MagicWord(msgId, "http://test.com")));
        }
        return matches;
    }

    /**
     * Same dispatch as getConversation: a null id throws, an unknown id yields null rather than an
     * empty list.
     */
    public static final ArrayList<ChatMessage> getChatMessages(String convId, String userId) {

        if (convId.equals("conv0")) {
            return getChatMessages0("conv0", userId);
        } else if (convId.equals("conv1")) {
            return getChatMessages1("conv1", userId);
        } else if (convId.equals("conv2")) {
            return getChatMessages2("conv2", userId);
        } else if (convId.equals("conv3")) {
            return getChatMessages3("conv3", userId);
        } else if (convId.equals("conv4")) {
            return getChatMessages4("conv4", userId);
        } else if (convId.equals("conv5")) {
            return getChatMessages5("conv5", userId);
        }

        return null;
    }

    private static final Conversation getConversation0(ArrayList<Contact> allContacts,
            String convId, String userId) {

        // Each conversation builder regenerates its messages, so these objects are distinct from
        // those a later getChatMessages call returns for the same id.
        ArrayList<ChatMessage> msg = getChatMessages0(convId, userId);

		// msg.get(0) is the first message built, which carries the latest clock time because each
		// builder adds messages in descending time order. The expression 2 - 1 evaluates to 1
		// here; the other conversations pass 0 in that position except conv3.
		Conversation conversation = new Conversation(convId, "Camping trip",
                userId, 0, 0, 0, "avatar", msg.get(0), true,
				2 - 1, true, 0);
		conversation.addContacts(allContacts);
        return conversation;
    }

    private static final ArrayList<ChatMessage> getChatMessages0(String convId, String userId) {
        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();
        Calendar cal = Calendar.getInstance();
        // Post-incremented when building each id, so the first message is convId + "0", the next
        // convId + "1", and so on.
        int id = 0;

        // Only hour and minute are set; date, seconds and milliseconds stay as when getInstance
        // ran, so a run before 14:47 yields timestamps later than the current time. Each
        // getTimeInMillis call captures the value before the next set overwrites it.
        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 47);
        // Messages sent by the current user use userId for both of the two sender-related
        // arguments; other messages use a contact id from getContacts in both.
        buf.add(new ChatMessage(convId + id++, convId, userId, userId, cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "Hey Daniel, how far are we on planning our camping trip?"));
        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 45);
        buf.add(new ChatMessage(convId + id++, convId, "contact6", "contact6", cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "I can free up my schedule next weekend."));
        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 44);
        buf.add(new ChatMessage(convId + id++, convId, "contact1", "contact1", cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "I am really looking forward to this guys. Let's try to plan a date asap."));
        return buf;
    }

    private static final Conversation getConversation1(ArrayList<Contact> allContacts,
            String convId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages1(convId, userId);

        // The char casts spell the title with the same accented letter that getContacts writes
        // literally in the contact1 names, avoiding non-ASCII characters in this literal.
        Conversation conversation = new Conversation(convId,
                "Zo" + (char)235 + " Dani" + (char)235 + "ls", "contact1", 0, 0, 0,
                "file:///android_asset/demo/Avatar-03.png", msg.get(0), true,
				0, false, 0);
        conversation.addContacts(allContacts);
        return conversation;
    }

    private static final ArrayList<ChatMessage> getChatMessages1(String convId, String userId) {
        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();
        Calendar cal = Calendar.getInstance();
        int id = 0;

        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 28);

        buf.add(new ChatMessage(convId + id++, convId, "contact1", "contact1", cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "My holiday was so amazing. Can't wait to go back next year!"));

        return buf;
    }

    private static final Conversation getConversation2(ArrayList<Contact> allContacts,
            String convId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages2(convId, userId);

        Conversation conversation = new Conversation(convId, "Jessica Goldman", "contact2", 0, 0, 0,
                "file:///android_asset/demo/Avatar-02.png", msg.get(0), true,
				0, false, 0);
        conversation.addContacts(allContacts);
        return conversation;
    }

    private static final ArrayList<ChatMessage> getChatMessages2(String convId, String userId) {
        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();
        Calendar cal = Calendar.getInstance();
        int id = 0;

        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 15);
        // The first argument is null, and the same asset URI is given twice before the
        // asset-relative path.
        MessageAttachment ma = MessageAttachment.newStickerAttachment(
                null, "image/png", "file:///android_asset/stickers/cats/cat_0005.png",
                "file:///android_asset/stickers/cats/cat_0005.png",
                "stickers/cats/cat_0005.png");
        // Uses the constructor overload that takes an attachment, passing null as its final
        // argument instead of text.
        buf.add(new ChatMessage(convId + id++, convId, userId, userId, cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, ma, null));

        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 12);
        buf.add(new ChatMessage(convId + id++, convId, "contact2", "contact2", cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "I think we should check it out"));

        return buf;
    }

    private static final Conversation getConversation3(ArrayList<Contact> allContacts,
            String convId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages3(convId, userId);

        // Like conv0, this conversation passes 1 in the argument where the others pass 0.
        Conversation conversation = new Conversation(convId, "Rick Johnson", "contact3", 0, 0, 0,
                "file:///android_asset/demo/Avatar-04.png", msg.get(0), true,
				2 - 1, false, 0);
        conversation.addContacts(allContacts);
        return conversation;
    }

    private static final ArrayList<ChatMessage> getChatMessages3(String convId, String userId) {
        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();
        Calendar cal = Calendar.getInstance();
        int id = 0;

        cal.set(Calendar.HOUR_OF_DAY, 13);
        cal.set(Calendar.MINUTE, 56);
        buf.add(new ChatMessage(convId + id++, convId, "contact3", "contact3", cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "It was pretty cheap. They might still have on in store actually."));

        return buf;
    }

    private static final Conversation getConversation4(ArrayList<Contact> allContacts,
            String convId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages4(convId, userId);

        Conversation conversation = new Conversation(convId, "Tyler Reed", "contact4", 0, 0, 0,
                "avatar", msg.get(0), true,
				0, false, 0);
        conversation.addContacts(allContacts);
        return conversation;
    }

    private static final ArrayList<ChatMessage> getChatMessages4(String convId, String userId) {
        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();
        Calendar cal = Calendar.getInstance();
        int id = 0;

        cal.set(Calendar.HOUR_OF_DAY, 13);
        cal.set(Calendar.MINUTE, 51);
        buf.add(new ChatMessage(convId + id++, convId, userId, userId, cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "Tyler how are you? It's been ages since we have..."));

        return buf;
    }

    private static final Conversation getConversation5(ArrayList<Contact> allContacts,
            String convId, String userId) {

        ArrayList<ChatMessage> msg = getChatMessages5(convId, userId);

        Conversation conversation = new Conversation(convId, "Amy Palmer", "contact5", 0, 0, 0,
                "file:///android_asset/demo/Avatar-01.png", msg.get(0), true,
				0, false, 0);
        conversation.addContacts(allContacts);
        return conversation;
    }

    private static final ArrayList<ChatMessage> getChatMessages5(String convId, String userId) {
        ArrayList<ChatMessage> buf = new ArrayList<ChatMessage>();
        Calendar cal = Calendar.getInstance();
        int id = 0;

        // Messages go in with falling minutes, 11:54, 11:52 and 11:50, so ids conv50, conv51 and
        // conv52 run from newest to oldest.
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 54);
        buf.add(new ChatMessage(convId + id++, convId, "contact5", "contact5", cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "We can go tonight if you want?"));

        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 52);
        buf.add(new ChatMessage(convId + id++, convId, userId, userId, cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "I haven't got time yet to check out the city since I moved here"));

        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 50);
        // Becomes conv52, the id for which getMWMatches returns the match on "dinner".
        buf.add(new ChatMessage(convId + id++, convId, userId, userId, cal.getTimeInMillis(), cal.getTimeInMillis(),
                ChatMessageStatus.SENT, "Do you want to have dinner together soon?"));

        return buf;
    }

    /**
     * Always returns a new empty list; no address book entries are simulated.
     */
    public static final ArrayList<AddressBookContact> getAddressBookContacts() {
        ArrayList<AddressBookContact> buf = new ArrayList<AddressBookContact>();

        return buf;
    }

    /**
     * Each call builds seven new Contact objects: the current user followed by contact1 to
     * contact6, the sender ids used by the message builders.
     */
    public static final ArrayList<Contact> getContacts(String userId) {
        ArrayList<Contact> buf = new ArrayList<Contact>();

        // Read once so every contact gets the same timestamp.
        long time = System.currentTimeMillis();

        // The current user's entry uses the caller's userId, so the list includes the user itself;
        // its image argument is null, as for contact4 and contact6.
        buf.add(new Contact(userId, "Me", "Me", "+00000000", null, time, true));
        buf.add(new Contact("contact1", "Zoë", "Daniëls", "+11111111",
                "file:///android_asset/demo/Avatar-01.png", time, true));
        buf.add(new Contact("contact2", "Jessica", "Goldman", "+22222222",
                "file:///android_asset/demo/Avatar-02.png", time, true));
        buf.add(new Contact("contact3", "Rick", "Johnson", "+33333333",
                "file:///android_asset/demo/Avatar-04.png", time, true));
        buf.add(new Contact("contact4", "Tyler", "Reed", "+44444444",
                null, time, true));
        buf.add(new Contact("contact5", "Amy", "Palmer", "+55555555",
                "file:///android_asset/demo/Avatar-03.png", time, true));
        buf.add(new Contact("contact6", "Jack", "Smith", "+66666666",
                null, time, true));

        return buf;
    }
}
