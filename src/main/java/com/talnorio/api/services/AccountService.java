package com.talnorio.api.services;

import android.content.Context;

import com.talnorio.api.IHTTPService;
import com.talnorio.api.Parameter;
import com.talnorio.api.config.Config;
import com.talnorio.api.exceptions.DeserializationException;
import com.talnorio.api.exceptions.ServiceException;
import com.talnorio.api.resources.Person;
import com.talnorio.api.resources.interfaces.IAccountService;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountService implements IAccountService {
	
	private static final String TAG = "TalnoRio.AccountService";
	private final String iAccountURL;
	private String iUDID;
	private IHTTPService iHttpService;
	private Context iContext;
	
	/**
	 * The UDID is read once here, and every sign-up that sends a "udid" reuses this cached value.
	 */
	public AccountService(IHTTPService aHttpService, Context aContext) {
		iAccountURL = Config.API_BASE;
		iHttpService = aHttpService;
		iContext = aContext;
		iUDID = TalnoRioUtils.getUDID(iContext);
	}
	
	@Override
	public void setHttpService(IHTTPService httpService) {
		iHttpService = httpService;
	}
	
	/**
	 * Signs up a new account using an authentication code and a password.
	 * 
	 * @param aPerson		Profile properties of the new account.
	 * @param aAuthCode		The authentication code.
	 * @param aPassword		The password of the new account.
	 * @return The created person, or an empty person if the response could
	 * 		   not be deserialized.
	 */
	@Override
	public IPerson signUp(IPerson aPerson, String aAuthCode, String aPassword) {
		IPerson newPerson = new Person();
		List<Parameter> params = singupParams(aPerson);
		params.add(new Parameter("authenticationcode", aAuthCode));
		params.add(new Parameter("password", aPassword));
		
		String url = iAccountURL + "/account/signup";
		String response = null;
		response =iHttpService.post(url, params);
		try {
			newPerson = Person.fromJSON(response);
		} catch (DeserializationException e) {
			return newPerson;
		}
			
		return newPerson;
	}

	/**
	 * This operation creates a new account using an email or phone.
	 * 
	 * @param person		This contains all properties for the profile.
	 * @param password		The password in case the user used an email or 
	 * 						phone to sign up. It is only sent when not null.
	 * @return The created person, or the passed in person if the response
	 * 		   could not be deserialized.
	 */
	@Override
	public IPerson signUp(IPerson person, String password) {
		String url = iAccountURL + "/account/signup";
		List<Parameter> params = singupParams(person);
		if (password != null) {
			params.add(new Parameter("password", password));
		}
		String response = null;
		response =iHttpService.post(url, params);
		try {
			person = Person.fromJSON(response);
		} catch (DeserializationException e) {
			return person;
		}
			
		return person;
	}

	/**
	 * This operation creates a new TalnoRio account using the UDID of the
	 * device.
	 * 
	 * @param person				Basic information about the person.
	 * @param suggestMerge			Not used at the moment.
	 * @param noConfirmationCode	Not used at the moment.
	 * @param confirmCode			Not used at the moment.
	 * @return The created person, or null if the request failed.
	 */
	@Override
	public IPerson UDIDsignUp(IPerson person, boolean suggestMerge,
			boolean noConfirmationCode, String confirmCode) {

		List<Parameter> params = singupParams(person);
		String url = iAccountURL + "/account/signup";
		
		IPerson person1 = null;
		try {
			String response = iHttpService.post(url, params);
			person1 = Person.fromJSON(response);
		} catch (ServiceException e) {
			return null;
		}
		return person1;
	}
	
	/**
	 * Logs the user into TalnoRio. 

	 * @param username	The phone number of the account.
	 * @param password	
	 * @return IPerson
	 */
	@Override
	public IPerson login(String username, String password) {
		List<Parameter> params = new ArrayList<Parameter>();
		
		params.add(new Parameter("phone", username));
		params.add(new Parameter("password", password));
		params.add(new Parameter("dataset", "all,profile,external_ids,notifications"));
		
		String url = iAccountURL + "/account/login"; 
		
		String response = iHttpService.post(url, params);
				
		return Person.fromJSON(response);
	}
	
	
	/**
	 * Builds the shared sign-up parameters. Phone, name and email are each sent only when
	 * non-null, and "udid" is always sent, even when the cached value is null. For example, a
	 * person with only a phone yields [phone, udid].
	 */
	private List<com.talnorio.api.Parameter> singupParams(IPerson aPerson) {
		List<com.talnorio.api.Parameter> result = new ArrayList<Parameter>();
		
		String phone = aPerson.getPhone();
		if (phone != null) {
			com.talnorio.api.Parameter phoneParam = new com.talnorio.api.Parameter(
					"phone", phone);
			result.add(phoneParam);
		}
		
		String name = aPerson.getName();
		if (name != null) {
			com.talnorio.api.Parameter nameParam = new com.talnorio.api.Parameter(
					"name", name);
			result.add(nameParam);
		}
		
		String email = aPerson.getEmail();
		if (email != null) {
			com.talnorio.api.Parameter emailParam = new com.talnorio.api.Parameter(
					"email", email);
			result.add(emailParam);
		}
		
		com.talnorio.api.Parameter udidParam = new com.talnorio.api.Parameter(
				"udid", iUDID);
		result.add(udidParam);
		
		return result;
	}

	/**
	 * This operation logs out of TalnoRio API.
	 * 
	 * @param msisdn It is an id to identify the device on the server.
	 */
	@Override
	public void logout(String msisdn) {
		String url = iAccountURL + "/account/logout";

		try {
			List<Parameter> params = new ArrayList<Parameter>();
			params.add(new Parameter("pushnotification_id", msisdn));
			params.add(new Parameter("apptype", "Android"));
			iHttpService.get(url, params);
		} catch (ServiceException exception) {
		}
	}

	/**
	 * This operation initiates the forgot password flow for email and phone
	 * accounts.
	 * 
	 * Operation: POST
	 * API: account/forgotpassword
	 * 
	 * @param address	Phone or email of the account.
	 * @param type		2 if the address is an email, 1 if it is a phone.
	 * 					Any other type sends no address.
	 */
	@Override
	public void forgotPassword(String address, int type){
		if(address == null || "".equals(address)){
			throw new IllegalArgumentException();
		}
		String url = iAccountURL + "/account/forgotpassword";
	
		List<Parameter> params = new ArrayList<Parameter>();
		if(type == 2){
			params.add(new Parameter("email", address));
		}else if(type == 1){
			params.add(new Parameter("phone", address));
		}
		
		iHttpService.post(url, params);
		params.clear();
	}
	
	/**
	 * This operation resets the password of an email or phone account.
	 * 
	 * Operation: POST
	 * API: account/resetpassword
	 * 
	 * @param address	Phone or email of the account.
	 * @param type		2 if the address is an email, 1 if it is a phone.
	 * 					Any other type sends no address.
	 * @param code		The password reset code.
	 * @param password	The new password for the account.
	 * @param passwordConfirmation Password confirmation.
	 */
	@Override
	public void resetPassword(String address, int type, String code,
			String password, String passwordConfirmation){
		if(code==null || "".equals(code) || 
				password==null || "".equals(password) || 
				passwordConfirmation==null || "".equals(passwordConfirmation)){
			throw new IllegalArgumentException();
		}
		String url = iAccountURL +"/account/resetpassword";

		List<Parameter> params = new ArrayList<Parameter>();
		if(type == 2){
			params.add(new Parameter("email", address));
		}else if(type == 1){
			params.add(new Parameter("phone", address));
		}
		params.add(new Parameter("resetcode", code));
		params.add(new Parameter("password", password));
		params.add(new Parameter("password_confirmation", passwordConfirmation));

		iHttpService.post(url, params);
		params.clear();
	}
	
	/**
	 * This operation logs the user into TalnoRio using their Facebook access
	 * token.
	 * 
	 * @param accessToken	The Facebook access token.
	 * @param expiresOn		Expiry of the access token; -1 sends none.
	 * @return
	 */
	@Override
	public IPerson loginWithFacebook(String accessToken, long expiresOn) {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("facebook_access_token", accessToken));
		params.add(new Parameter("dataset", "all,profile,external_ids,notifications"));
		
		// -1 means no expiry is known, and the parameter is omitted.
		if (expiresOn != -1) {
			params.add(new Parameter("expireson", expiresOn));
		}
		
		String url = iAccountURL + "/account/login"; 
		String response = iHttpService.post(url, params);
		
		return Person.fromJSON(response);
	}
	
	
	/**
	 * This operation logs the user into TalnoRio using their email address.
	 * 
	 * @param emailAddress	The email account of the user
	 * @param password		The password used upon registration
	 * @return
	 */
	@Override
	public IPerson loginWithEmail(String emailAddress, String password) {
		List<Parameter> params = new ArrayList<Parameter>();
		
		params.add(new Parameter("email", emailAddress));
		params.add(new Parameter("password", password));
		params.add(new Parameter("dataset", "all,profile,external_ids,notifications"));
		
		String url = iAccountURL + "/account/login"; 
		
		String response = iHttpService.post(url, params);
				
		return Person.fromJSON(response);
	}

	/**
	 * This operation creates an TalnoRio account linked to Facebook using
	 * their Facebook access token.
	 * 
	 * @param token			The Facebook access token; null sends none.
	 * @param expiresOn		Expiry of the access token; -1 sends none.
	 * @return The created person, or null if the response could not be
	 * 		   deserialized.
	 */
	@Override
	public IPerson signUpWithFacebook(String token, long expiresOn) {
		List<Parameter> params = new ArrayList<Parameter>();
		IPerson person;
		String url = iAccountURL + "/account/signup";
		
		if (token != null) {
			params.add(new Parameter("facebook_access_token", token));
		}
		
		if (expiresOn != -1) {
			params.add(new Parameter("expireson",expiresOn));
		}

		params.add(new Parameter("udid", iUDID));
		
		String response = iHttpService.post(url, params);
		
		try {
			person = Person.fromJSON(response);
		} catch (DeserializationException e) {
			person = null;
		}
		
		return person;
	}
	
	/**
	 * This operation creates a new account using a phone number which is
	 * confirmed via a phone call.
	 * 
	 * @param phoneNumber	The phone number of the account.
	 * @return The created person, or null if the response could not be
	 * 		   deserialized.
	 */
	@Override
	public IPerson signUpWithCall(String phoneNumber) {
		IPerson person;
		String url = iAccountURL + "/account/signup";
		
		List<Parameter> params = new ArrayList<Parameter>(2);
		params.add(new Parameter("phone", phoneNumber));
		params.add(new Parameter("confirm_phone_via", "phone"));
		params.add(new Parameter("udid", iUDID));
		
		// confirmAccount derives its password the same way, so it must be given the same phone
		// number used here.
		String generatedPassword = TalnoRioUtils.getGeneratedPasswordForPhone(phoneNumber);
		params.add(new Parameter("password", generatedPassword));
		
		String response = iHttpService.post(url, params);
		
		try {
			person = Person.fromJSON(response);
		} catch (DeserializationException e) {
			person = null;
		}
		
		return person;
	}

	/**
	 * Completes the call-confirmation sign-up on the signup endpoint. It identifies the account by
	 * call_confirmation_id rather than by udid, and returns null if the response cannot be
	 * deserialized.
	 */
	@Override
	public IPerson confirmAccount(String callConfirmationId, String phoneNumber) {
		IPerson person;
		String url = iAccountURL + "/account/signup";
		
		List<Parameter> params = new ArrayList<Parameter>(1);
		params.add(new Parameter("call_confirmation_id", callConfirmationId));
		params.add(new Parameter("dataset", "all,profile,external_ids,notifications"));
		
		String generatedPassword = TalnoRioUtils.getGeneratedPasswordForPhone(phoneNumber);
		params.add(new Parameter("password", generatedPassword));
		
		String response = iHttpService.post(url, params);
		
		try {
			person = Person.fromJSON(response);
		} catch (DeserializationException e) {
			person = null;
		}
		
		return person;
	}
	
}
