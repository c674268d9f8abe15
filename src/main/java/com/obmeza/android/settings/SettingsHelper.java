/*
 * Wraps two SharedPreferences files: one for the whole app, opened in the constructor, holding
 * username, password and credential type, and one for the current user, opened only by
 * setCurrentUserKey. Until a user key is set, per-user getters return fixed defaults and per-user
 * setters store nothing, because each store helper ignores a null file. Several getters turn a
 * stored list position into a value through the sibling helper classes.
 */
package com.obmeza.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsHelper
{
    public static final String APPLICATION_PREFS_KEY = "com.brightkite.android.PREFERENCES";
    public static final String USER_PREFS_KEY = "com.brightkite.android.PREFERENCES.%s";

    public static final String MESSAGE_NOTIFICATION_POPUP_KEY = "messageNotificationPopupKey";

    public static final String NOTIFICATIONS_ON_PREFERENCES_KEY = "backgroundNotificationsOnKey";
    public static final String NOTIFICATIONS_FREQUENCY_PREFERENCES_KEY = "notificationsFrequencyKey";
    public static final String PLACE_SNAP_PREFERENCES_KEY = "placeSnap";
    public static final String NEARBY_PREFERENCES_KEY = "nearbyStreamLocationType";
    public static final String GEOFENCE_PREFERENCES_KEY = "geofenceAcc";
    public static final String SAVE_PHOTO_RES_PREFERENCES_KEY = "savePhotos";
    public static final String MAX_PHOTO_RES_PREFERENCES_KEY = "maxPhotoRes";
    public static final String SWITCH_TO_PREFERENCES_KEY = "switchTo";
    public static final String STREAM_CHECKINS_PREFERENCES_KEY = "streamCheckins";
    public static final String STREAM_NOTES_PREFERENCES_KEY = "streamNotes";
    public static final String STREAM_PHOTOS_PREFERENCES_KEY = "streamPhotos";

    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String CREDENTIALS_TYPE_KEY = "credentialsType";

    private static final String WELCOME_SCREEN_SHOWN_KEY = "welcomescreenshown";
    private static final String UNSUPPORTED_COUNTRY_DIALOG_SHOWN_KEY = "unsupportedcountry";
    private static final String FREE_MESSAGES_DIALOG_SHOWN_KEY = "freemessagesdialog";
    private static final String INVITE_DIALOG_SHOWN_KEY = "invitedialog";
    
    private static final String FACEBOOK_CHAT_ENABLED = "facebook_chat_enabled";

    private Context context;

    private SharedPreferences applicationPreferences;
    private SharedPreferences currentUserPreferences;

    public SettingsHelper(Context activity)
    {
        this.context = activity;
        applicationPreferences = activity.getSharedPreferences(APPLICATION_PREFS_KEY, Context.MODE_PRIVATE);
    }

    public void setCurrentUserKey(String userKey)
    {
        // Each user key gets its own file, named by putting the key in place of %s in
        // USER_PREFS_KEY; calling again switches every per-user read and write to the new file.
        currentUserPreferences = context.getSharedPreferences(String.format(USER_PREFS_KEY, userKey),
                Context.MODE_PRIVATE);

    }

    public int getCurrentUserPlaceSnapSettingOrDefault()
    {
        // With no user set, or no stored value, position 1 is used, which
        // getCurrentUserPlaceSnapRadius turns into 200 meters.
        return (currentUserPreferences == null) ? PlaceSnapHelper.getDefaultPosition() : currentUserPreferences
                .getInt(PLACE_SNAP_PREFERENCES_KEY, PlaceSnapHelper.getDefaultPosition());
    }

    public int getCurrentUserPlaceSnapRadius()
    {
        return PlaceSnapHelper.getSnapRadius(getCurrentUserPlaceSnapSettingOrDefault());
    }

    public int getCurrentUserGeofenceSettingOrDefault()
    {
        // GeofenceHelper supplies both the default position and, below, the value for a position.
        return (currentUserPreferences == null) ? GeofenceHelper.getDefaultPosition() : currentUserPreferences
                .getInt(GEOFENCE_PREFERENCES_KEY, GeofenceHelper.getDefaultPosition());
    }

    public float getCurrentUserGeofenceBufferAccuracy()
    {
        return GeofenceHelper.getValueForPosition(getCurrentUserGeofenceSettingOrDefault());
    }

    public void setCurrentUserMessageNotificationPopup(boolean newMessageNotification)
    {
        // Writes nothing while no user key is set.
        storeBooleanSetting(currentUserPreferences, MESSAGE_NOTIFICATION_POPUP_KEY, newMessageNotification);
    }

    public boolean getCurrentUserMessageNotificationPopup()
    {
        // The defaults differ: false while no user key is set, but true for a user who never
        // stored a choice.
        return (currentUserPreferences == null) ? false : currentUserPreferences.getBoolean(
                MESSAGE_NOTIFICATION_POPUP_KEY, true);
    }

    public void setCurrentUserPreference(String key, boolean value)
    {
        storeBooleanSetting(currentUserPreferences, key, value);
    }

    public void setCurrentUserPreference(String key, String value)
    {
        storeStringSetting(currentUserPreferences, key, value);
    }

    public int getCurrentUserMaxResolutionSettingOrDefault()
    {
        return (currentUserPreferences == null) ? PhotoSettingsHelper.getDefaultMaxResPosition() : currentUserPreferences
                .getInt(MAX_PHOTO_RES_PREFERENCES_KEY, PhotoSettingsHelper.getDefaultMaxResPosition());
    }

    /**
     * With no stored choice position 1 is used, giving {800, 600}.
     */
    public int[] getCurrentUserPhotoResolutionOrDefault()
    {
        return PhotoSettingsHelper.getDimensionsForPosition(getCurrentUserMaxResolutionSettingOrDefault());
    }

    public void setUsername(String username)
    {
        storeStringSetting(applicationPreferences, USERNAME_KEY, username);
    }

    public String getUsername()
    {
        return applicationPreferences.getString(USERNAME_KEY, null);
    }

    public void setPassword(String password)
    {
        storeStringSetting(applicationPreferences, PASSWORD_KEY, password);
    }

    public String getPassword()
    {
        return applicationPreferences.getString(PASSWORD_KEY, null);
    }

    public void setCredentialsType(int credentialType)
    {
        storeIntSetting(applicationPreferences, CREDENTIALS_TYPE_KEY, credentialType);
    }

    public int getCredentialsType()
    {
        // A credential type that was never stored reads as 1.
        return applicationPreferences.getInt(CREDENTIALS_TYPE_KEY, 1);
    }

    public boolean isWelcomeScreenShown()
    {
        return (currentUserPreferences == null) ? false : currentUserPreferences.getBoolean(
                WELCOME_SCREEN_SHOWN_KEY, false);
    }

    /**
     * Only 0, 1 and 2 name a dialog; any other value reads as not shown, and the setter below
     * ignores it.
     */
    public boolean isMessageDeliveryDialogShown(int whichMessage)
    {
        String key;
        switch (whichMessage)
        {
            case 0:
                key = UNSUPPORTED_COUNTRY_DIALOG_SHOWN_KEY;
                break;
            case 1:
                key = FREE_MESSAGES_DIALOG_SHOWN_KEY;
                break;
            case 2:
                key = INVITE_DIALOG_SHOWN_KEY;
                break;
            default:
                return false;
        }

        return (currentUserPreferences == null) ? false : currentUserPreferences.getBoolean(key, false);
    }

    public void setMessageDeliveryDialogShown(int whichMessage, boolean newValue)
    {
        String key;
        switch (whichMessage)
        {
            case 0:
                key = UNSUPPORTED_COUNTRY_DIALOG_SHOWN_KEY;
                break;
            case 1:
                key = FREE_MESSAGES_DIALOG_SHOWN_KEY;
                break;
            case 2:
                key = INVITE_DIALOG_SHOWN_KEY;
                break;
            default:
                return;
        }

        storeBooleanSetting(currentUserPreferences, key, newValue);
    }

    public void setWelcomeScreenShown(boolean welcomeScreenShown)
    {
        storeBooleanSetting(currentUserPreferences, WELCOME_SCREEN_SHOWN_KEY, welcomeScreenShown);
    }

    public void setFacebookChatEnabled(boolean facebookChatEnabled)
    {
        storeBooleanSetting(currentUserPreferences, FACEBOOK_CHAT_ENABLED, facebookChatEnabled);
    }

    public boolean isFacebookChatEnabled()
    {
        return currentUserPreferences != null ? currentUserPreferences.getBoolean(FACEBOOK_CHAT_ENABLED, false) : false;
    }
    
    public boolean credentialsAreSaved()
    {
        // Only the password is checked; a stored username without one counts as not saved.
        return getPassword() != null;
    }

    /**
     * Makes three separate writes, each committed on its own.
     */
    public void setCredentials(String username, String password, int credentialsType)
    {
        setUsername(username);
        setPassword(password);
        setCredentialsType(credentialsType);
    }

    private void storeStringSetting(SharedPreferences preferences, String key, String value)
    {
        // A null file, meaning no current user yet, drops the value without any error.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    private void storeIntSetting(SharedPreferences preferences, String key, int value)
    {
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    private void storeBooleanSetting(SharedPreferences preferences, String key, Boolean value)
    {
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }
}
