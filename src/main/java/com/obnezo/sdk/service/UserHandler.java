/*
 * Runs the account side of the service on a message looper: login, logout, signup, password reset
 * and change, profile and avatar updates, existence checks, and background token and user refresh.
 * handleRequestMessage routes each message by msg.what, and app requests are routed again by
 * requestType to one handler per operation. The handlers share three pieces of state: the live
 * oAuthData token, which is mirrored to the "oauthsessiontoken" preference; a password kept in
 * preferences, encrypted whenever encryptionHandler exists; and the user record held by
 * StorageHandler. Every path that logs in goes through setLoggedInUser, which fetches the user
 * with the candidate token before anything is saved. Refreshes that hit no network or a connection
 * error are retried by re-posting their message after AppService.MESSAGE_DELAY.
 */
package com.obnezo.sdk.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ConfirmData;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.SystemConnection;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.EncryptionHandler;
import com.obnezo.sdk.util.MsisdnUtils;
import com.obnezo.sdk.util.ValueUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * The connection calls return their ResponseData directly, so each handler runs its network round
 * trips one after another and then answers through notifyListener or handleFailed.
 */
final class UserHandler extends ServiceHandler {

    /**
     * Serves every account endpoint and is built from the url given to the constructor.
     */
    private UserConnection userConnection;

    /**
     * Stays null if construction throws, and storePassword and getPassword then read and write the
     * password unencrypted.
     */
    private EncryptionHandler encryptionHandler;

    /**
     * Used only by the avatar upload, to obtain an upload URL and send the image bytes.
     */
    private SystemConnection sysConnection;

    /**
     * The live session; only setOauthToken changes its token, while connections receive copies
     * from getOAuthData.
     */
    private OAuthData oAuthData;

    UserHandler(AppService service, Looper looper, String url) {
        super(service, looper, "idtm_UserHandler");

        SharedPreferences settings = service.getSharedPreferences();
        userConnection = new UserConnection(url);
        sysConnection = new SystemConnection(url);
        // The consumer key comes from the app's meta-data and the token from preferences, so a
        // session saved earlier survives a restart of the service.
        oAuthData = new OAuthData(AppManager.getApplicationMetaData(service, "idtm_consumer_key"),
                settings.getString("oauthsessiontoken", null));
        // The password cipher is keyed by the consumer key, so a password saved earlier decrypts
        // only while that key stays the same.
        createEncryptionHandler( oAuthData.consumerKey );

        // Drop a stored token and password when no user is stored
        StorageHandler sh = StorageHandler.getInstance(service);
        User user = sh.getUser();
        // isLoggedIn checks only the token, so a leftover token with no user would report a login
        // to handlers that read sh.getUser() and change its fields.
        if (oAuthData.containsToken() && user == null) {
            setOauthToken(null);
            storePassword(null);
        }
    }

    @Override
    void handleRequestMessage(Message msg) {

        // Message codes that match no case are logged and otherwise ignored.
        switch (msg.what) {
        case AppService.MESSAGE_APPREQUEST:
            handleAppRequest(msg);
            break;
        case AppService.MESSAGE_REFRESH_TOKEN:
            handleRefreshToken();
            break;
        case AppService.MESSAGE_REFRESH_USER:
            handleRefreshUser();
            break;
        case AppService.MESSAGE_PROFILE_DELETED:
            handleProfileDeleted();
            break;
        default:
            Log.w(tag, "Unknown message received: " + msg.what);
            break;
        }
    }

    /**
     * Any of the caught exceptions leaves encryptionHandler as it was, which is null when called
     * from the constructor.
     */
    private void createEncryptionHandler( final String consumerKey ) {

        try {
            encryptionHandler = new EncryptionHandler(consumerKey);
        } catch (InvalidAlgorithmParameterException e) {
            Log.w(tag, e);
        } catch (NoSuchAlgorithmException e) {
            Log.w(tag, e);
        } catch (InvalidKeySpecException e) {
            Log.w(tag, e);
        } catch (NoSuchProviderException e) {
            Log.w(tag, e);
        } catch (InvalidKeyException e) {
            Log.w(tag, e);
        } catch (NoSuchPaddingException e) {}
    }

    private void handleAppRequest(Message msg) {

        Bundle data = msg.getData();
        AppRequest req = (AppRequest) data.getParcelable(AppService.KEY_APPREQUEST);
        // A message without a request is dropped, and no listener is told.
        if (req == null) return;

        switch (req.requestType) {
        case AppRequest.REQ_LOGIN:
            handleLogin(req, data, msg);
            break;
        case AppRequest.REQ_LOGOUT:
            handleLogout(req, msg);
            break;
        case AppRequest.REQ_SIGNUP_REQUEST_CODE:
            handleSignupRequestCode(req, data, msg);
            break;
        case AppRequest.REQ_SIGNUP_VERIFY_CODE:
            handleSignupVerifyCode(req, data, msg);
            break;
        case AppRequest.REQ_DELETE_USER:
            handleDeleteUser(req, msg);
            break;
        case AppRequest.REQ_RESET_PASSWORD_REQUEST:
            handleResetPasswordRequest(req, data, msg);
            break;
        case AppRequest.REQ_RESET_PASSWORD_VERIFY_CODE:
            handleResetPasswordVerifyCode(req, data, msg);
            break;
        case AppRequest.REQ_CHANGE_PASSWORD:
            handleChangePassword(req, data, msg);
            break;
        case AppRequest.REQ_UPDATE_USER_DETAILS:
            handleUpdateUserDetails(req, data, msg);
            break;
        case AppRequest.REQ_UPDATE_USER_AVATAR:
            handleUpdateUserAvatar(req, data, msg);
            break;
        case AppRequest.REQ_USER_EXISTS:
            handleUserExists( req, data, msg);
            break;
        default:
            // Request types without a handler are answered as RESP_NOT_SUPPORTED, with the type
            // number in the message text.
            handleFailed(req, ResponseData.RESP_NOT_SUPPORTED, "Request is not supported: "
                    + req.requestType, msg);
            break;
        }
    }

    /**
     * True as soon as a token is held, whether or not the server still accepts it.
     */
    boolean isLoggedIn() {
        return oAuthData.containsToken();
    }

    /**
     * handleRefreshTokenOk and setLoggedInUser set a candidate token on the returned copy, and the
     * live oAuthData receives it only through setOauthToken.
     */
    OAuthData getOAuthData() {
        return oAuthData.copy();
    }

    /**
     * Renews the session by logging in again with the stored mobile number and password. If either
     * is missing, or the server rejects the login, the session is ended through logout.
     */
    private void handleRefreshToken() {

        StorageHandler sh = StorageHandler.getInstance(service);
        User user = sh.getUser();
        String password = getPassword();
        if (TextUtils.isEmpty(password) || user == null) {
            Log.w(tag, "handleRefreshToken: missing password or user, logout");
            logout();
            return;
        }
        // Sent on every attempt, including each delayed retry, because it comes before the network
        // check.
        service.notifyRefreshingToken();
        if (!isNetworkAvailable()) {
            // With no network the same message is posted again after MESSAGE_DELAY, and this
            // repeats until a connection exists.
            sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_TOKEN, AppService.MESSAGE_DELAY);
            return;
        }

        ResponseData resp = userConnection.login(getOAuthData(), user.mobileNumber, password);

        switch (resp.type) {
        case ResponseData.RESP_CONN_ERROR:
            sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_TOKEN, AppService.MESSAGE_DELAY);
            break;
        case ResponseData.RESP_OK:
            handleRefreshTokenOk(sh, resp);
            break;
        default:
            Log.w(tag, "handleRefreshToken: Error refreshing, logout: " + resp.toString());
            logout();
            break;
        }
    }

    /**
     * Does nothing when logged out. An error response that checkAuthError flags only notifies the
     * service, and the token is kept.
     */
    private void handleRefreshUser() {

        if (!isLoggedIn()) return;

        if (!isNetworkAvailable()) {
            sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_USER, AppService.MESSAGE_DELAY);
            return;
        }

        StorageHandler sh = StorageHandler.getInstance(service);
        ResponseData resp = userConnection.getUser(getOAuthData());

        switch (resp.type) {
            case ResponseData.RESP_CONN_ERROR:
                sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_USER, AppService.MESSAGE_DELAY);
                break;
            case ResponseData.RESP_OK:
                handleRefreshUserOk(sh, resp);
                break;
            default:
                if (checkAuthError(resp)) {
                    service.notifyAuthError();
                }
                break;
        }
    }

    /**
     * Clears local state without calling the server. The user record is deleted, token, password
     * and settings are cleared, and the service is told last.
     */
    private void handleProfileDeleted() {
        if (!isLoggedIn()) return;
        StorageHandler sh = StorageHandler.getInstance(service);
        sh.deleteUser();
        setOauthToken(null);
        storePassword(null);
        resetSettings();
        service.handleLoggedOut();
    }

    /**
     * Checks the new token by fetching the user with it on a copy. Only when that works are the
     * user and token saved and any queued refresh retries removed. An error other than a
     * connection error logs out.
     */
    private void handleRefreshTokenOk(StorageHandler sh, ResponseData resp) {

        String token = resp.getString("access_token");
        OAuthData od = getOAuthData();
        od.setToken(token);

        ResponseData ur = userConnection.getUser(od);
        switch (ur.type) {
        case ResponseData.RESP_CONN_ERROR:
            sendEmptyMessageDelayed(AppService.MESSAGE_REFRESH_TOKEN, AppService.MESSAGE_DELAY);
            break;
        case ResponseData.RESP_OK:
            User nu = (User) ur.getObject("user");

            // Must run before storeUser so that another account's local data and sync counters are
            // discarded before the new user is written.
            removePreviousUser(sh, nu);
            storeUser(sh, nu);

            setOauthToken(token);
            removeMessages(AppService.MESSAGE_REFRESH_TOKEN);

            service.handleLoggedIn();
            break;
        default:
            logout();
            break;
        }
    }

    /**
     * Overwrites the stored user with the server's version and leaves the token alone.
     */
    private void handleRefreshUserOk( StorageHandler sh, ResponseData resp ) {
        User nu = (User) resp.getObject("user");
        storeUser( sh, nu );
    }

    private void handleUserExists( AppRequest req, Bundle data, Message msg ) {

        String mobileNumber = data.getString("mobilenumber");
        // Each request that carries a mobile number rejects anything that fails the E164 check
        // before any network call.
        if (!(MsisdnUtils.validateE164(mobileNumber))) {
            handleFailed(req, ResponseData.RESP_INVALID_ARGUMENT,
                    "Phonenumber must be in the E164 format: " + mobileNumber, msg);
        } else if (checkNetworkConnection(req, msg)) {
            // Reports through handleUserExistsOk the "exists" flag from the server, returned as
            // result_userexists.
            ResponseData resp = userConnection.userExists(getOAuthData(), mobileNumber);
            switch (resp.type) {
                case ResponseData.RESP_OK:
                    handleUserExistsOk(req, resp, msg);
                    break;
                default:
                    handleFailed(req, resp.type, resp, msg, false);
                    break;
            }
        }
    }

    /**
     * The password is not validated here and goes to the server exactly as given.
     */
    private void handleLogin(AppRequest req, Bundle data, Message msg) {

        String mobileNumber = data.getString("mobilenumber");
        String password = data.getString("password");
        if (!(MsisdnUtils.validateE164(mobileNumber))) {
            handleFailed(req, ResponseData.RESP_INVALID_ARGUMENT,
                    "Phonenumber must be in the E164 format: " + mobileNumber, msg);
        } else if (checkNetworkConnection(req, msg)) {

            ResponseData resp = userConnection.login(getOAuthData(), mobileNumber, password);

            switch (resp.type) {
            case ResponseData.RESP_OK:
                handleLoginOk(req, password, resp, msg);
                break;
            default:
                handleFailed(req, resp.type, resp, msg, false);
                break;
            }
        }
    }

    private void handleSignupRequestCode(AppRequest req, Bundle data, Message msg) {
        String mobileNumber = data.getString("mobilenumber");
        // Signup never asks the user for a password. A random 16-character one is generated for
        // each request and is kept only if the server accepts the request.
        String password = ValueUtils.getRandomString(16);
        String externalAuthToken = data.getString("externalauthtoken");
        if (!(MsisdnUtils.validateE164(mobileNumber))) {
            handleFailed(req, ResponseData.RESP_INVALID_ARGUMENT,
                    "Phonenumber must be in the E164 format: " + mobileNumber, msg);
        } else if (checkNetworkConnection(req, msg)) {

            ResponseData resp = userConnection.signupRequestCode(getOAuthData(), mobileNumber, password, externalAuthToken);

            switch (resp.type) {
            case ResponseData.RESP_OK:
                handleSignupRequestCodeOK(req, resp, msg, password);
                break;
            default:
                handleFailed(req, resp.type, resp, msg, false);
                break;
            }
        }
    }

    private void handleSignupVerifyCode(AppRequest req, Bundle data, Message msg) {

        String mobileNumber = data.getString("mobilenumber");
        String verificationCode = data.getString("verificationcode");
        if (!(MsisdnUtils.validateE164(mobileNumber))) {
            handleFailed(req, ResponseData.RESP_INVALID_ARGUMENT,
                    "Phonenumber must be in the E164 format: " + mobileNumber, msg);
        } else if (checkNetworkConnection(req, msg)) {

            // A null password is passed because signup already set one in the request step. Reset
            // verification passes the new password instead.
            ResponseData resp = userConnection.confirmCode(getOAuthData(), mobileNumber, null, verificationCode);

            switch (resp.type) {
            case ResponseData.RESP_OK:
                handleSignupVerifyCodeOK(req, resp, msg);
                break;
            default:
                handleFailed(req, resp.type, resp, msg, false);
                break;
            }
        }
    }

    /**
     * The password is saved first, so a later handleSignupVerifyCode can read it back through
     * getPassword. A CONFIRMED status logs in at once with cd.accessToken. Any other status
     * returns the confirm data and waits for the code step. Both branches put result_confirmdata
     * into the reply.
     */
    private void handleSignupRequestCodeOK(AppRequest req, ResponseData resp, Message msg, String password) {

        storePassword(password);

        ConfirmData cd = (ConfirmData) resp.getObject("confirmdata");
        if (cd.confirmStatus == ConfirmData.ConfirmStatus.CONFIRMED) {
            msg.getData().putParcelable("result_confirmdata", cd);
            setLoggedInUser(req, password, resp, msg, cd.accessToken);
        } else {
            msg.getData().putParcelable("result_confirmdata", cd);
            notifyListener(AppRequest.STATUS_FINISHED, req, msg);
        }
    }

    /**
     * Depends on the password saved by handleSignupRequestCodeOK. If none is stored, null is
     * passed on and stored as the password.
     */
    private void handleSignupVerifyCodeOK(AppRequest req, ResponseData resp, Message msg) {

        String token = resp.getString("access_token");
        String password = getPassword();

        setLoggedInUser(req, password, resp, msg, token);
    }

    /**
     * The stored user is deleted and settings are reset unless it has the same id as the incoming
     * one. For example, stored id "a" with new id "b" clears both, stored "a" with new "a" keeps
     * the data, and an empty store also triggers the reset.
     */
    private void removePreviousUser(StorageHandler sh, User newUser) {
        User user = sh.getUser();
        if (user == null || !user.id.equals(newUser.id)) {
            sh.deleteUser();
            resetSettings();
        }
    }

    private void handleUserExistsOk( AppRequest req, ResponseData resp, Message msg ) {

        boolean exists = resp.getBoolean("exists");
        msg.getData().putBoolean("result_userexists", exists);
        notifyListener(AppRequest.STATUS_FINISHED, req, msg);
    }

    /**
     * Hands the server's confirm data back to the caller, which then needs the verify-code request
     * to finish the reset.
     */
    private void handleResetPasswordRequestOk(AppRequest req, ResponseData resp, Message msg) {

        ConfirmData cd = (ConfirmData) resp.getObject("confirmdata");

        msg.getData().putParcelable("result_confirmdata", cd);
        notifyListener(AppRequest.STATUS_FINISHED, req, msg);
    }

    private void handleLoginOk(AppRequest req, String password, ResponseData resp, Message msg) {

        String token = resp.getString("access_token");

        setLoggedInUser(req, password, resp, msg, token);
    }

    /**
     * Fetches the user with the candidate token before saving anything. On success it removes any
     * previous user, stores the new one, commits token and password, replies with result_user, and
     * only then calls service.handleLoggedIn. On failure nothing is saved, and the current
     * session, if any, stays in place.
     */
    private void setLoggedInUser(AppRequest req, String password, ResponseData resp, Message msg, String token) {

        OAuthData od = getOAuthData();
        od.setToken(token);

        ResponseData ur = userConnection.getUser(od);
        switch (ur.type) {
        case ResponseData.RESP_OK:
            User nu = (User) ur.getObject("user");

            StorageHandler sh = StorageHandler.getInstance(service);

            removePreviousUser(sh, nu);
            storeUser(sh, nu);

            setOauthToken(token);
            storePassword(password);

            msg.getData().putParcelable("result_user", nu);
            notifyListener(AppRequest.STATUS_FINISHED, req, msg);
            service.handleLoggedIn();
            break;
        default:
            handleFailed(req, ur.type, ur, msg);
            break;
        }
    }

    /**
     * A logout while not logged in is reported through handleNotLoggedIn rather than treated as
     * success.
     */
    private void handleLogout(AppRequest req, Message msg) {

        if (!isLoggedIn()) {
            handleNotLoggedIn(req, msg);
            return;
        }

        logout();
        notifyListener(AppRequest.STATUS_FINISHED, req, msg);
    }

    private void logout() {
        // The copy is taken before the token is cleared, so the server logout still carries the
        // old token.
        final OAuthData d = getOAuthData();
        setOauthToken(null);
        storePassword(null);

        // the server logout is sent without a listener for its result
        userConnection.logout(d, null);

        // The user record and settings are kept, so when the same account logs in again
        // removePreviousUser finds a matching id and its local data is reused.
        service.handleLoggedOut();
    }

    /**
     * The server delete comes first. Local data, token, password and settings are cleared only
     * after RESP_OK, and a failed delete leaves the session intact.
     */
    private void handleDeleteUser(AppRequest req, Message msg) {

        if (!isLoggedIn()) {
            handleNotLoggedIn(req, msg);
        } else if (checkNetworkConnection(req, msg)) {
            ResponseData resp = userConnection.deleteUser(getOAuthData());

            switch (resp.type) {
            case ResponseData.RESP_OK:
                StorageHandler sh = StorageHandler.getInstance(service);
                sh.deleteUser();

                setOauthToken(null);
                storePassword(null);
                resetSettings();

                service.handleLoggedOut();
                notifyListener(AppRequest.STATUS_FINISHED, req, msg);
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
                break;
            }
        }
    }

    private void handleResetPasswordRequest(AppRequest req, Bundle data, Message msg) {

        String mobileNumber = data.getString("mobilenumber");
        String password = data.getString("password");
        if (!(MsisdnUtils.validateE164(mobileNumber))) {
            handleFailed(req, ResponseData.RESP_INVALID_ARGUMENT,
                    "Phonenumber must be in the E164 format: " + mobileNumber, msg);
        } else if (checkNetworkConnection(req, msg)) {

            // The only account call here made without OAuth data. The password from the request is
            // sent along with the number.
            ResponseData resp = userConnection.resetPasswordRequest(mobileNumber, password);

            switch (resp.type) {
            case ResponseData.RESP_OK:
                handleResetPasswordRequestOk(req, resp, msg);
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
                break;
            }
        }
    }

    private void handleResetPasswordVerifyCode(AppRequest req, Bundle data, Message msg) {

        String mobileNumber = data.getString("mobilenumber");
        String verificationCode = data.getString("verificationcode");
        String newPassword = data.getString("password");
        if (!(MsisdnUtils.validateE164(mobileNumber))) {
            handleFailed(req, ResponseData.RESP_INVALID_ARGUMENT,
                    "Phonenumber must be in the E164 format: " + mobileNumber, msg);
        } else if (checkNetworkConnection(req, msg)) {
            // On success the user is logged in with the new password and the returned access
            // token, through the same path as login.
            ResponseData resp = userConnection.confirmCode(getOAuthData(), mobileNumber, newPassword, verificationCode);

            switch (resp.type) {
            case ResponseData.RESP_OK:
                handleResetPasswordVerifyCodeOK(req, newPassword, resp, msg);
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
                break;
            }
        }
    }

    /**
     * The stored password is replaced only after the server accepts the change, so later token
     * refreshes use the password the server now holds.
     */
    private void handleChangePassword(AppRequest req, Bundle data, Message msg) {

        if (!isLoggedIn()) {
            handleNotLoggedIn(req, msg);
        } else if (checkNetworkConnection(req, msg)) {
            String newPassword = data.getString("password");
            ResponseData resp = userConnection.changePassword(getOAuthData(), newPassword);

            switch (resp.type) {
            case ResponseData.RESP_OK:
                handleChangePasswordOk(req, newPassword, resp, msg);
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
                break;
            }
        }
    }

    private void handleUpdateUserDetails(AppRequest req, Bundle data, Message msg) {

        if (!isLoggedIn()) {
            handleNotLoggedIn(req, msg);
        } else {
            String firstName = data.getString("firstname");
            String lastName = data.getString("lastname");

            // Update local database first
            StorageHandler sh = StorageHandler.getInstance(service);
            User user = sh.getUser();
            user.firstName = firstName;
            user.lastName = lastName;
            storeUser(sh, user);

            if (checkNetworkConnection(req, msg)) {
                // Update Server
                ResponseData resp = userConnection.updateUser(getOAuthData(), firstName, lastName);
                switch (resp.type) {
                case ResponseData.RESP_OK:
                    handleUpdateUserDetailsOK(req, resp, msg);
                    break;
                default:
                    handleFailed(req, resp.type, resp, msg);
                    break;
                }
            }
        }
    }

    /**
     * Changing the avatar takes three steps: request an upload URL for the file type, upload the
     * scaled image bytes to it, then pass the returned object URL to the account endpoint. The
     * local avatarUrl is set to the source uri before any of this and is kept even if a later step
     * fails.
     */
    private void handleUpdateUserAvatar(AppRequest req, Bundle data, Message msg) {

        if (!isLoggedIn()) {
            handleNotLoggedIn(req, msg);
        } else {
            String uri = data.getString("useravatar");
            String mimeType = data.getString("mimetype");
            String objectUrl;
            String uploadUrl;

            MimeTypeMap map = MimeTypeMap.getSingleton();

            byte[] buf;
            Throwable loadException = null;

            // Update local database first
            StorageHandler sh = StorageHandler.getInstance(service);
            User user = sh.getUser();
            user.avatarUrl = uri;
            storeUser(sh, user);

            try {
                buf = loadImageData(uri, AppService.IMAGE_MAX_WIDTH);
                // After a successful load the type is always image/jpeg, so the mimetype value
                // from the request is never sent.
                mimeType = "image/jpeg";
            } catch (OutOfMemoryError e) {
                buf = null;
                loadException = e;
            } catch (SecurityException e) {
                buf = null;
                loadException = e;
            } catch (IOException e) {
                buf = null;
                loadException = e;
            }

            // Load failures, including running out of memory, are reported as RESP_INTERNAL_ERROR
            // before any network use.
            if (loadException != null) {
                handleFailed(req, ResponseData.RESP_INTERNAL_ERROR, loadException, msg);
                return;
            }

            if (!checkNetworkConnection(req, msg))
                return;

            ResponseData resp = sysConnection.uploadUrl(
                    getOAuthData(),
                    map.getExtensionFromMimeType(mimeType),
                    mimeType);

            switch (resp.type) {
            case ResponseData.RESP_OK:
                uploadUrl = resp.getString("upload_url");
                objectUrl = resp.getString("object_url");

                // Upload Avatar First
                resp = sysConnection.uploadFile(
                        getOAuthData(), uploadUrl, mimeType, buf);
                switch (resp.type) {
                case ResponseData.RESP_OK:
                    handleUploadUserAvatarOK(req, msg, objectUrl);
                    break;
                default:
                    handleFailed(req, resp.type, resp, msg);
                    break;
                }
                break;
            default:
                handleFailed(req, resp.type, resp, msg);
                break;
            }
        }
    }

    /**
     * Logs in with the password chosen in the reset request, so later token refreshes use it.
     */
    private void handleResetPasswordVerifyCodeOK(AppRequest req, String password, ResponseData resp, Message msg) {
        String token = resp.getString("access_token");
        setLoggedInUser(req, password, resp, msg, token);
    }

    private void handleChangePasswordOk(AppRequest req, String password, ResponseData resp, Message msg) {

        User nu = (User) resp.getObject("user");
        StorageHandler sh = StorageHandler.getInstance(service);

        storeUser(sh, nu);
        storePassword(password);

        notifyListener(AppRequest.STATUS_FINISHED, req, msg);
    }

    private void handleUpdateUserDetailsOK(AppRequest req, ResponseData resp, Message msg) {

        User user = (User) resp.getObject("user");
        StorageHandler sh = StorageHandler.getInstance(service);

        storeUser(sh, user);

        notifyListener(AppRequest.STATUS_FINISHED, req, msg);
    }

    /**
     * Final step of the avatar upload: stores the user returned after the server records the
     * object URL.
     */
    private void handleUploadUserAvatarOK(
            AppRequest req, Message msg, String objectUrl) {

        User user;
        ResponseData resp = userConnection.updateUserAvatar(getOAuthData(), objectUrl);

        switch (resp.type) {
        case ResponseData.RESP_OK:
            user = (User) resp.getObject("user");
            StorageHandler sh = StorageHandler.getInstance(service);
            storeUser(sh, user);
            notifyListener(AppRequest.STATUS_FINISHED, req, msg);
            break;
        default:
            handleFailed(req, resp.type, resp, msg);
            break;
        }
    }

    /**
     * Keeps the in-memory token and the saved preference equal. Passing null clears both, and
     * commit writes the preference before returning.
     */
    private void setOauthToken(String token) {
        oAuthData.setToken(token);
        SharedPreferences settings = service.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("oauthsessiontoken", token);
        editor.commit();
    }

    /**
     * Also sets the "hasusername" flag from whether the user has a first name.
     */
    private void storeUser(StorageHandler sh, User user) {
        sh.storeUser(user);
        SharedPreferences settings = service.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("hasusername", user.hasFirstName());
        editor.commit();
    }

    /**
     * Null clears the saved password. Other values are encrypted when encryptionHandler exists and
     * stored as given when it does not.
     */
    private void storePassword(String password) {

        SharedPreferences settings = service.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        String storable = password;

        if( password != null && encryptionHandler != null ) {
            storable = encryptionHandler.encryptWithDESNoError(password);
        }
        editor.putString("password", storable);
        editor.commit();
    }

    /**
     * Zeroes the sync counters and refresh timestamps, sets hasusername to false and clears
     * registration_id. It runs whenever the account changes or is deleted.
     */
    private void resetSettings() {
        SharedPreferences settings = service.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("syncmessages", 0);
        editor.putInt("msgdeliveriesinit", 0);
        editor.putInt("conversationsinit", 0);
        editor.putLong("conversationsrefreshedtime", 0L);
        editor.putLong("importrefreshedtime", 0L);
        editor.putBoolean("hasusername", false);
        editor.putString("registration_id", null);
        editor.commit();
    }

    /**
     * Decrypts only when encryptionHandler exists. A value saved while the handler was present
     * therefore reads back correctly only if the handler is built again with the same key.
     */
    private String getPassword() {
        SharedPreferences settings = service.getSharedPreferences();
        String password = settings.getString("password", null);

        if( password != null && encryptionHandler != null ) {
            password = encryptionHandler.decryptWithDESNoError(password);
        }
        return password;
    }
}
