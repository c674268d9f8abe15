/*
 * Declares operations on the caller's profile: reading and editing it, linking and removing
 * external accounts, importing contacts, phone confirmation by call or SMS, people search,
 * delivery and push ids, and client settings.
 */
package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IPersonService {

    IPerson getMe(String userId);

    /**
     * Takes sixteen positional parameters, fifteen of them Strings, so the compiler cannot catch a
     * swapped pair. notificationChannels is a List here, but IPerson stores it as a single String.
     */
    IPerson modifyUserInfo(final String displayName,
                           final String userName,
                           final String name,
                           final String avatarUrl,
                           final String description,
                           final String website,
                           final String email,
                           final String phone,
                           final String dob,
                           final String gender,
                           final String country,
                           final String language,
                           final String age,
                           List<String> notificationChannels,
                           final String moodIconType,
                           final String relationship);

    /**
     * Takes both a user id and a user name.
     */
    IPerson getUserProfile(final String userId, final String userName);

    void setPushNotificationId(String iPhoneToken);

    void setExternalId(String friendId, String socialNetwork, String authToken, String userName, String email, String avatarUrl);

    void deleteExternalId(String externalId);

    /**
     * Returns the events as a raw String and pages by time window and limit only, with no offset.
     */
    String getEvents (final long since, final long until, final int limit);

    void importContacts(final String hdId, final String service, final String contactString, final String externalId);

    void updateImportedContacts(final String externalId);

    IPerson confirmCallConfirmationId (String callConfirmationId);

    /**
     * callToConfirm takes a phone number and returns the person. confirmCallConfirmationId and
     * confirmPhoneNumber then take an id or a code.
     */
    IPerson callToConfirm(String callPhoneNumber);

    void confirmPhoneNumber(String code);

    void sendSmsConfirmation(String message);

    /**
     * Age bounds are ints, while IPerson keeps age as a String; offset comes before limit.
     */
    List<IPerson> searchPeople(String query, int offset, int limit, String country, String gender, int minAge, int maxAge);

    void setDeliveryMethod(final String pushNotificationId);

    /**
     *
     * @param enabled
     *            if true on and if false then off
     */
    void setOnOffMwForProfile(boolean enabled);

    /**
     *
     * @param mwDebugEnabledString
     *            on string format
     */
    void addClientSettings(String mwDebugEnabledString);

    /**
     * Removes one setting by name, whereas addClientSettings takes the whole setting as one
     * string.
     */
    void removeClientSetting(String name);
}
