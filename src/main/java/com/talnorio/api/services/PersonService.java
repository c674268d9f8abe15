/*
 * Maps account and profile actions onto endpoints under Config.API_BASE, mostly "/me" and its
 * sub-paths. Each method builds a URL and a Parameter list, adding only the arguments that are not
 * null (or not -1 for numbers). It then calls the matching GET, PUT, POST or DELETE on the
 * injected IHTTPService. Replies are parsed with Person.fromJSON or Person.listFromJSON, returned
 * raw, or ignored. The HTTP service is the only mutable state, and setHttpService replaces it for
 * every later call.
 */
package com.talnorio.api.services;

import android.text.TextUtils;

import com.talnorio.api.FileInputStreamParameter;
import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.resources.interfaces.IPersonService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PersonService implements IPersonService {
	
	
    private static final String TAG = "TalnoRio.PersonService";
	
    /**
     * Base URL read once, when the service is constructed.
     */
    private final String iPersonURL = Config.API_BASE;

    private IHTTPService iHttpService;

    public PersonService(IHTTPService aHttpService) {
        iHttpService = aHttpService;
    }

    public void setHttpService(IHTTPService aHttpService) {
        iHttpService = aHttpService;
    }

    @Override
    public IPerson getMe(String aDataset) {
        String url = iPersonURL + "/me";
        List<Parameter> params = new ArrayList<Parameter>();
        if (aDataset != null) {
            params.add(new Parameter("dataset", aDataset));
        }
        String response = iHttpService.get(url, params);
        IPerson lst = Person.fromJSON(response);
        return lst;
    }

    /**
     * Sends a PUT to /me. When an avatar file name is given, the files overload is used. If the
     * file is not found, nothing is sent and ServiceException is thrown.
     */
    @Override
    public IPerson modifyUserInfo(String aName, String aEmail, String aDob,
                                  String aWebsite, String aPhone, String aAvatarFileName, String aUserName,
                                  String aPassword, String aDescription, String aGender, String aTimeZone,
                                  String aCountry, String aLanguage, List<String> aNotificationChannels,
                                  String aPushNotificationId, String aPrivacySettings) {
        String url = iPersonURL + "/me";
        List<Parameter> params = new ArrayList<Parameter>();
        List<FileInputStreamParameter> files = null;

        if (aName != null)
            params.add(new Parameter("name", aName));
        if (aEmail != null)
            params.add(new Parameter("email", aEmail));
        if (aDob != null)
            params.add(new Parameter("dob", aDob));
        if (aWebsite != null)
            params.add(new Parameter("website", aWebsite));
        if (aPhone != null)
            params.add(new Parameter("phone", aPhone));

        // The part is always named "avatar" with type "image/png", whatever the file holds. Its
        // length comes from File.length.
        if (aAvatarFileName != null) {
            files = new ArrayList<FileInputStreamParameter>();

            try {
                File f = new File(aAvatarFileName);
                InputStream fileIS = new FileInputStream(f);
                FileInputStreamParameter file = new FileInputStreamParameter("avatar", fileIS, "avatar", "image/png", f.length());
                files.add(file);
            } catch (FileNotFoundException e) {
                // The FileNotFoundException is kept as the cause.
                throw new ServiceException("File not found: " + aAvatarFileName, e);
            }
        }

        if (aUserName != null)
            params.add(new Parameter("username", aUserName));
        if (aPassword != null)
            params.add(new Parameter("password", aPassword));
        if (aDescription != null)
            params.add(new Parameter("description", aDescription));
        if (aGender != null)
            params.add(new Parameter("gender", aGender));
        if (aTimeZone != null)
            params.add(new Parameter("timezone", aTimeZone));
        if (aCountry != null)
            params.add(new Parameter("country", aCountry));
        if (aLanguage != null)
            params.add(new Parameter("language", aLanguage));
        // Channels are joined with commas, so ["email","sms"] becomes "email,sms". An empty list
        // sends an empty string.
        if (aNotificationChannels != null)
            params.add(new Parameter("notification_channels", TextUtils.join(",", aNotificationChannels)));

        if (aPushNotificationId != null)
            params.add(new Parameter("push_notificationid", aPushNotificationId));

        if (aPrivacySettings != null)
            params.add(new Parameter("privacy_settings", aPrivacySettings));

        String response;
        // The overload taking files is used only when an avatar was given. Otherwise the PUT
        // carries plain parameters.
        if (files != null)
            response = iHttpService.put(url, params, files);
        else
            response = iHttpService.put(url, params);

        IPerson person = Person.fromJSON(response);

        return person;
    }

    @Override
    public void setExternalId(String aService, String aUserName,
                              String aPassword, String aToken, String aSecret, String aSessionKey) {
        String url = iPersonURL + "/me/external_ids";
        List<Parameter> params = new ArrayList<Parameter>();
        if (aService != null)
            params.add(new Parameter("service", aService));
        if (aUserName != null)
            params.add(new Parameter("username", aUserName));
        if (aPassword != null)
            params.add(new Parameter("password", aPassword));
        if (aToken != null)
            params.add(new Parameter("token", aToken));
        if (aSecret != null)
            params.add(new Parameter("secret", aSecret));
        if (aSessionKey != null)
            params.add(new Parameter("session_key", aSessionKey));

        iHttpService.put(url, params);
    }

    @Override
    public void deleteExternalId(String service) {
        // A null or empty name returns without a request, so the DELETE never targets the bare
        // "/me/external_ids/" path.
        if (service == null || service.length() == 0)
            return;

        String url = iPersonURL + "/me/external_ids/" + service;

        iHttpService.delete(url);
    }

    @Override
    public IPerson getUserProfile(String aUserId, String aDataset) {
        // The user id is placed into the path exactly as given.
        String url = iPersonURL + "/people/" + aUserId;
        List<Parameter> params = new ArrayList<Parameter>();
        if (aDataset != null)
            params.add(new Parameter("dataset", aDataset));

        String response = iHttpService.get(url, params);
        IPerson person = Person.fromJSON(response);
        return person;
    }

    @Override
    public List<IPerson> searchPeople(String aDataset, int aAgeFrom, int aAgeTo, String aGender,
                                      String aName, int aLimit, int aOffset) {
        String url = iPersonURL + "/search/people";
        List<Parameter> params = new ArrayList<Parameter>();
        if (aDataset != null)
            params.add(new Parameter("dataset", aDataset));
        if (aAgeFrom != -1)
            params.add(new Parameter("age_from", aAgeFrom));
        if (aAgeTo != -1)
            params.add(new Parameter("age_to", aAgeTo));
        if (aGender != null)
            params.add(new Parameter("gender", aGender));
        if (aName != null)
            params.add(new Parameter("name", aName));
        if (aLimit != -1)
            params.add(new Parameter("limit", aLimit));
        if (aOffset != -1)
            params.add(new Parameter("offset", aOffset));
        String response = iHttpService.get(url, params);

        List<IPerson> resUsers = Person.listFromJSON(response);
        return resUsers;
    }

    @Override
    public void importContacts(String aJson, String countryISO, String lat, String lon) {
        String url = iPersonURL + "/me/addressbook";
        StringBuilder params = new StringBuilder();
        if (countryISO != null) {
            params.append(String.format("country_iso_code=%s", countryISO));
        }
        if (lat != null) {
            if (params.length() > 0) {
                params.append(String.format("&latitude=%s", lat));
            } else {
                params.append(String.format("latitude=%s", lat));
            }
        }
        if (lon != null) {
            if (params.length() > 0) {
                params.append(String.format("&longitude=%s", lon));
            } else {
                params.append(String.format("longitude=%s", lon));
            }
        }
        if (params.length() > 0) {
            // Rebuilds the same path as url above and adds the query string.
            url = String.format("%s?%s", iPersonURL + "/me/addressbook", params.toString());
        }
        iHttpService.post(url, aJson);
    }

    @Override
    public void updateImportedContacts(String json) {
        String url = iPersonURL + "/me/addressbook";
        iHttpService.post(url, json);
    }

    @Override
    public void setPushNotificationId(String id) {
        String url = iPersonURL + "/me";
        List<Parameter> params = new ArrayList<Parameter>();
        if (id != null)
            params.add(new Parameter("push_notificationid", id));
        iHttpService.put(url, params);
    }

    @Override
    public String getEvents(long since, long before, int limit) {
        String url = iPersonURL + "/me/events";
        List<Parameter> params = new ArrayList<Parameter>();
        if (since != -1)
            params.add(new Parameter("since", since));
        if (before != -1)
            params.add(new Parameter("before", before));
        if (limit != -1)
            params.add(new Parameter("limit", limit));
        String response = iHttpService.get(url, params);
        return response;
    }

    @Override
    public void setOnOffMwForProfile(boolean isMwEnabled) {
        String url = iPersonURL + "/me/client_settings/magicwords";
        if (isMwEnabled) {
            iHttpService.put(url, (List<Parameter>) null);
        } else {
            iHttpService.delete(url, null);
        }
    }

    @Override
    public void sendSmsConfirmation(String phoneNumber) {
        String url = iPersonURL + "/me";
        List<Parameter> params = new ArrayList<Parameter>(1);
        params.add(new Parameter("phone", phoneNumber));

        iHttpService.put(url, params);
    }

    @Override
    public void confirmPhoneNumber(String code) {
        String url = iPersonURL + "/me";
        List<Parameter> params = new ArrayList<Parameter>(1);
        params.add(new Parameter("phone_confirmation_code", code));

        iHttpService.put(url, params);
    }

    @Override
    public void setDeliveryMethod(String method) {
        String url = iPersonURL + "/me";
        List<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("notification_channels", method));
        iHttpService.put(url, params);
    }

    @Override
    public void addClientSettings(String setting) {
        if (setting == null)
            return;

        String url = iPersonURL + "/me/client_settings/" + setting;
        iHttpService.put(url, (List<Parameter>) null);
    }

    @Override
    public void removeClientSetting(String setting) {
        if (setting == null)
            return;

        String url = iPersonURL + "/me/client_settings/" + setting;
        iHttpService.delete(url);
    }


    @Override
    public IPerson callToConfirm(String phoneNumber) {

        if (phoneNumber == null)
            return null;

        String url = iPersonURL + "/me";
        List<Parameter> params = new ArrayList<>(1);

        params.add(new Parameter("phone", phoneNumber));
        // This is the parameter to change the confirmation method
        params.add(new Parameter("confirm_phone_via", "phone"));

        String response = iHttpService.put(url, params);

        IPerson person = Person.fromJSON(response);

        return person;
    }

    @Override
    public IPerson confirmCallConfirmationId(String confirmationId) {

        if (confirmationId == null)
            return null;

        String url = iPersonURL + "/account/confirm/phone/call/" + confirmationId;

        String response = iHttpService.post(url);

        IPerson person = Person.fromJSON(response);

        return person;
    }
}
