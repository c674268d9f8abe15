/*
 * Turns app requests to send chat content into locally stored outgoing messages.
 * handleRequestMessage passes only app-request messages on, and handleAppRequest checks login and
 * dispatches text or attachment requests. Each send path builds a ChatMessage with a fresh random
 * id, the stored user id in both sender fields and the current time in both timestamps, and stores
 * it in PENDING state. It then reports the request finished and asks the service's message handler
 * to send pending messages, so no server call is made here.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.server.ResponseData;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.UUID;

/**
 * Handler for chat related data, such as ChatMessage objects
 */
final class ChatHandler extends ServiceHandler {

	ChatHandler(AppService service, Looper looper, String url) {
		super(service, looper, "idtm_ChatHandler");
	}
	
	@Override
	void handleRequestMessage(Message msg) {
		// Any message type other than an app request is ignored without logging.
		switch ( msg.what ) {
		case AppService.MESSAGE_APPREQUEST :
			handleAppRequest(msg);
			break;
		default :	
			break;
		}
	}
	
	private void handleAppRequest(Message msg) {
		Bundle data = msg.getData();		
		AppRequest req = (AppRequest)data.getParcelable(AppService.KEY_APPREQUEST);
		// A message without a parcelled request is dropped with no reply, since there is no
		// request to report to.
		if ( req != null ) {
			if ( !service.isLoggedIn() ) {
				// not logged in
				handleNotLoggedIn(req, msg);			
			} else {
				// This is reached only when logged in; unknown request types are answered with
				// RESP_NOT_SUPPORTED and the type in the text.
				switch ( req.requestType ) {
				case AppRequest.REQ_SEND_TEXT_MESSAGE:
					handleSendTextMessage(req, data, msg);
					break;
				case AppRequest.REQ_SEND_ATTACHMENT_MESSAGE:
					handleSendAttachmentMessage(req, data, msg);
					break;					
				default:
					handleFailed(req, ResponseData.RESP_NOT_SUPPORTED, "Request not supported: " + req.requestType, msg);
					break;
				}
			}
		}
	}
	
	private void handleSendTextMessage(AppRequest req, Bundle data, Message msg) {
		StorageHandler sh = StorageHandler.getInstance(service);		
		String conversationId = data.getString("conversationid");
		String body = data.getString("messagebody");
		
		long createdOn = System.currentTimeMillis();
		String senderId = sh.getUserId();
		ChatMessage cm = new ChatMessage(UUID.randomUUID().toString(), conversationId, senderId, senderId, 
				createdOn, createdOn, ChatMessage.ChatMessageStatus.PENDING, body);
		// The message is stored before the send trigger below so that the pending-message pass can
		// find it; the listener is told the request finished as soon as it is stored, before any
		// server send.
		sh.storeMessage(cm);
		notifyListener(AppRequest.STATUS_FINISHED, req, msg);
		service.sendMessageToMessageHandler(AppService.MESSAGE_SEND_PENDING_MESSAGES, false);		
	}
	
	private void handleSendAttachmentMessage(AppRequest req, Bundle data, Message msg) {
		MessageAttachment.AttachmentType type = (MessageAttachment.AttachmentType)data.getSerializable("attachmenttype");
		// An attachment type outside these four cases is only logged, and the listener gets no
		// status for that request.
		switch(type) {
		case DATA:
			handleDataAttachment(req, data, msg);
			break;
		case REFERENCE:
			handleReferenceAttachment(req, data, msg);
			break;
		case PLACE:
			handlePlaceAttachment(req, data, msg);
			break;			
		case STICKER:
			handleStickerAttachment(req, data, msg);
			break;			
		default:
			Log.w(tag, "Invalid attachment type: " + type);
			break;
		}
	}
	
	private void handlePlaceAttachment(AppRequest req, Bundle data, Message msg) {
		String conversationId = data.getString("conversationid");
		String placeId = data.getString("placeid");
		long createdOn = System.currentTimeMillis();
		String msgId = UUID.randomUUID().toString();
		// The place attachment carries only the place id from the bundle; the other two arguments
		// are null.
		MessageAttachment ma = MessageAttachment.newPlaceAttachment(null, null, placeId);
		scheduleAttachment(req, msg, msgId, conversationId, createdOn, ma);
	}	
	
	private void handleReferenceAttachment(AppRequest req, Bundle data, Message msg) {
		String conversationId = data.getString("conversationid");
		String url = data.getString("attachmenturl");
		String thumbnailUrl = data.getString("attachmentthumbnailurl");
		String mimeType = data.getString("mimetype");
		long createdOn = System.currentTimeMillis();
		MessageAttachment.ReferenceSource ref = (MessageAttachment.ReferenceSource)data.getSerializable("attachmentreference");
		String msgId = UUID.randomUUID().toString();
		MessageAttachment ma = MessageAttachment.newReferenceAttachment(null, mimeType, url, thumbnailUrl, ref);
		scheduleAttachment(req, msg, msgId, conversationId, createdOn, ma);
	}
	
	private void handleDataAttachment(AppRequest req, Bundle data, Message msg) {
		String conversationId = data.getString("conversationid");
		String url = data.getString("attachmenturl");
		String mimeType = data.getString("mimetype");
		long createdOn = System.currentTimeMillis();
		String msgId = UUID.randomUUID().toString();
		MessageAttachment ma = MessageAttachment.newDataAttachment(null, mimeType, url, url, -1);
		scheduleAttachment(req, msg, msgId, conversationId, createdOn, ma);
	}
	
	private void handleStickerAttachment(AppRequest req, Bundle data, Message msg) {
		String conversationId = data.getString("conversationid");
		String asset = data.getString("asset");
		String mimeType = data.getString("mimetype");
		long createdOn = System.currentTimeMillis();
		String url = "file:///android_asset/" + asset;
		String msgId = UUID.randomUUID().toString();
		MessageAttachment ma = MessageAttachment.newStickerAttachment(null, mimeType, url, url, asset);
		scheduleAttachment(req, msg, msgId, conversationId, createdOn, ma);
	}
	
	/**
	 * Shared tail of the four attachment paths: it builds the pending message around the
	 * attachment with the caller's id and time, then stores it, reports the request and triggers
	 * sending, in the same order as the text path.
	 */
	private void scheduleAttachment(AppRequest req, Message msg, String messageId, String conversationId, 
			long createdOn, MessageAttachment attachment) {	
		StorageHandler sh = StorageHandler.getInstance(service);
		String senderId = sh.getUserId();
		ChatMessage cm = new ChatMessage(messageId, conversationId, senderId, senderId,
				createdOn, createdOn, ChatMessage.ChatMessageStatus.PENDING, attachment, null);
		sh.storeMessage(cm);
		notifyListener(AppRequest.STATUS_FINISHED, req, msg);
		service.sendMessageToMessageHandler(AppService.MESSAGE_SEND_PENDING_MESSAGES, false);			
	}
}
