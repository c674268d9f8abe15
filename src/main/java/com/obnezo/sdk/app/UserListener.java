package com.obnezo.sdk.app;

import android.os.Bundle;

import com.obnezo.sdk.data.User;

public interface UserListener {
    /**
     * Notifies that a user request has finished its task.
     *
     * @param appRequest The AppRequest instance assigned to this request
     * @param data Bundle with specific data
     */
    public void onUserRequestFinished(AppRequest appRequest, Bundle data);


    /**
     * Notifies that a user request has failed.
     *
     * @param appRequest The AppRequest instance assigned to this request
     * @param requestError The RequestError
     */
    public void onUserRequestFailed(AppRequest appRequest, RequestError requestError);


    /**
     * Notifies that the user has been stored and can be displayed in a UI.
     *
     * @param user The updated object
     */
    public void onUserStored(User user);


    /**
     * Notifies when a SMS is received with a code for recovering a password or creating an account
     *
     * @param type The kind of verification code
     * @param code The code received in the SMS
     */
    public void onVerificationCodeReceived(UserManager.VerificationCode type, String code);
}
