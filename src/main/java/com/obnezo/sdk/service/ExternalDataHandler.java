/*
 * Loads data about the user and address book numbers from an external system and stores it
 * locally. An app request refreshes data for numbers the caller passes. The internal refresh
 * message scans the address book in pages, always including the user's own number, and skips
 * numbers that storage reports as valid since a cutoff twelve hours back. Both need an externalId:
 * without one, no connection is built, requests fail with RESP_NOT_SUPPORTED and the internal
 * refresh does nothing.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.AddressBookField;
import com.obnezo.sdk.data.ExternalData;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.ExternalDataConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.AddressBookManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler for external data related activity, such as loading user information 
 * from external customer systems.
 */
final class ExternalDataHandler extends ServiceHandler {
	/**
	 * Twelve hours in milliseconds (43,200,000); syncExternalData asks storage for numbers valid
	 * since now minus this.
	 */
	private static final long VALID_EXTERNALDATA_TIME = 1000 * 60 * 60 * 12;
	private static final int EXTERNALDATA_PAGE_SIZE = 25;
	private ExternalDataConnection externalConn;
	/**
	 * A null id leaves externalConn null. An empty string still builds a connection, but app
	 * requests and the internal refresh reject it through TextUtils.isEmpty.
	 */
	private String externalId;
	
	ExternalDataHandler(AppService service, Looper looper, String baseUrl, String externalId) {
		super(service, looper, "idtm_ExternalDataHandler");
		this.externalId = externalId;
		if (externalId != null) {
			// only create connection if we have external id
			externalConn = new ExternalDataConnection(baseUrl, externalId);
		}
	}

	@Override
	void handleRequestMessage(Message msg) {
		// The internal refresh is not checked against login here; syncExternalData returns an
		// error response instead when no user is stored.
		switch ( msg.what ) {
		case AppService.MESSAGE_APPREQUEST:
			handleAppRequest(msg);
			break;
		case AppService.MESSAGE_REFRESH_EXTERNALDATA:
			handleRefreshExternalData();
			break;
		default:
			Log.w(tag, "Unknown message received: " + msg.what);
			break;
		}
	}	

	private void handleAppRequest(Message msg) {
		Bundle data = msg.getData();		
		AppRequest req = (AppRequest)data.getParcelable(AppService.KEY_APPREQUEST);
		if ( req != null ) { 
			// The externalId check comes before the login check, so a missing id is reported even
			// when logged out.
			if ( TextUtils.isEmpty(externalId) ) {
				handleFailed(req, ResponseData.RESP_NOT_SUPPORTED, "Missing externalId in the AndroidManifest.xml meta-data", msg);				
				return;
			}
			if ( !service.isLoggedIn() ) {
				// not logged in
				handleNotLoggedIn(req, msg);			
			} else {
				switch ( req.requestType ) {
				case AppRequest.REQ_REFRESH_EXTERNALDATA: 
					handleRefreshExternalData(req, data, msg);
					break;				
				default:
					handleFailed(req, ResponseData.RESP_NOT_SUPPORTED, "Request not supported: " + req.requestType, msg);
					break;
				}
			}
		}
	}
	
	private void handleRefreshExternalData(AppRequest req, Bundle data, Message msg) {
		if ( service.isLoggedIn() ) {
			ArrayList<String> mobileNumbers = data.getStringArrayList("mobilenumbers"); 
			// The bundle's numbers are sent in one call, without paging or filtering against
			// stored data, and only when checkNetworkConnection returns true.
			if ( checkNetworkConnection(req, msg) ) {
				ResponseData resp = externalConn.getExternalData(service.getOAuthData(), mobileNumbers);
				switch(resp.type) {
				case ResponseData.RESP_OK:
					@SuppressWarnings(value="unchecked")
					ArrayList<ExternalData> buf = (ArrayList<ExternalData>)resp.getObject("externaldata");
					StorageHandler sh = StorageHandler.getInstance(service);
					sh.storeExternalData(buf);
					notifyListener(AppRequest.STATUS_FINISHED, req, msg);
					break;
				default:
					handleFailed(req, resp.type, resp, msg);
					break;
				}
			}
		}		
	}
	
	/**
	 * Does nothing without an externalId. When offline, or on a -11 result, 117 is posted again
	 * through sendMessageToExternalHandler. Other failures are only logged and may raise an auth
	 * error.
	 */
	private void handleRefreshExternalData() {
		if ( !TextUtils.isEmpty(externalId) ) {
			if ( !isNetworkAvailable() ) {
				service.sendMessageToExternalHandler(AppService.MESSAGE_REFRESH_EXTERNALDATA, true);
			} else {		
				ResponseData resp = syncExternalData();
				if ( resp != null ) {
					// failure
					Log.w(tag, "Internal handleRefreshExternalData error: " + resp.toString());
					switch(resp.type) {
					case ResponseData.RESP_CONN_ERROR:
						// no connectivity, recurring attempt
						service.sendMessageToExternalHandler(AppService.MESSAGE_REFRESH_EXTERNALDATA, true);
						break;					
					default:
						if ( checkAuthError(resp) ) {
							service.notifyAuthError();
						} 
						break;
					}	
				}
			}
		}
	}
	
	private ResponseData syncExternalData() {
		StorageHandler sh = StorageHandler.getInstance(service);
		User user = sh.getUser();
		if ( user != null ) {
			// loadExternalData extends storedNumbers with each msisdn the server returns, so later
			// pages skip numbers just loaded; this needs a list that accepts additions.
			List<String> storedNumbers = sh.getValidExternalDataMsisdns(System.currentTimeMillis() - VALID_EXTERNALDATA_TIME);
			
			AddressBookManager am = new AddressBookManager();
			List<AddressBookContact> contacts = am.getContacts(service, user.mobileNumber);
			
			ArrayList<String> mobileNumbers = new ArrayList<String>();
			ArrayList<AddressBookField> fields = new ArrayList<AddressBookField>();
			// always add myself
			mobileNumbers.add(user.mobileNumber);
			OAuthData data = service.getOAuthData();
			ResponseData resp = null;
			boolean err = false;
			int i = 0;
			int count = contacts.size();
			// always runs at least once, so own number is loaded even without contacts
			do {				
				// find contacts
				while(mobileNumbers.size() < EXTERNALDATA_PAGE_SIZE && i != count) {
					AddressBookContact contact = contacts.get(i++);
					fields.clear();
					contact.getFields("vnd.android.cursor.item/phone_v2", fields);
					for(AddressBookField field : fields) {
						if (field.value2 != null && field.value2.length() > 0) {
							if ( !mobileNumbers.contains(field.value2) && !storedNumbers.contains(field.value2) ) {
								mobileNumbers.add(field.value2);
							}
						}
					}
				}
				
				// load from server
				resp = loadExternalData(data, mobileNumbers, sh, storedNumbers);
				if (resp != null) {
					err = true;
				} else {
					mobileNumbers.clear();
				}				
			} while ( !err && i != count );
			
			if ( !err ) {
				// no error
				resp = null;
			}
			return resp;
		} else {
			// this should never happen, user data should always be in database
			return new ResponseData(-14, "Missing User from the database, please check logged in");
		}
	}
	
	private ResponseData loadExternalData(OAuthData data, List<String> mobileNumbers, StorageHandler sh, 
			List<String> storedNumbers) {
		ResponseData resp = null;

		// A page after the first can be empty when all remaining numbers are stored; it makes no
		// server call and counts as success.
		if (mobileNumbers.size() != 0) {
			resp = externalConn.getExternalData(data, mobileNumbers);
			boolean err = false;
			switch(resp.type) {
			case ResponseData.RESP_OK:
				@SuppressWarnings(value="unchecked")
				List<ExternalData> externalData = (List<ExternalData>)resp.getObject("externaldata");
				sh.storeExternalData(externalData);
				for(ExternalData ed : externalData) {
					storedNumbers.add(ed.msisdn);					
				}
				break;
			default:
				err = true;
				break;
			}			
			if ( !err ) {
				// no error
				resp = null;
			}
		}
		return resp;		
	}
}
