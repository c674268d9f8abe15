/*
 * A person's account on an outside service: the service name, the user and contact ids there, and
 * profile details such as name, email, profile and avatar URLs, gender and website. Each field has
 * a getter and a setter.
 */
package com.talnorio.api.resources.interfaces;

public interface IExternalId extends IResourceObject {

        String getService();

        String getUserId();

        String getContactId();

        String getName();

        String getEmail();

        String getProfileUrl();

        String getAvatarUrl();

        String getGender();

        String getWebSite();

        void setService(String service);

        void setUserId(String userId);

        void setContactId(String contactId);

        void setName(String name);

        void setEmail(String email);

        void setProfileUrl(String profileUrl);

        void setAvatarUrl(String avatarUrl);

        void setGender(String gender);

        void setWebSite(String webSite);

}
