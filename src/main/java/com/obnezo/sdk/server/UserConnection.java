/*
 * Calls the account endpoints of a JSON web service under serverUrl. These cover existence checks,
 * login and logout, signup and code confirmation, password reset and change, profile read, update
 * and deletion, and friend lookup. Each public method checks its arguments before any network
 * work, builds the path with Uri.Builder, opens a connection through ServerConnection helpers,
 * writes a UTF-8 JSON body for POST and PUT, and branches on the status code. HTTP 200 goes to a
 * private handle...Ok parser, any other status goes to handleErrorResponse, and any thrown
 * Exception goes to handleException. Each call overwrites the inherited conn, in and out fields
 * and releases them with close() in finally, so calls on one instance share that state.
 */
package com.obnezo.sdk.server;

import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.sdk.data.ConfirmData;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserConnection extends ServerConnection {
    /**
     * Passed to the superclass constructor together with the base URL. It is public, so other code
     * can use the same tag.
     */
    public static final String TAG = "idtm_UserConnection";

    /**
     * Keys used in request bodies and when reading response JSON. CONFIRM_MSISDN and MSISDNS hold
     * the same string as MSISDN, so all three name one JSON key.
     */
    private static final String MSISDN = "msisdn";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String CONSUMER_KEY = "consumer_key";
    private static final String UDID = "udid";
    private static final String ID = "id";
    private static final String FIRSTNAME = "firstname";
    private static final String LASTNAME = "lastname";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String CONFIRM_MSISDN = "msisdn";
    private static final String CONFIRM_TYPE = "confirmation_type";
    private static final String CONFIRM_STATUS = "status";
    private static final String CONFIRM_VIA = "confirmation_via";
    private static final String CONFIRM_RETRYCOUNT = "retry_count";
    private static final String VERIFICATION_CODE = "verification_code";
    private static final String AVATAR_URL = "avatar_url";
    /**
     * Key for discoverFriends, whose value is one comma-joined string of numbers rather than a
     * JSON array.
     */
    private static final String MSISDNS = "msisdn";
    private static final String AUTHORIZATION = "authorization";
    private static final String EXTERNAL_AUTH_TOKEN = "external_auth_token";

    /**
     * Checked only by login and changePassword, so "ab" is rejected and "abc" passes.
     * resetPasswordRequest only requires a non-empty password, and signupRequestCode and
     * confirmCode do not check its length.
     */
    public static final int MIN_PASSWORD_LENGTH = 3;

    /**
     * baseURL becomes the serverUrl that every method parses and extends with path segments.
     */
    public UserConnection(String baseURL) {
        super(baseURL, TAG);
    }

    /**
     * GETs account/<mobileNumber>/exists with the session token attached. On 200 it returns a
     * ResponseData whose "exists" entry holds the boolean read from the body.
     */
    public ResponseData userExists(OAuthData data, String mobileNumber) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        }

        try {
            // appendPath percent-encodes the segment, so a number containing '/' stays one path
            // segment instead of adding levels.
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath(mobileNumber).appendPath("exists").build();

            String inputURL = url.toString();

            conn = createGetConnection(inputURL);

            // Runs before connect(), because HttpURLConnection accepts request properties only
            // until the connection is open.
            setSessionToken(conn, data);
            conn.connect();

            int responseCode = conn.getResponseCode();
            ResponseData response;
            // Only 200 is treated as success. A 201 or 204 falls through to handleErrorResponse
            // even though it is a 2xx code.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    response = handleUserExistsOk(buffer);
                    break;
                }
                default: {
                    response = handleErrorResponse("userExists", responseCode, conn);
                }
            }
            return response;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            // Runs on every exit after validation, including the early returns inside try, so the
            // connection fields are released before the next call reuses them.
            close();
        }
    }

    /**
     * POSTs to account/login with a password grant type. Unlike userExists, it does not attach a
     * session token; the consumer key travels in the body instead. On 200 it returns the access
     * token found in the response.
     */
    public ResponseData login(OAuthData data, String mobileNumber, String password) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        } else if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return invalidArgumentResponse("password cannot not be null or have less then " + MIN_PASSWORD_LENGTH + " characters");
        }
        try {
            Uri e = Uri.parse(serverUrl)
                    .buildUpon().appendPath("account")
                    .appendPath("login").build();

            String inputFeedUrl = e.toString();

            String json;
            try {
                // The mobile number is sent under the "username" key, not "msisdn". A body looks
                // like {"password":…,"username":…,"consumer_key":…}.
                JSONObject params = new JSONObject();
                params.put(PASSWORD, password);
                params.put(USERNAME, mobileNumber);
                params.put(CONSUMER_KEY, data.consumerKey);

                json = params.toString();
            } catch (JSONException jse) {
                // Returns before any connection is created. The outer finally still runs close().
                return new ResponseData(-13, jse);
            }
            conn = createJSONPostConnection(inputFeedUrl);

            // Set before getOutputStream below, since obtaining the output stream opens the
            // connection, and request settings are fixed from then on.
            setOauthGrantType(conn, "password");

            // Closing the stream finishes the request body before the response code is read.
            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            // Has no effect once getOutputStream has opened the connection; HttpURLConnection
            // ignores connect() on an open connection.
            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    return handleLoginOk(buffer);
                }
                default:
                    return handleErrorResponse("Login", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * GETs account/logout with the session token. It returns notLoggedInResponse without any
     * network call when data holds no token. On 200 the body must carry status "ok" to yield code
     * 200.
     */
    public ResponseData logout(OAuthData data, String pushId) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (!data.containsToken()) {
            return notLoggedInResponse();
        }
        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("logout").build();

            String inputURL = url.toString();

            conn = createGetConnection(inputURL);

            setSessionToken(conn, data);
            conn.connect();

            int responseCode = conn.getResponseCode();
            ResponseData response;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    response = handleLogoutOk(buffer);
                    break;
                }
                default:
                    response = handleErrorResponse("Logout", responseCode, conn);
            }
            return response;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Sends DELETE to account/me, the same path that getUser, changePassword, updateUser and
     * updateUserAvatar use with GET or PUT. It requires a token before any request is made.
     */
    public ResponseData deleteUser(OAuthData data) {
        if (data == null) {
            return invalidArgumentResponse("OAuthData cannot be null.");
        } else if (!data.containsToken()) {
            return notLoggedInResponse();
        }
        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me").build();

            String inputURL = url.toString();

            conn = createDeleteConnection(inputURL);

            setSessionToken(conn, data);
            conn.connect();

            int responseCode = conn.getResponseCode();
            ResponseData response;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    response = handleDeleteUserOk(buffer);
                    break;
                }
                default:
                    response = handleErrorResponse("deleteUser", responseCode, conn);
            }
            return response;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Takes no OAuthData and sets no session token, so this GET carries only the number and the
     * confirmation type. On 200 it returns the confirmation_via value from the body.
     */
    public ResponseData confirmationMethod(String mobileNumber, String option) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("msisdn cannot be null or empty");
        } else if (!("signup".equals(option) || "reset_password".equals(option))) {
            return invalidArgumentResponse("unsupported confirmation type: " + option + ", should be either signup or reset_password");
        }
        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account")
                    .appendPath(mobileNumber)
                    .appendPath("confirmationmethod")
                    .appendQueryParameter("confirmation_type", option).build();

            String inputURL = url.toString();
            conn = createGetConnection(inputURL);
            conn.connect();

            int responseCode = conn.getResponseCode();
            ResponseData response;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    response = handleConfirmationMethodOk(buffer);
                    break;
                }
                default:
                    response = handleErrorResponse("", responseCode, conn);
            }

            return response;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * POSTs to account/signup without a session token. The body always has the consumer key and
     * number, and adds the external auth token and password only when given. On 200 it returns the
     * parsed ConfirmData under "confirmdata".
     */
    public ResponseData signupRequestCode(OAuthData data, String mobileNumber, String password, String authToken) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        }
        try {
            Uri e = Uri.parse(serverUrl)
                    .buildUpon().appendPath("account")
                    .appendPath("signup").build();

            String inputFeedUrl = e.toString();

            String json;
            try {
                JSONObject ex = new JSONObject();
                ex.put(CONSUMER_KEY, data.consumerKey);
                ex.put(MSISDN, mobileNumber);
                // TextUtils.isEmpty is true for both null and "", so either value leaves the key
                // out of the body instead of sending an empty value.
                if( !TextUtils.isEmpty(authToken) ) {
                    ex.put(EXTERNAL_AUTH_TOKEN, authToken);
                }
                if( !TextUtils.isEmpty(password) ) {
                    ex.put(PASSWORD, password);
                }
                json = ex.toString();
            } catch (JSONException jse) {
                return new ResponseData(-13, jse);
            }
            conn = createJSONPostConnection(inputFeedUrl);

            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    return handleSignUpRequestCodeOk(buffer);
                }
                default:
                    return handleErrorResponse("SignupRequestCode", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * POSTs the number, verification code and consumer key to account/confirm without a session
     * token. On 200 it returns the access_token from the body.
     */
    public ResponseData confirmCode(OAuthData data, String mobileNumber, String password, String verificationCode) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("Mobilenumber cannot not be null or empty");
        } else if (verificationCode == null || verificationCode.length() == 0) {
            return invalidArgumentResponse("verificationCode cannot not be null or empty");
        }
        try {
            Uri e = Uri.parse(serverUrl)
                    .buildUpon().appendPath("account")
                    .appendPath("confirm").build();

            String inputFeedUrl = e.toString();

            String json;
            try {
                JSONObject ex = new JSONObject();
                ex.put(MSISDN, mobileNumber);
                ex.put(VERIFICATION_CODE, verificationCode);
                ex.put(CONSUMER_KEY, data.consumerKey);
                // The password is optional here. For example, with password "" the body has only
                // msisdn, verification_code and consumer_key.
                if(password != null && !password.isEmpty()) {
                    ex.put(PASSWORD, password);
                }
                json = ex.toString();
            } catch (JSONException jse) {
                return new ResponseData(-13, jse);
            }
            conn = createJSONPostConnection(inputFeedUrl);

            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    return handleConfirmCodeOk(buffer);
                }
                default:
                    return handleErrorResponse("SignupVerifyCode", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * POSTs a number and new password to account/resetpassword. It needs no OAuthData or token. On
     * 200 the body is parsed into ConfirmData, the same shape signupRequestCode returns.
     */
    public ResponseData resetPasswordRequest(String mobileNumber, String password) {
        if (mobileNumber == null || mobileNumber.length() == 0) {
            return invalidArgumentResponse("Msisdn cannot not be null or empty");
        } else if (password == null || password.length() == 0) {
            return invalidArgumentResponse("Password cannot not be null or empty");
        }
        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account")
                    .appendPath("resetpassword").build();

            String inputFeedUrl = url.toString();

            String json;
            try {
                JSONObject ex = new JSONObject();
                ex.put(MSISDN, mobileNumber);
                ex.put(PASSWORD, password);

                json = ex.toString();
            } catch (JSONException jse) {
                return new ResponseData(-13, jse);
            }
            conn = createJSONPostConnection(inputFeedUrl);

            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    return handleResetPasswordRequestOk(buffer);
                }
                default:
                    return handleErrorResponse("ResetPasswordRequest", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }

    }

    /**
     * PUTs {"password":…} to account/me with the session token. Argument checks come before the
     * token check, so a two-character password from a logged-out user returns
     * invalidArgumentResponse, not notLoggedInResponse.
     */
    public ResponseData changePassword(OAuthData data, String newPassword) {
        if (data == null) {
            return invalidArgumentResponse("OAuthData cannot be null.");
        } else if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            return invalidArgumentResponse("newPassword cannot not be null or have less then " + MIN_PASSWORD_LENGTH + " characters");
        } else if (!data.containsToken()) {
            return notLoggedInResponse();
        }
        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me").build();

            String inputFeedUrl = url.toString();

            String json;
            try {
                JSONObject e = new JSONObject();
                e.put(PASSWORD, newPassword);

                json = e.toString();
            } catch (JSONException jse) {
                return new ResponseData(-13, jse);
            }
            // PUT rather than POST, and the same account/me path used for profile updates, so the
            // server tells them apart only by the body keys.
            conn = createJSONPutConnection(inputFeedUrl);

            setSessionToken(conn, data);

            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    return handleChangePasswordOk(buffer);
                }
                default:
                    return handleErrorResponse("ChangePassword", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }


    /**
     * GETs account/me with the session token. On 200 it returns a User built by parseUser under
     * the "user" key.
     */
    public ResponseData getUser(OAuthData data) {
        if (data == null) {
            return invalidArgumentResponse("OAuthData cannot be null.");
        } else if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me").build();

            String inputFeedUrl = url.toString();

            conn = createGetConnection(inputFeedUrl);

            setSessionToken(conn, data);
            conn.connect();

            int responseCode = conn.getResponseCode();
            ResponseData response;
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);

                    response = handleGetUserOk(buffer);

                    break;
                }
                default:
                    response = handleErrorResponse("getUser", responseCode, conn);
            }

            return response;
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * PUTs first and last name to account/me with the session token. On 200 it returns the updated
     * User under "user".
     */
    public ResponseData updateUser(OAuthData data, String firstName, String lastName) {

        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (firstName != null && firstName.length() == 0) {
            return invalidArgumentResponse("First name cannot be null or empty.");
        } else if (!data.containsToken()) {
            return notLoggedInResponse();
        }
        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me").build();

            String inputPutUrl = url.toString();

            String json;
            try {
                JSONObject e = new JSONObject();
                // Android's JSONObject.put removes the key when the value is null, so null names
                // are left out. With both names null, the body sent is {}.
                e.put(FIRSTNAME, firstName);
                e.put(LASTNAME, lastName);

                json = e.toString();
            } catch (JSONException jse) {
                return new ResponseData(-13, jse);
            }
            conn = createJSONPutConnection(inputPutUrl);

            setSessionToken(conn, data);

            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);

                    return handleUpdateUserOK(buffer);
                }
                default:
                    return handleErrorResponse("updateUser", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * PUTs {"avatar_url":…} to account/me. A null avatarUrl passes the check and, through
     * JSONObject.put, gives the body {}, while "" is rejected.
     */
    public ResponseData updateUserAvatar(OAuthData data, String avatarUrl) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (avatarUrl != null && avatarUrl.length() == 0) {
            return invalidArgumentResponse("Avatar url cannot be null or empty.");
        } else if (!data.containsToken()) {
            return notLoggedInResponse();
        }

        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("me").build();

            String inputPutUrl = url.toString();

            String json;
            try {
                JSONObject e = new JSONObject();
                e.put(AVATAR_URL, avatarUrl);
                json = e.toString();
            } catch (JSONException jse) {
                return new ResponseData(-13, jse);
            }
            conn = createJSONPutConnection(inputPutUrl);

            setSessionToken(conn, data);

            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);

                    return handleUpdateUserAvatarOK(buffer);
                }
                default:
                    return handleErrorResponse("updateUserAvatar", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * POSTs the numbers to account/friends with the session token. The argument checks cover null
     * data and an empty list, but not whether data holds a token.
     */
    public ResponseData discoverFriends(OAuthData data, List<String> mobileNumbers) {
        if (data == null) {
            return invalidArgumentResponse("data cannot be null.");
        } else if (mobileNumbers == null || mobileNumbers.isEmpty()) {
            return invalidArgumentResponse("Msisdns cannot not be null or empty");
        }
        try {
            Uri url = Uri.parse(serverUrl).buildUpon()
                    .appendPath("account").appendPath("friends").build();

            String inputFeedUrl = url.toString();

            String json;
            try {
                JSONObject e = new JSONObject();
                // ["111","222"] becomes "111,222", sent as {"msisdn":"111,222"}. A null element in
                // the list appears as the text "null".
                String msisdnStr = TextUtils.join(",", mobileNumbers);
                e.put(MSISDNS, msisdnStr);
                json = e.toString();
            } catch (JSONException jse) {
                return new ResponseData(-13, jse);
            }
            conn = createJSONPostConnection(inputFeedUrl);

            setSessionToken(conn, data);

            out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    in = conn.getInputStream();
                    String buffer = readInputStream(in);
                    return handleDiscoverFriendsOk(buffer);
                }
                default:
                    return handleErrorResponse("DiscoverFriends", responseCode, conn);
            }
        } catch (Exception e) {
            return handleException(e);
        } finally {
            close();
        }
    }

    /**
     * Builds a 200 response whose only entry is the access_token, read with getStringNotNull. A
     * body that is not a JSON object throws JSONException to the caller's catch.
     */
    private ResponseData handleLoginOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        String accessToken = getStringNotNull(ACCESS_TOKEN, o);
        ResponseData resp = new ResponseData(200);
        resp.put(ACCESS_TOKEN, accessToken);
        return resp;
    }

    /**
     * Copies the "exists" boolean into the response under the same key.
     */
    private ResponseData handleUserExistsOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        boolean status = getBoolean("exists", o);
        ResponseData resp = new ResponseData(200);
        resp.put("exists", status);
        return resp;
    }

    /**
     * Maps a logout body to code 200 when its status is "ok", and to -12 with the received status
     * in the message otherwise.
     */
    private ResponseData handleLogoutOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        String status = getString(CONFIRM_STATUS, o);
        ResponseData resp;
        // Constant-first equals, so a null status also reaches the -12 branch instead of throwing.
        if ("ok".equals(status)) {
            resp = new ResponseData(200);
        } else {
            resp = new ResponseData(-12, "Incorrect logout status: " + status);
        }
        return resp;
    }

    /**
     * Returns 200 for any body; deleteUser still reads the stream before calling this.
     */
    @SuppressWarnings("UnusedParameters")
    private ResponseData handleDeleteUserOk(String data) throws JSONException {
        return new ResponseData(200);
    }

    /**
     * JSONObject.getString throws JSONException when confirmation_via is missing, and
     * confirmationMethod turns that into handleException's result.
     */
    private ResponseData handleConfirmationMethodOk(String data) throws JSONException {
        JSONObject buf = new JSONObject(data);
        String confirmationVia = buf.getString(CONFIRM_VIA);
        ResponseData resp = new ResponseData(200);
        resp.put(CONFIRM_VIA, confirmationVia);
        return resp;
    }

    /**
     * Wraps parseConfirmData's result under "confirmdata" with code 200.
     */
    private ResponseData handleSignUpRequestCodeOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        ConfirmData cd = parseConfirmData(o);

        ResponseData resp = new ResponseData(200);
        resp.put("confirmdata", cd);
        return resp;
    }

    /**
     * Reads four required strings, converts three of them to ConfirmData enums, and adds an
     * optional access token nested under "authorization". Any unknown enum value throws
     * JSONException, which fails the whole call.
     */
    private ConfirmData parseConfirmData(JSONObject obj) throws JSONException {
        String msisdn = getStringNotNull(CONFIRM_MSISDN, obj);
        String status = getStringNotNull(CONFIRM_STATUS, obj);
        String via = getStringNotNull(CONFIRM_VIA, obj);
        String type = getStringNotNull(CONFIRM_TYPE, obj);
        // optInt falls back to 0 when retry_count is absent or cannot be read as a number, so it
        // never throws.
        int retryCount = obj.optInt(CONFIRM_RETRYCOUNT, 0);
        String accessToken = null;


        // The checks run in the order type, status, via, so when several values are unknown the
        // exception names the type first.
        ConfirmData.ConfirmType ct = ConfirmData.getConfirmType(type);
        if (ct == null) {
            throw new JSONException("Invalid value for: " + CONFIRM_TYPE + ", " + type);
        }

        ConfirmData.ConfirmStatus cs = ConfirmData.getConfirmStatus(status);
        if (cs == null) {
            throw new JSONException("Invalid value for: " + CONFIRM_STATUS + "," + status);
        }


        ConfirmData.ConfirmVia cv = ConfirmData.getConfirmVia(via);
        if (cv == null) {
            throw new JSONException("Invalid value for: " + CONFIRM_VIA + ", " + via);
        }

        // The token is read only when containsKeyValue finds "authorization"; otherwise
        // accessToken stays null in the ConfirmData. getJSONObject throws if the value is not an
        // object.
        if( containsKeyValue(obj, AUTHORIZATION) ) {
           JSONObject auth = obj.getJSONObject(AUTHORIZATION);
            accessToken = getStringNotNull(ACCESS_TOKEN, auth);
        }

        ConfirmData cd = new ConfirmData(msisdn,ct, cv, cs, retryCount, accessToken);

        return cd;
    }

    /**
     * Uses getString rather than getStringNotNull, unlike handleLoginOk.
     */
    private ResponseData handleConfirmCodeOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(200);

        JSONObject buf = new JSONObject(data);
        String token = getString(ACCESS_TOKEN, buf);
        resp.put(ACCESS_TOKEN, token);

        return resp;
    }

    /**
     * Same parsing as handleSignUpRequestCodeOk, so a reset response must carry the same four
     * confirmation fields.
     */
    private ResponseData handleResetPasswordRequestOk(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        ConfirmData cd = parseConfirmData(o);

        ResponseData resp = new ResponseData(200);
        resp.put("confirmdata", cd);
        return resp;
    }

    /**
     * The changed password is not echoed back; the response body is read as a user profile.
     */
    private ResponseData handleChangePasswordOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(200);
        JSONObject o = new JSONObject(data);
        com.obnezo.sdk.data.User user = parseUser(o);
        resp.put("user", user);

        return resp;
    }

    private ResponseData handleUpdateUserOK(String data) throws JSONException {
        ResponseData resp = new ResponseData(200);

        JSONObject buf = new JSONObject(data);
        com.obnezo.sdk.data.User user = parseUser(buf);
        resp.put("user", user);

        return resp;
    }

    private ResponseData handleGetUserOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(200);
        JSONObject o = new JSONObject(data);
        com.obnezo.sdk.data.User user = parseUser(o);
        resp.put("user", user);
        return resp;
    }

    private ResponseData handleUpdateUserAvatarOK(String data) throws JSONException {
        ResponseData resp = new ResponseData(200);
        JSONObject o = new JSONObject(data);
        com.obnezo.sdk.data.User user = parseUser(o);
        resp.put("user", user);
        return resp;
    }

    /**
     * Always returns code 200 with no entries; the response body is not parsed.
     */
    private ResponseData handleDiscoverFriendsOk(String data) throws JSONException {
        ResponseData resp = new ResponseData(200);

        return resp;
    }

    /**
     * Builds a User from five top-level keys, each read with getString, and assigns its public
     * fields directly. The mobile number comes from the "msisdn" key.
     */
    private com.obnezo.sdk.data.User parseUser(JSONObject obj) throws JSONException {
        com.obnezo.sdk.data.User user = new com.obnezo.sdk.data.User();

        user.id = getString(ID, obj);
        user.mobileNumber = getString(MSISDN, obj);
        user.firstName = getString(FIRSTNAME, obj);
        user.lastName = getString(LASTNAME, obj);
        user.avatarUrl = getString(AVATAR_URL, obj);

        return user;
    }
}
