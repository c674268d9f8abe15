package com.obnezo.sdk.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.SMSBroadcastReceiver;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.server.SystemConnection;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for outgoing messages: sends the PENDING chat messages that ChatHandler stored, and
 * relays remote messages (text messages the server asks this phone to send by SMS).
 */
final class MessageHandler extends ServiceHandler {

	private static final String PLACE_MIMETYPE = "x-idtm/place";
	private MessageConnection messageConn;
	private SystemConnection sysConn;

	MessageHandler(AppService service, Looper looper, String url) {
		super(service, looper, "idtm_MessageHandler");
		this.messageConn = new MessageConnection(url);
		this.sysConn = new SystemConnection(url);
	}

	@Override
	void handleRequestMessage(Message msg) {
		switch ( msg.what ) {
		case AppService.MESSAGE_APPREQUEST:
			handleAppRequest(msg);
			break;
		case AppService.MESSAGE_SEND_PENDING_MESSAGES:
			handleSendPendingMessages();
			break;
		case AppService.MESSAGE_CONFIRM_REMOTE_MESSAGES:
			handleConfirmRemoteMessages();
			break;
		case AppService.MESSAGE_REMOTE_MESSAGE_STATUS:
			handleRemoteMessageStatus(msg.getData());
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
			if ( !service.isLoggedIn() ) {
				handleNotLoggedIn(req, msg);
			} else {
				switch ( req.requestType ) {
				case AppRequest.REQ_CONFIRM_REMOTE_MESSAGE:
					handleConfirmRemoteMessage(req, data, msg);
					break;
				default:
					handleFailed(req, ResponseData.RESP_NOT_SUPPORTED, "Request not supported: " + req.requestType, msg);
					break;
				}
			}
		}
	}

	/**
	 * Sends the user's PENDING messages oldest first. Without a connection, or on a -11 result,
	 * 128 is posted again with the delay; an auth error stops the run and asks for a re-login,
	 * whose refresh posts 128 again. Any other failure marks that message FAILED.
	 */
	private void handleSendPendingMessages() {
		if ( !service.isLoggedIn() ) {
			return;
		}
		if ( !isNetworkAvailable() ) {
			service.sendMessageToMessageHandler(AppService.MESSAGE_SEND_PENDING_MESSAGES, true);
			return;
		}
		StorageHandler sh = StorageHandler.getInstance(service);
		String userId = sh.getUserId();
		List<ChatMessage> messages = sh.getMessages(ChatMessage.ChatMessageStatus.PENDING, null, null, false);
		for (ChatMessage cm : messages) {
			if ( userId == null || !userId.equals(cm.senderId) ) {
				continue;
			}
			ResponseData resp = cm.isAttachmentMessage() ? sendAttachment(cm) : messageConn.sendMessage(service.getOAuthData(), cm.conversationId, cm.body);
			switch (resp.type) {
			case ResponseData.RESP_OK:
				ChatMessage sent = (ChatMessage)resp.getObject("message");
				sh.replaceMessage(cm.id, cm.isAttachmentMessage(), sent);
				break;
			case ResponseData.RESP_CONN_ERROR:
				service.sendMessageToMessageHandler(AppService.MESSAGE_SEND_PENDING_MESSAGES, true);
				return;
			default:
				Log.w(tag, "Sending message " + cm.id + " failed: " + resp.toString());
				if ( checkAuthError(resp) ) {
					service.notifyAuthError();
					return;
				}
				sh.updateChatMessageStatus(cm.conversationId, cm.id, ChatMessage.ChatMessageStatus.FAILED);
				break;
			}
		}
	}

	/**
	 * Data and sticker attachments are uploaded first (system/upload/url, then a PUT of the
	 * bytes); the message then points at the uploaded object. References and places are sent as
	 * they are. The content type carries the kind: ";type=sticker", ";source=youtube" and
	 * x-idtm/place, as MessageJSONHandler reads them back.
	 */
	private ResponseData sendAttachment(ChatMessage cm) {
		MessageAttachment ma = cm.attachment;
		OAuthData oauth = service.getOAuthData();
		String mimeType = ma.mimeType;
		String url = ma.url;
		String thumbnailUrl = ma.thumbnailUrl;
		switch (ma.type) {
		case PLACE:
			mimeType = PLACE_MIMETYPE;
			url = ma.placeId;
			break;
		case REFERENCE:
			if ( ma.reference == MessageAttachment.ReferenceSource.YOUTUBE ) {
				mimeType = mimeType + ";source=" + ma.reference.getValue();
			}
			break;
		case DATA:
		case STICKER:
			byte[] bytes;
			try {
				if ( ma.type == MessageAttachment.AttachmentType.STICKER ) {
					bytes = loadAssetData(ma.asset);
				} else if ( mimeType != null && mimeType.startsWith("image/") ) {
					bytes = loadImageData(url, AppService.IMAGE_MAX_WIDTH);
					mimeType = AppService.IMAGE_MIMETYPE;
				} else {
					bytes = loadUriData(url);
				}
			} catch (IOException e) {
				return new ResponseData(-13, e);
			} catch (SecurityException e) {
				return new ResponseData(-13, e);
			} catch (OutOfMemoryError e) {
				return new ResponseData(-13, e.toString());
			}
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			ResponseData resp = sysConn.uploadUrl(oauth, extension != null ? extension : "bin", mimeType);
			if ( resp.type != ResponseData.RESP_OK ) {
				return resp;
			}
			String objectUrl = resp.getString("object_url");
			resp = sysConn.uploadFile(oauth, resp.getString("upload_url"), mimeType, bytes);
			if ( resp.type != ResponseData.RESP_OK ) {
				return resp;
			}
			url = objectUrl;
			thumbnailUrl = mimeType.startsWith("image/") ? objectUrl : null;
			if ( ma.type == MessageAttachment.AttachmentType.STICKER ) {
				mimeType = mimeType + ";type=sticker";
			}
			break;
		}
		return messageConn.sendAttachment(oauth, cm.conversationId, mimeType, url, thumbnailUrl);
	}

	/**
	 * Remote messages arrive PENDING; they wait in CONFIRM for the user to allow the SMS.
	 */
	private void handleConfirmRemoteMessages() {
		StorageHandler sh = StorageHandler.getInstance(service);
		for (RemoteMessage rm : sh.getRemoteMessages(RemoteMessage.RemoteMessageStatus.PENDING)) {
			sh.updateRemoteMessageStatus(rm.id, RemoteMessage.RemoteMessageStatus.CONFIRM);
		}
		service.sendMessageToNotificationHandler(AppService.MESSAGE_NOTIFICATION_REMOTE);
	}

	/**
	 * A confirmed remote message is sent by SMS to its recipient number; the sent and delivered
	 * results come back through SMSBroadcastReceiver. A refused one is deleted.
	 */
	private void handleConfirmRemoteMessage(AppRequest req, Bundle data, Message msg) {
		String remoteMessageId = data.getString("remotemessageid");
		boolean confirm = data.getBoolean("remotemessageconfirm");
		StorageHandler sh = StorageHandler.getInstance(service);
		RemoteMessage rm = sh.getRemoteMessage(remoteMessageId);
		if ( rm == null ) {
			handleFailed(req, ResponseData.RESP_INVALID_ARGUMENT, "Unknown remote message: " + remoteMessageId, msg);
			return;
		}
		if ( confirm ) {
			sh.updateRemoteMessageStatus(rm.id, RemoteMessage.RemoteMessageStatus.SENDING);
			try {
				sendSms(rm);
			} catch (RuntimeException e) {
				sh.updateRemoteMessageStatus(rm.id, RemoteMessage.RemoteMessageStatus.FAILED);
				handleFailed(req, ResponseData.RESP_INTERNAL_ERROR, e, msg);
				service.sendMessageToNotificationHandler(AppService.MESSAGE_NOTIFICATION_REMOTE);
				return;
			}
		} else {
			sh.deleteRemoteMessage(rm.id);
		}
		notifyListener(AppRequest.STATUS_FINISHED, req, msg);
		service.sendMessageToNotificationHandler(AppService.MESSAGE_NOTIFICATION_REMOTE);
	}

	private void sendSms(RemoteMessage rm) {
		SmsManager sms = SmsManager.getDefault();
		PendingIntent sent = createSmsPendingIntent(rm, SMSBroadcastReceiver.REMOTE_SMS_SENT);
		PendingIntent delivered = createSmsPendingIntent(rm, SMSBroadcastReceiver.REMOTE_SMS_DELIVERED);
		if (SmsMessage.calculateLength(rm.body, false)[0] > 1) {
			// Only the last part reports, so one message gives one sent and one delivered result.
			ArrayList<String> parts = sms.divideMessage(rm.body);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++) {
				boolean last = i == parts.size() - 1;
				sentIntents.add(last ? sent : null);
				deliveryIntents.add(last ? delivered : null);
			}
			sms.sendMultipartTextMessage(rm.recipientNumber, null, parts, sentIntents, deliveryIntents);
		} else {
			sms.sendTextMessage(rm.recipientNumber, null, rm.body, sent, delivered);
		}
	}

	private PendingIntent createSmsPendingIntent(RemoteMessage rm, int type) {
		Intent intent = new Intent(service, SMSBroadcastReceiver.class);
		// The action keeps the sent and delivered intents of one message apart.
		intent.setAction("com.obnezo.sdk.REMOTE_SMS_" + type + "_" + rm.id);
		intent.putExtra(SMSBroadcastReceiver.REMOTE_MESSAGE_BROADCAST_TYPE, type);
		intent.putExtra("remotemessageid", rm.id);
		intent.putExtra("remotemessagebody", rm.body);
		intent.putExtra("remotemessagenumber", rm.recipientNumber);
		return PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void handleRemoteMessageStatus(Bundle data) {
		String remoteMessageId = data.getString("remotemessageid");
		RemoteMessage.RemoteMessageStatus status = (RemoteMessage.RemoteMessageStatus)data.getSerializable("remotemessagestatus");
		if ( remoteMessageId != null && status != null ) {
			StorageHandler.getInstance(service).updateRemoteMessageStatus(remoteMessageId, status);
		}
	}
}
