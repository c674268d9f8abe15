/*
 * Declares the account operations a client needs: several sign-up variants, account confirmation,
 * password recovery, login and logout. Contact methods are typed by the integer codes below.
 * setHttpService gives the implementation the IHTTPService it works through.
 */
package com.talnorio.api.resources.interfaces;

import com.talnorio.api.IHTTPService;

public interface IAccountService {

    /**
     * Int codes matching the contactMethodType parameters of forgotPassword and resetPassword. The
     * parameter is a plain int, so nothing in the signature limits callers to these four values.
     */
    static final int CREDENTIAL_TYPE_NONE = 0;
    static final int CREDENTIAL_TYPE_PHONE = 1;
    static final int CREDENTIAL_TYPE_EMAIL = 2;
    static final int CREDENTIAL_TYPE_FACEBOOK = 3;


    IPerson UDIDsignUp(IPerson newPerson, boolean fullProfile, boolean allowChildren, String password);

    IPerson signUp(IPerson newPerson, String password);

    IPerson signUp(IPerson newPerson, String password, String confirmContactMethod);

    IPerson signUpWithCall(String name);

    IPerson signUpWithFacebook(String facebookAccessToken, long facebookUserId);

    IPerson confirmAccount (String id, String confirmationToken);

    void forgotPassword(String contactMethod, int contactMethodType);

    /**
     * resetPassword needs the contact method and its type plus a confirmation id and token, all as
     * positional Strings except the type.
     */
    void resetPassword(String contactMethodId, int contactMethodType,
                                  String confirmationId, String confirmationToken, String password);

    IPerson loginWithFacebook(String facebookAccessToken, long facebookUserId);

    IPerson login(String email, String password);

    IPerson loginWithEmail(String email, String password);

    void setHttpService(IHTTPService httpService);

    void logout(String route);
}
