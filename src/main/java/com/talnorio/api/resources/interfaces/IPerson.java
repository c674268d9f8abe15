package com.talnorio.api.resources.interfaces;

import java.util.List;

public interface IPerson extends IResourceObject {

    /**
     * Possible value of contactType attribute.
     * Friend as BobSled user/member
     * @see IPerson#setContactType(int)
     * @see IPerson#getContactType()
     */
    static final int CONTACT_TYPE_BOBSLED = 0;

    /**
     * Possible value of contactType attribute.
     * Friend as imported from Facebook
     * @see IPerson#setContactType(int)
     * @see IPerson#getContactType()
     */
    static final int CONTACT_TYPE_BOBSLED_FB = 1;

    /**
     * Possible value of contactType attribute
     * Friend as imported from caller's address book
     * @see IPerson#setContactType(int)
     * @see IPerson#getContactType()
     */
    static final int CONTACT_TYPE_BOBSLED_IMPORTED = 2;

    /**
     * Possible value of contactType attribute
     * Friend from Facebook not yet imported/converted to a BobSled friend
     * @see IPerson#setContactType(int)
     * @see IPerson#getContactType()
     */
    static final int CONTACT_TYPE_FACEBOOK = 3;

    /**
     * Possible value of presence attribute
     * Presence unavailable
     * @see IPerson#setPresence(int)
     * @see IPerson#getPresence()
     */
    static final int PRESENCE_UNAVAILABLE_FACEBOOK = 0;

    /**
     * Possible value of presence attribute
     * Presence available
     * @see IPerson#setPresence(int)
     * @see IPerson#getPresence()
     */
    static final int PRESENCE_AVAILABLE_FACEBOOK = 1;

    String getUserName();

    void setUserName(String userName);

    String getName();

    String getDisplayName();

    String getEmail();

    /**
     * Email confirmation is exposed both as a boolean and as an int. The only setter,
     * setEmailConfirmed, takes the int.
     */
    boolean isEmailConfirmed();

    int getEmailConfirmed();

    String getPhone();

    boolean isPhoneConfirmed();

    String getDob();

    String getGender();

    String getReletionship();

    String getInverseRelatonship();

    String getCountry();

    String getLanguage();

    String getAvatarUrl();

    /**
     * Plain int. The CONTACT_TYPE constants above cover 0 to 3, but any int compiles.
     */
    int getContactType();

    String getDescription();

    String getCallConfirmationId();

    boolean isMwEnabled();

    boolean isMwDebugEnabled();

    /**
     * A boolean read with a get prefix. Its setter is setIsLimited.
     */
    boolean getIsLimited();

    /**
     * Age is a String held separately from dob, and each has its own setter.
     */
    String getAge();

    List<IExternalId> getExternalIds();

    /**
     * Friend and fan counts are set independently of any list of friends.
     */
    int getFriendCount();

    int getFansCount();

    List<IConversation>  getConversations();

    String getNotificationChannels();

    boolean isIsFavorite();

    boolean isIsImported();

    int getPhoneType();

    /**
     * Plain int. The PRESENCE constants above cover 0 and 1, but any int compiles.
     */
    int getPresence();

    long getLastActiveOn();

    boolean isFreeMessaging();

    /**
     * A plain long, unlike the DateTime creation time from IResourceObject.
     */
    long getModifiedOn();


    boolean isIsBlocked();

    /**
     * The public modifier is redundant on interface methods, so these behave like the others.
     */
    public String getMoodIconType();

    public void setMoodIconType(String moodIconType);

    public String getWebsite();

    void setWebsite(String web);

    void setName(String name);

    void setDisplayName(String displayName);

    void setEmail(String email);

    void setPhone(String phone);

    void setDob(String dob);

    void setGender(String gender);

    void setReletionship(String relationship);

    void setCountry(String country);

    void setLanguage(String language);

    void setAvatarUrl(String avatarUrl);

    void setDescription(String description);

    void setAge(String age);

    void setInverseRelatonship(String inverseRelatonship);

    void setExternalIds(List<IExternalId> entity);

    void setFriendCount(int friendCount);

    void setFansCount(int fansCount);

    void setConversations(List<IConversation> conversations);

    void setNotificationChannels(String notificationChannels);

    void setContactType(int contactType);

    void setPhoneType(int phoneType);

    void setPresence(int presence);

    void setEmailConfirmed(int emailConfirmed);

    void setIsImported(boolean isImported);

    void setIsLimited(boolean isLimited);

    void setIsFavorite(boolean isFavorite);

    void setLastActiveOn(long lastActiveOn);

    void setFreeMessaging(boolean freeMessaging);

    void setModifiedOn(long modifiedOn);

    void setIsBlocked(boolean blocked);

    /**
     * Produces the reduced view used for senders, members and blocked-user lists.
     */
    IBriefPerson toBriefPerson();
}
