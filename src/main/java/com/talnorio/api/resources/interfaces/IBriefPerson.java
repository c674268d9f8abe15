/*
 * A compact person view with display name, user name, avatar, mood icon and free-messaging flag.
 * getUerName and getUserName are separate members, so an implementation must supply both.
 */
package com.talnorio.api.resources.interfaces;

public interface IBriefPerson extends IResourceObject {

    String getDisplayName();

    String getMoodIconType();

    void setiMoodIconType(String iMoodIconType);

    String getAvatarUrl();

    void setAvatarUrl(String avatarUrl);

    String getUerName();

    boolean isFreeMessaging();

    void setFreeMessaging(boolean freeMessaging);

    String getUserName();

    void setDisplayName(String displayName);

    void setUserName(String userName);
}
