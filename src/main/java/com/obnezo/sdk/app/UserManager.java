package com.obnezo.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obnezo.sdk.data.User;
import com.obnezo.sdk.data.UserSettings;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.storage.StorageListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * UserManager is part of the API and provides functionality related to managing
 * the user's account.
 *<p>
 *<b>Note:</b> the request functions of the UserManager return an AppRequest which can be
 *used to check the status of the call.
 *To get the response, implement the {@link UserListener} and add it to the
 *UserManager using {@link UserManager#addListener(UserListener) addListener(...)} method.
 *</p>
 *@see UserListener
 *@see UserSettings
 */
public final class UserManager {

    private static final String TAG = "idtm_UserManager";

    /**
     * The type of the code returned in the verification code notification
     */
    public static enum VerificationCode { CODE_PASSWORD, CODE_SIGNUP };


    private AppManager appManager;
    private HashSet<UserListener> listeners;
    private StorageListener storageListener;

    /**
     * Package-private constructor. It registers a storage listener with StorageHandler straight
     * away, so every instance must later be paired with stop() to unregister it.
     */
    UserManager(AppManager appMgr) {
        appManager = appMgr;
        listeners = new HashSet<UserListener>();
        initStorageListener();
    }

    /**
     * Use this method to store settings that are related to the currently logged in user.
     * Nothing is stored if the context is not set.
     *
     * @param settings
     *        User settings to be stored.
     */
    public void storeUserSettings(UserSettings settings) {
        // Without a context nothing is written and no editor is opened.
        Context ctx = appManager.getContext();
        if (ctx != null) {
            SharedPreferences settingsPref =
                    ctx.getSharedPreferences(appManager.getSharedPrefName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settingsPref.edit();

            // The key is written only when the value differs from the stored one. It is stored as
            // an int (1 or 0) rather than a boolean because getUserSettings reads it back with
            // getInt.
            UserSettings storedSettings = getUserSettings();
            if (storedSettings.syncMessages != settings.syncMessages) {
                editor.putInt("syncmessages", settings.syncMessages ? 1 : 0);
            }

            // This runs even when nothing was put, which is harmless but still a synchronous disk
            // write.
            editor.commit();
        }
    }

    /**
     * Use this function to retrieve the settings stored for the currently logged in user.
     *
     * @return UserSettings,
     *        settings stored for the currently logged in user or null if the context is not set.
     */
    public UserSettings getUserSettings() {
        UserSettings userConfig = null;
        Context ctx = appManager.getContext();
        if (ctx != null) {
            SharedPreferences settingsPref =
                    ctx.getSharedPreferences(appManager.getSharedPrefName(), Context.MODE_PRIVATE);
            // Any positive int counts as true, and a missing key reads as 0, so a user who never
            // stored settings gets syncMessages false.
            boolean syncMessages = settingsPref.getInt("syncmessages", 0) > 0;

            userConfig = new UserSettings(syncMessages);
        }
        return userConfig;
    }

    /**
     * Add a {@link UserListener} to the UserManager in order to receive callbacks when
     * user's requests finish or fail.
     *
     * @param listener
     *        contains implementation for event handling for the {@link AppRequest} results
     */
    public synchronized void addListener(UserListener listener) {
        // Listeners live in a HashSet, so adding the same instance twice registers it once. The
        // notify methods iterate this set under the same lock, which is reentrant. A listener must
        // therefore not add or remove listeners from inside its own callback, or the iterator will
        // fail.
        this.listeners.add(listener);
    }

    /**
     * Remove a {@link UserListener} from the UserManager to stop receiving callbacks related
     * to user actions.
     *
     * @param listener
     *        implementation of the UserListener to be removed from the UserManager
     */
    public synchronized void removeListener(UserListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Checks whether the user has a username set
     *
     * @return true if user is logged in and has an username, otherwise false
     */
    public boolean hasUserName() {
        boolean hasUserName = false;
        // The "hasusername" flag is read only while a session token exists, so it is ignored while
        // logged out.
        if (isLoggedIn()) {
            Context ctx = appManager.getContext();
            if (ctx != null) {
                SharedPreferences sites = ctx.getSharedPreferences(
                        appManager.getSharedPrefName(), Context.MODE_PRIVATE);
                hasUserName = sites.getBoolean("hasusername", false);
            }
        }
        return hasUserName;
    }

    /**
     * Checks whether the user is logged in, based on the cached session token.
     *
     * @return true if a session token is stored, otherwise false
     */
    public boolean isLoggedIn() {
        boolean isLoggedIn = false;
        Context ctx = appManager.getContext();
        if (ctx != null) {
            SharedPreferences sites = ctx.getSharedPreferences(appManager.getSharedPrefName(),
                    Context.MODE_PRIVATE);
            String sessionToken = sites.getString("oauthsessiontoken",
                    null);
            // Login state is only the presence of the token key; its value is not checked, so even
            // an empty string counts as logged in.
            isLoggedIn = sessionToken != null;
        }
        return isLoggedIn;
    }

    /**
     * Method checks if a user exists for a specific mobile phone number.
     * <p>
     * The call is asynchronous and the result is notified through the
     * {@link UserListener#onUserRequestFinished(AppRequest, Bundle) onUserRequestFinished(...)}
     * UserListener method.
     *
     * @param mobileNumber
     *        mobile number for which it will be tested if a user exists
     * @return AppRequest which contains the request ID
     */
    public AppRequest userExists(String mobileNumber) {
        // Validation throws on the caller's thread before any request is created, so invalid input
        // never yields an AppRequest or a callback.
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_USER_EXISTS);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        // Every public request passes true here, so every result is routed to the registered
        // UserListeners.
        return sendRequest(request, data, true);
    }

    /**
     * Method logs the user in with a mobile number and password.
     * <p>
     * The call is asynchronous and the result is notified through the
     * {@link UserListener#onUserRequestFinished(AppRequest, Bundle) onUserRequestFinished(...)}
     * UserListener method.
     *
     * @param  mobileNumber
     *        user's mobile number
     * @param  password
     *         password for this user, minimum 3 chars long
     * @return AppRequest which contains the request ID
     */
    public AppRequest login(String mobileNumber, String password) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        // The minimum length of 3 matches resetPasswordVerifyCode and changePassword.
        // resetPasswordRequest only requires a non-empty password.
        if (password == null || password.length() < 3) {
            throw new IllegalArgumentException("Password cannot be null and must be minimum 3 chars long");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_LOGIN);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putString("password", password);
        return sendRequest(request, data, true);
    }

    /**
     * Method performs the logout of the currently logged in user.
     *
     * @return AppRequest which contains the request ID
     */
    public AppRequest logout() {
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_LOGOUT);
        // logout and deleteUser send a null payload; the request id alone identifies the action.
        return sendRequest(request, null, true);
    }

    /**
     * Initiates the sign up procedure for a user by requesting a verification code.
     * <p>
     * The call is asynchronous and the result is notified through the
     * {@link UserListener#onUserRequestFinished(AppRequest, Bundle) onUserRequestFinished(...)}
     * UserListener method.
     *
     * @param  mobileNumber
     *        user's mobile number
     * @param  externalAuthToken
     *         Authentication token provided by an application
     * @return AppRequest which contains the request ID
     */
    public AppRequest signupRequestCode(String mobileNumber, String externalAuthToken) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_SIGNUP_REQUEST_CODE);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        // externalAuthToken is not validated and may be null; it goes into the bundle as given.
        data.putString("externalauthtoken", externalAuthToken);
        return sendRequest(request, data, true);
    }

    /**
     * Method validates the verification code the user received during the sign up process.
     *
     * @param  mobileNumber
     *         user's mobile number
     * @param  verificationCode
     *         verification code provided by the user for the corresponding mobile number
     * @return AppRequest which contains the request ID
     */
    public AppRequest signupVerifyCode(String mobileNumber, String verificationCode) {
        if (mobileNumber == null || mobileNumber.length() == 0 || verificationCode == null
                || verificationCode.length() == 0) {
            throw new IllegalArgumentException("Mobile number and verification code cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_SIGNUP_VERIFY_CODE);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putString("verificationcode", verificationCode);
        return sendRequest(request, data, true);
    }

    /**
     * Deletes the current user account.
     *
     * @return AppRequest which contains the request ID
     */
    public AppRequest deleteUser() {
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_DELETE_USER);
        return sendRequest(request, null, true);
    }

    /**
     * Initiates the reset password procedure for a user by requesting a verification code.
     * The procedure is completed with resetPasswordVerifyCode(...).
     *
     * @param  mobileNumber
     *         user's mobile number
     * @param  password
     *         new password for this user
     * @return AppRequest which contains the request ID
     */
    public AppRequest resetPasswordRequest(String mobileNumber, String password) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Password cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER,
                AppRequest.REQ_RESET_PASSWORD_REQUEST);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putSerializable("password", password);
        return sendRequest(request, data, true);
    }

    /**
     * Method implements the second step of the reset password procedure.
     *
     * @param  mobileNumber
     *         user's mobile number
     * @param  verificationCode
     *         verification code provided by the user for the corresponding mobile number
     * @param  newPassword
     *         new password, minimum 3 chars long
     * @return AppRequest which contains the request ID
     */
    public AppRequest resetPasswordVerifyCode(String mobileNumber, String verificationCode,
            String newPassword) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        }
        if (verificationCode == null || verificationCode.length() == 0) {
            throw new IllegalArgumentException("verificationCode cannot be null or empty.");
        }
        if (newPassword == null || newPassword.length() < 3) {
            throw new IllegalArgumentException("Password cannot be null and must be minimum 3 chars long.");
        }

        AppRequest request = new AppRequest(AppRequest.CONTENT_USER,
                AppRequest.REQ_RESET_PASSWORD_VERIFY_CODE);
        Bundle data = new Bundle();
        data.putString("mobilenumber", mobileNumber);
        data.putString("verificationcode", verificationCode);
        data.putString("password", newPassword);
        return sendRequest(request, data, true);
    }

    /**
     * Method changes the password of currently logged user.
     *
     * @param  newPassword
     *         user's new password, minimum 3 chars long
     * @return AppRequest which contains the request ID
     */
    public AppRequest changePassword(String newPassword) {
        if (newPassword == null || newPassword.length() < 3) {
            throw new IllegalArgumentException("Passwords cannot be null and must be minimum 3 chars long.");
        }

        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_CHANGE_PASSWORD);
        Bundle data = new Bundle();
        data.putString("password", newPassword);
        return sendRequest(request, data, true);
    }

    /**
     * Updates the user's first and last name.
     *
     * @param firstName
     *       new first name; may be null but not empty
     * @param lastName
     *        new last name
     * @return AppRequest which contains the request ID
     */
    public AppRequest updateUserDetails(String firstName, String lastName) {
        // Only an empty first name is rejected. A null first name and any lastName, including null
        // or empty, are passed through into the bundle.
        if (firstName != null && firstName.length() == 0) {
            throw new IllegalArgumentException("First name cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER, AppRequest.REQ_UPDATE_USER_DETAILS);
        Bundle data = new Bundle();
        data.putString("firstname", firstName);
        data.putString("lastname", lastName);
        return sendRequest(request, data, true);
    }

    /**
     * Updates the user's avatar image from device storage.
     *
     * @param imageUri
     *        Uri to the image selected from device storage
     * @param mimeType
     *        Mimetype of the image
     * @return AppRequest which contains the request ID
     *
     */
    public AppRequest updateUserAvatar(Uri imageUri, String mimeType) {
        if (imageUri == null) {
            throw new IllegalArgumentException("Avatar image Uri cannot be null");
        }
        if (mimeType == null || mimeType.length() == 0) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        AppRequest request = new AppRequest(AppRequest.CONTENT_USER,
                AppRequest.REQ_UPDATE_USER_AVATAR);
        Bundle data = new Bundle();
        // The Uri travels as its string form, so the receiving side has to parse it back into a
        // Uri.
        data.putString("useravatar", imageUri.toString());
        data.putString("mimetype", mimeType);
        return sendRequest(request, data, true);
    }

    /**
     * Get information for the currently logged in user.
     *
     * @return User currently stored, null if the context is not set
     */
    public User getUser() {

        Context ctx = AppManager.getInstance().getContext();
        User user = null;
        if (ctx == null) {
            user = null;
        } else {

            StorageHandler storageHandler = StorageHandler.getInstance(ctx);
            user = storageHandler.getUser();
        }
        return user;
    }

    /**
     * Retrieve the user authentication data.
     *
     * @return OAuthData, containing the consumer key and the stored session token
     */
    public OAuthData getOauthData() {
        OAuthData data = null;
        Context ctx = AppManager.getInstance().getContext();
        // This reads preferences named "idtm_" plus the package name, while isLoggedIn reads the
        // name from getSharedPrefName(). Both report the same token only while those two names are
        // equal.
        SharedPreferences settings = ctx == null ? null
                : ctx.getSharedPreferences("idtm_" + ctx.getPackageName(), Context.MODE_PRIVATE);
        if (settings != null) {
            data = new OAuthData(AppManager.getApplicationMetaData(ctx, "idtm_consumer_key"),
                    settings.getString("oauthsessiontoken", null));
        }

        return data;
    }

    /**
     * After stop, results that still arrive reach no listener, and storage changes are no longer
     * forwarded.
     */
    synchronized void stop() {
        listeners.clear();
        StorageHandler.getInstance(appManager.getContext()).removeListener(storageListener);
    }

    /**
     * Gets the status of the request for a given request ID.
     *
     * @param  requestID
     *         The requestID to be checked for its status.
     * @return   The status of the request.
     *
     */
    public int getRequestStatus(int requestID) {
        return appManager.getRequestStatus(requestID);
    }


    /**
     * With addListener false no receiver is attached, so this class never dispatches that
     * request's result to UserListeners.
     */
    private AppRequest sendRequest(final AppRequest appReq, Bundle data, boolean addListener) {
        if (addListener) {
            // The receiver's resultCode is used as the request id; notifyListeners(int, Bundle)
            // looks the pending request up by it.
            appReq.receiver = new AppResultReceiver() {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    notifyListeners(resultCode, resultData);
                }
            };
        }
        appManager.sendRequest(appReq, data);

        return appReq;
    }

    void notifyVerificationCodeReceived(final VerificationCode type, final String value) {
        // The post moves delivery to the main looper, so listeners always get verification codes
        // on the UI thread, whichever thread reported them.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(type, value);
            }
        });
    }

    /**
     * This is synchronized with addListener and removeListener so the set does not change while it
     * is being iterated.
     */
    private synchronized void notifyListeners(VerificationCode type, String value) {
        Iterator<UserListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            UserListener listener = iter.next();
            listener.onVerificationCodeReceived(type, value);
        }
    }

    private synchronized void notifyListeners(int id, Bundle resultData) {

        // notify listeners
        AppRequest appReq = appManager.removeRequest(id);
        // If no pending request is found under this id, nothing is notified, so a repeated result
        // for the same id is dropped.
        if (appReq != null) {
            // A missing "status" reads as 0. The status is written onto the same AppRequest object
            // the caller got back, so the caller sees the final status there.
            appReq.status = resultData.getInt("status");     // set the status of the completed event
            switch (appReq.status) {
                // Status 3 alone goes to onUserRequestFailed; every other status goes to
                // onUserRequestFinished with the full result bundle. If "requesterror" is absent,
                // listeners receive a null error.
                case AppRequest.STATUS_FAILED:
                    RequestError requestError =
                            (RequestError) resultData.getParcelable("requesterror");
                    Iterator<UserListener> iter = listeners.iterator();
                    while (iter.hasNext()) {
                        UserListener listener = iter.next();
                        listener.onUserRequestFailed(appReq, requestError);
                    }
                    break;
                default:

                    iter = listeners.iterator();
                    while (iter.hasNext()) {
                        UserListener listener = iter.next();
                        listener.onUserRequestFinished(appReq, resultData);
                    }
                    break;
            }
        }
    }

    private void initStorageListener() {
        storageListener = new StorageListener() {
            @Override
            public void notifyStorageChanged(final int type, final HashMap<String, Object> data) {
                // Storage may report changes from any thread. The post defers handling to the main
                // looper, so the map is read later, on the UI thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleNotifyStorageChanged(type, data);
                    }
                });
            }
        };

        // This is registered against appManager's context at construction; stop() removes the same
        // instance.
        StorageHandler.getInstance(appManager.getContext()).addListener(storageListener);
    }

    private synchronized void handleNotifyStorageChanged(int type, HashMap<String, Object> data) {

        // Only type 15 is handled, and it is expected to carry a User under "user"; every other
        // type is ignored.
        switch (type) {
            case StorageListener.USER_STORED:
                User user = (User) data.get("user");
                Iterator<UserListener> iter = listeners.iterator();
                while (iter.hasNext()) {
                    UserListener listener = iter.next();
                    listener.onUserStored(user);
                }
                break;
        }
    }
}
