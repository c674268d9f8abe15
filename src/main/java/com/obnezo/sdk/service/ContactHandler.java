/*
 * Keeps the local store of message deliveries for address book numbers in step with the server. An
 * app request refreshes deliveries for numbers the caller gives, in one server call. Internal
 * refresh and init messages scan the whole address book and query the server in pages, asking only
 * for numbers not seen within the last twelve hours. Internal work runs only while logged in, and
 * it is posted again to this handler when the network is missing or the connection fails. Login
 * and logout add and remove this object as address book listener, and each change is passed on to
 * the service.
 */
package com.obnezo.sdk.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.AddressBookField;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.server.ContactConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.storage.StorageHandler;
import com.obnezo.sdk.util.AddressBookListener;
import com.obnezo.sdk.util.AddressBookManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler for contact related data, such as message deliveries of address book numbers
 */
final class ContactHandler extends ServiceHandler implements AddressBookListener {
	/**
	 * Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000, which fits in int before
	 * widening to long. Storage is asked for numbers valid since now minus this, and those numbers
	 * are left out of server queries.
	 */
	private static final long VALID_MESSAGE_DELIVERY_TIME = 1000 * 60 * 60 * 12;
	/**
	 * Target count of numbers per server query. It is checked per contact, so a contact with
	 * several new numbers can push a page past 25.
	 */
	private static final int MSGDELIVERY_PAGE_SIZE = 25;	
	private ContactConnection contactConn;
	private AddressBookManager abManager;
	
	ContactHandler(AppService service, Looper looper, String baseUrl) {
		super(service, looper, "idtm_ContactHandler");
		contactConn = new ContactConnection(baseUrl);
		abManager = new AddressBookManager();
	}

	@Override
	public void onAddressBookChanged(boolean selfChange, Uri changedUri) {
		service.notifyAddressBookChanged();
	}
	
	@Override
	void handleRequestMessage(Message msg) {
		switch ( msg.what ) {
		case AppService.MESSAGE_APPREQUEST :
			handleAppRequest(msg);
			break;
		default :
			handleInternalMessage(msg);
			break;
		}
	}

	private void handleInternalMessage(Message msg) {
		// Internal messages that arrive while logged out are dropped, not posted again.
		if ( service.isLoggedIn() ) {
			switch ( msg.what ) {
			case AppService.MESSAGE_REFRESH_MSGDELIVERIES:
				handleRefreshMessageDeliveries();
				break;
			case AppService.MESSAGE_INIT_MSGDELIVERIES:
				handleInitMessageDeliveries();
				break;
			default:
				Log.w(tag, "Unknown message received: " + msg.what);
				break;
			}
		}
	}	
	
	private void handleAppRequest(Message msg) {
		Bundle data = msg.getData();		
		AppRequest req = (AppRequest)data.getParcelable(AppService.KEY_APPREQUEST);
		if ( req != null ) {
			if ( !service.isLoggedIn() ) {
				// not logged in
				handleNotLoggedIn(req, msg);			
			} else {
				switch ( req.requestType ) {
				case AppRequest.REQ_REFRESH_MESSAGE_DELIVERIES: 
					handleRefreshMessageDeliveries(req, data, msg);
					break;				
				default:
					handleFailed(req, ResponseData.RESP_NOT_SUPPORTED, "Request not supported: " + req.requestType, msg);
					break;
				}
			}
		}
	}
	
	private void handleRefreshMessageDeliveries(AppRequest req, Bundle data, Message msg) {
		// Proceeds only when checkNetworkConnection returns true; the bundle's numbers are sent in
		// one call, with no paging or filtering against stored numbers.
		if ( checkNetworkConnection(req, msg) ) {
			ArrayList<String> mobileNumbers = data.getStringArrayList("mobilenumbers"); 
			ResponseData resp = contactConn.getMessageDeliveries(service.getOAuthData(), mobileNumbers);
			switch(resp.type) {
			case ResponseData.RESP_OK:
				@SuppressWarnings(value="unchecked")
				ArrayList<MessageDelivery> buf = (ArrayList<MessageDelivery>)resp.getObject("messagedeliveries");
				StorageHandler sh = StorageHandler.getInstance(service);
				sh.storeMessageDeliveries(buf);
				notifyListener(AppRequest.STATUS_FINISHED, req, msg);
				break;
			default:
				handleFailed(req, resp.type, resp, msg);
				break;
			}
		}		
	}
	
	/**
	 * Internal refresh: success is silent. A missing network or a RESP_CONN_ERROR posts the same
	 * message again, and other failures are logged and raise an auth-error notice only when
	 * checkAuthError says so.
	 */
	private void handleRefreshMessageDeliveries() {
		if ( !isNetworkAvailable() ) {
			service.sendMessageToContactHandler(AppService.MESSAGE_REFRESH_MSGDELIVERIES, true);
		} else {		
			ResponseData resp = syncMessageDeliveries();
			if ( resp != null ) {
				// failure
				Log.w(tag, "Internal handleRefreshMessageDeliveries error: " + resp.toString());
				switch(resp.type) {
				case ResponseData.RESP_CONN_ERROR:
					// no connectivity, recurring attempt
					service.sendMessageToContactHandler(AppService.MESSAGE_REFRESH_MSGDELIVERIES, true);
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
	
	/**
	 * Same flow as the internal refresh, except that success tells the service the deliveries are
	 * initialized; failures leave that notice unsent.
	 */
	private void handleInitMessageDeliveries() {
		if ( !isNetworkAvailable() ) {
			service.sendMessageToContactHandler(AppService.MESSAGE_INIT_MSGDELIVERIES, true);
		} else {		
			ResponseData resp = syncMessageDeliveries();
			if ( resp != null ) {
				// failure
				Log.w(tag, "Internal handleInitMessageDeliveries error: " + resp.toString());
				switch(resp.type) {
				case ResponseData.RESP_CONN_ERROR:
					// no connectivity, recurring attempt
					service.sendMessageToContactHandler(AppService.MESSAGE_INIT_MSGDELIVERIES, true);
					break;					
				default:
					if ( checkAuthError(resp) ) {
						service.notifyAuthError();
					} 				
					break;
				}	
			} else {
				// success
				service.notifyMessageDeliveriesInitialized();
			}
		}
	}
	
	/**
	 * Returns null on success or the first failing response. storedNumbers acts as a skip list
	 * that loadMessageDeliveries extends with each number the server returns, so later pages do
	 * not ask for them again; this needs the list from storage to accept additions. With no
	 * contacts the loop never runs and null is returned.
	 */
	private ResponseData syncMessageDeliveries() {
		StorageHandler sh = StorageHandler.getInstance(service);
		User user = sh.getUser();
		if ( user != null ) {
			List<String> storedNumbers = sh.getValidMessageDeliveryNumbers(System.currentTimeMillis() - VALID_MESSAGE_DELIVERY_TIME);
			int nrSent = 0;
			
			AddressBookManager am = new AddressBookManager();
			List<AddressBookContact> contacts = am.getContacts(service, user.mobileNumber);
			
			ArrayList<String> mobileNumbers = new ArrayList<String>();
			ArrayList<AddressBookField> fields = new ArrayList<AddressBookField>();
			OAuthData data = service.getOAuthData();
			ResponseData resp = null;
			boolean err = false;
			// The for loop has no step: the inner while advances i, and the loop stops when all
			// contacts are read or a page fails. For example, 60 contacts with one new number each
			// give pages of 25, 25 and 10.
			for ( int i = 0, count = contacts.size(); !err && i != count; ) {				
				// find contacts
				while(mobileNumbers.size() < MSGDELIVERY_PAGE_SIZE && i != count) {
					AddressBookContact contact = contacts.get(i++);
					fields.clear();
					contact.getFields("vnd.android.cursor.item/phone_v2", fields);
					for(AddressBookField field : fields) {
						if (field.value2 != null && field.value2.length() > 0) {
							// Numbers already queued in this page or already valid in storage are
							// skipped, so each number is sent at most once.
							if ( !mobileNumbers.contains(field.value2) && !storedNumbers.contains(field.value2) ) {
								mobileNumbers.add(field.value2);
							}
						}
					}
				}
				
				// load from server
				resp = loadMessageDeliveries(data, mobileNumbers, sh, storedNumbers);
				if (resp != null) {
					err = true;
				} else {
					nrSent += mobileNumbers.size();
					mobileNumbers.clear();
				}				
			}
			
			// nrSent counts numbers from pages that succeeded, so the import handler is told about
			// friends discovery even when a later page failed.
			if ( nrSent > 0 ) {
				// send quick update to import handler
				service.sendMessageToImportHandler(AppService.MESSAGE_FRIENDS_DISCOVERY, false);
			}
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
	
	private ResponseData loadMessageDeliveries(OAuthData data, List<String> mobileNumbers, StorageHandler sh, 
			List<String> storedNumbers) {
		ResponseData resp = null;

		// An empty page makes no server call and counts as success; this happens when every number
		// of the remaining contacts is already known.
		if (mobileNumbers.size() != 0) {
			resp = contactConn.getMessageDeliveries(data, mobileNumbers);
			boolean err = false;
			switch(resp.type) {
			case ResponseData.RESP_OK:
				@SuppressWarnings(value="unchecked")
				List<MessageDelivery> msgDeliveries = (List<MessageDelivery>)resp.getObject("messagedeliveries");
				sh.storeMessageDeliveries(msgDeliveries);
				for(MessageDelivery md : msgDeliveries) {
					storedNumbers.add(md.mobileNumber);					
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

	/**
	 * Registers this handler for address book changes; notifyLoggedOut clears it with null.
	 */
	void notifyLoggedIn() {
		abManager.setListener(this, service);		
	}

	void notifyLoggedOut() {
		abManager.setListener(null, service);		
	}	
}
