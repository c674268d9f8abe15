package com.obnezo.sdk.service;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.data.NativeMessage;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler for imports: copies the phone's own text messages to the server (when the user setting
 * "syncmessages" is on) and sends the numbers reached only by SMS for friends discovery.
 */
final class ImportHandler extends ServiceHandler {

	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final int IMPORT_PAGE_SIZE = 50;
	// Telephony.Sms.MESSAGE_TYPE_SENT
	private static final int SMS_TYPE_SENT = 2;
	private MessageConnection messageConn;
	private UserConnection userConn;
	private boolean loggedIn;

	ImportHandler(AppService service, Looper looper, String url) {
		super(service, looper, "idtm_ImportHandler");
		this.messageConn = new MessageConnection(url);
		this.userConn = new UserConnection(url);
	}

	void notifyLoggedIn() {
		loggedIn = true;
	}

	void notifyLoggedOut() {
		loggedIn = false;
		removeCallbacksAndMessages(null);
	}

	@Override
	void handleRequestMessage(Message msg) {
		if ( !loggedIn || !service.isLoggedIn() ) {
			return;
		}
		switch ( msg.what ) {
		case AppService.MESSAGE_SYNC_NATIVE_MESSAGES:
			handleSyncNativeMessages();
			break;
		case AppService.MESSAGE_FRIENDS_DISCOVERY:
			handleFriendsDiscovery();
			break;
		default:
			Log.w(tag, "Unknown message received: " + msg.what);
			break;
		}
	}

	/**
	 * Imports the text messages not yet synced, in pages. importrefreshedtime is set before the
	 * first page, so the conversations refresh after the server's "messages imported" push starts
	 * no later than the import.
	 */
	private void handleSyncNativeMessages() {
		if ( !service.getBooleanPreference(AppService.KEY_SETTINGS_SYNC_NATIVE_MESSAGES) ) {
			return;
		}
		if ( !isNetworkAvailable() ) {
			service.sendMessageToImportHandler(AppService.MESSAGE_SYNC_NATIVE_MESSAGES, true);
			return;
		}
		StorageHandler sh = StorageHandler.getInstance(service);
		List<NativeMessage> messages = readNativeMessages(sh);
		if ( messages.size() == 0 ) {
			return;
		}
		service.storeLongPreference(AppService.KEY_IMPORT_REFRESHED_TIME, System.currentTimeMillis());
		for (int i = 0; i < messages.size(); i += IMPORT_PAGE_SIZE) {
			List<NativeMessage> page = messages.subList(i, Math.min(i + IMPORT_PAGE_SIZE, messages.size()));
			ResponseData resp = messageConn.importNativeMessages(service.getOAuthData(), page);
			if ( resp.type != ResponseData.RESP_OK ) {
				handleRetry(resp, AppService.MESSAGE_SYNC_NATIVE_MESSAGES);
				return;
			}
			for (NativeMessage nm : page) {
				nm.synced = true;
				sh.storeNativeMessage(nm);
			}
		}
	}

	private List<NativeMessage> readNativeMessages(StorageHandler sh) {
		ArrayList<NativeMessage> buf = new ArrayList<NativeMessage>();
		Cursor c = null;
		try {
			c = service.getContentResolver().query(SMS_URI, new String[] {"body", "date", "thread_id", "address", "type"},
					null, null, "date ASC");
		} catch (RuntimeException e) {
			// no SMS provider or no permission to read it
			Log.w(tag, "Reading native messages failed: " + e);
		}
		if ( c == null ) {
			return buf;
		}
		try {
			while ( c.moveToNext() ) {
				String body = c.getString(0);
				String address = c.getString(3);
				if ( body == null || address == null ) {
					continue;
				}
				long createdOn = c.getLong(1);
				boolean sentByMe = c.getInt(4) == SMS_TYPE_SENT;
				NativeMessage stored = sh.getNativeMessage(address, body, createdOn, sentByMe);
				if ( stored == null || !stored.synced ) {
					buf.add(new NativeMessage(body, createdOn, c.getInt(2), address, sentByMe, false));
				}
			}
		} finally {
			c.close();
		}
		return buf;
	}

	private void handleFriendsDiscovery() {
		if ( !isNetworkAvailable() ) {
			service.sendMessageToImportHandler(AppService.MESSAGE_FRIENDS_DISCOVERY, true);
			return;
		}
		List<String> msisdns = StorageHandler.getInstance(service).getMsisdnsForFriendsDiscovery();
		if ( msisdns.size() != 0 ) {
			ResponseData resp = userConn.discoverFriends(service.getOAuthData(), msisdns);
			if ( resp.type != ResponseData.RESP_OK ) {
				handleRetry(resp, AppService.MESSAGE_FRIENDS_DISCOVERY);
			}
		}
	}

	/**
	 * No connectivity retries later; an auth error asks for a re-login; other failures are only
	 * logged.
	 */
	private void handleRetry(ResponseData resp, int what) {
		Log.w(tag, "Import " + what + " failed: " + resp.toString());
		if ( resp.type == ResponseData.RESP_CONN_ERROR ) {
			service.sendMessageToImportHandler(what, true);
		} else if ( checkAuthError(resp) ) {
			service.notifyAuthError();
		}
	}
}
