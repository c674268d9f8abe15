/*
 * Validation failure raised as a ServiceException, with string constants that name the checked
 * fields and give reason codes that callers can compare against. Which public field gets filled
 * depends on the constructor: the message-only one copies the message into validationMessage, and
 * the cause-and-body one stores the raw response body.
 */
package com.talnorio.api.exceptions;

public class ValidationException extends ServiceException {
    private static final long serialVersionUID = 207911724460271172L;

    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_EMAIL = "email";


    //Error reasons
    public static final String REASON_UNKNOWN_CARRIER = "UNKNOWN_CARRIER";
    public static final String REASON_VALUE_TOO_SHORT = "VALUE_TOO_SHORT";
    public static final String REASON_NOT_FOUND = "ITEM_NOT_FOUND";
    public static final String REASON_INVALID_VALUE = "INVALID_VALUE";
    public static final String REASON_INVALID_COUNTRY = "INVALID_COUNTRY";
    public static final String REASON_INVALID_MSISDN = "INVALID_MSISDN";
    public static final String REASON_INVALID_EMAIL = "INVALID_EMAIL";
    public static final String REASON_ITEM_EXISTS = "ITEM_EXISTS";
    public static final String REASON_PHONE_CONFIRMATION_FAILED = "PHONE_CONFIRMATION_FAILED";
    public static final String REASON_SESSION_EXPIRED = "THIRD_PARTY_SESSION_EXPIRED";
    public static final String REASON_NO_MATCHING_FB_USER = "NO_MATCHING_LM_USER_FOUND_FOR_FACEBOOK_ID";
    /**
     * The call-state reasons from here on are lower-case words, unlike the upper-case codes above,
     * so any comparison must match that exact case.
     */
    public static final String REASON_CALL_INITIATING = "initiating";
    public static final String REASON_CALL_PENDING = "pending";
    public static final String REASON_CALL_FAILED = "failed";
    public static final String REASON_NO_ANSWER = "no_answer";
    public static final String REASON_BLOCKED = "blocked";

    public String validationMessage;

    /**
     * No constructor here sets this; it stays null unless assigned directly.
     */
    public String validationField;

    /**
     * Null unless the cause-and-body constructor was used; getResponseBody returns it as is.
     */
    public String responseBody;

    public ValidationException(String aMessage) {
        super(aMessage);
        this.validationMessage = aMessage;
    }

    public ValidationException(Exception aThrowable, String aResponseBody) {
        super(aThrowable);
        responseBody = aResponseBody;
    }

    public ValidationException(String aMessage, Exception aThrowable) {
        super(aMessage, aThrowable);
    }

    public String getResponseBody() {
        return responseBody;
    }
}
