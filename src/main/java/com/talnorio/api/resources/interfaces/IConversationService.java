/*
 * Declares conversation operations: listing, creating, fetching and deleting conversations,
 * managing members, reading, adding, sharing and deleting messages, and importing SMS, MMS and
 * other conversations. Members are addressed through five parallel lists (user ids, emails,
 * phones, pois, external ids). getSimilarConversation, createConversation and addToConversation
 * all take these lists in that order.
 */
package com.talnorio.api.resources.interfaces;

import com.talnorio.api.exceptions.TalnoRioBackendException;
import com.talnorio.api.exceptions.ServiceException;

import java.io.InputStream;
import java.util.List;

public interface IConversationService {
    /**
     * Filters by a since/until time window plus user, topic and sort index, then pages with offset
     * before limit.
     */
    List<IConversation> listConversations(long since, long until, String userId, String topic, String sortIndex, int offset, int limit);

    /**
     * Takes the same five member lists, in the same order, as createConversation and
     * addToConversation.
     */
    IConversation getSimilarConversation  (List<String> users,
                                          List<String> emails,
                                          List<String> phones,
                                          List<String> pois,
                                          List<String> externalIds);

    /**
     * Members can be given by user id, email, phone, poi or external id. Only this method and
     * importConversation declare ServiceException and TalnoRioBackendException.
     */
    IConversation createConversation(List<String>  users, List<String>  emails, List<String>  phones,
                                     List<String>  pois, List<String>  externalIds,
                                     String topic, String iconColor, List<String> tags,
                                     String settings, String sortIndex, String usage, String forkTag) throws ServiceException, TalnoRioBackendException;

    /**
     * Declares no checked exception and returns nothing, so a caller learns of failure only
     * through an unchecked exception, if one is thrown.
     */
    void deleteConversation(String conversationId);

    IConversation getConversation(String conversationId, String userId);

    /**
     * Changes topic and colour and returns the updated conversation, unlike
     * modifyConversationSettings, which returns void.
     */
    IConversation modifyMetaData(String conversationId, String topic, String color);

    IConversation kickMember(String conversationId, String userId);

    /**
     * Uses the same five member lists as createConversation; alternateConfirmation is a separate
     * flag passed with them.
     */
    IConversation addToConversation(String conversationId,
                                    List<String> users, List<String> emails,
                                    List<String> phones, List<String> pois,
                                    List<String> externalIds, boolean alternateConfirmation);

    /**
     * Two independent flags control deleting the caller's messages and notifying the owner.
     */
    void leaveConversation(String conversationId, boolean deleteAllMessages, boolean notifyOwner);

    void modifyConversationSettings(String conversationId, String settingsMap);

    void modifyMetaDataOfConversationsList(String conversationId, String settings);

    List<IBriefPerson> listMembers(String conversationId);

    /**
     * Here limit comes before offset, while listConversations takes offset then limit. A swapped
     * pair of ints still compiles, so callers must follow each signature.
     */
    List<IMessage> getMessagesInConversation(String conversationId, long since, long until, int limit, int offset);

    void deleteAllMessageInConhversation(String conversationId, boolean deleteAllAttachments);

    IMessage getMessage(String conversationId, String messageId, boolean includeComments);

    /**
     * The two importSms overloads differ: this one takes a country code and returns nothing. The
     * other takes a conversation id and a previouslySent flag and returns the created message.
     */
    void importSms(String countryCode, String sender, String receiver, String smsBody);

    IMessage importSms(String conversationId, boolean previouslySent, String sender, String receiver, String message);

    /**
     * The file arrives as an InputStream with a separate fileLength, name and MIME type. The
     * signature does not say who closes the stream.
     */
    IMessage importMms(boolean previouslySent,
                                   String recipient,
                                   String sender,
                                   String notification,
                                   String body,
                                   long timestamp,
                                   String fileName,
                                   String mimeType,
                                   InputStream fileInputStream,
                                   long fileLength);

    /**
     * Ends with agendaSpotId then offset, two adjacent ints that compile just as well if swapped.
     */
    IMessage addMessage(String conversationId, String body, String senderId, String placeCloudId,
                        String hdMagicWord, String attachmentUrl, String attachmentType, String easyTag, int agendaSpotId, int offset);

    /**
     * The only deletion in this interface that returns a boolean result; the others return void.
     */
    boolean deleteMessage(String conversationId, String messageId, boolean deleteAll);

    /**
     * forceAlternateNotification is a String here, unlike the boolean alternateConfirmation in
     * addToConversation.
     */
    IMessage shareMessage(String conversationId, String messageId, String senderId, String forceAlternateNotification, String note);

    /**
     * The three include flags are independent booleans in the order attachments, comments, tags.
     * forkedMessageIds is an array rather than the List used by the other methods.
     */
    IConversation importConversation(String conversationId, String forkFrom, String forkedMessageIds[], boolean includeAttachments, boolean includeComments, boolean includeTags) throws ServiceException, TalnoRioBackendException;
}
