/*
 * Runs a background Android service that spreads SDK work across dedicated handler threads.
 * onCreate starts one HandlerThread for each handler type plus a pool of two conversation
 * handlers. onStartCommand turns incoming intents (app requests, push events, remote message
 * status) into Messages for the matching handler. Each handler is built with this service and can
 * call its package-private helpers to queue follow-up work, read login state and share one private
 * SharedPreferences file. After login, setup runs as a chain (conversations, then message
 * deliveries, then a refresh), and persisted flags let a restart resume at the first unfinished
 * step.
 */
package com.obnezo.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.PushEvent;
import com.obnezo.sdk.util.ValueUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Started-only service: onBind returns null. The fields and methods without an access modifier are
 * package-private, so the handler classes in this package can call them on the service instance
 * they are given.
 */
public class AppService extends Service {
    private static final String TAG = "idtm_AppService";
    /**
     * Number of ConversationHandler threads that onCreate starts. getNextHandler's random fallback
     * also takes its bound from this constant, so it must stay equal to the pool size.
     */
    private static final int CONVERSATIONHANDLER_SIZE = 2;

    /**
     * Keys for intent extras and message bundles. onStartCommand checks KEY_APPREQUEST_DATA,
     * KEY_PUSHEVENT and KEY_REMOTE_MESSAGE_STATUS, and the handlers receive bundles built with
     * these same strings.
     */
    public static final String KEY_MOBILENUMBER = "mobilenumber";
    public static final String KEY_CONTACTID_LIST = "contactids";
    public static final String KEY_MIMETYPE = "mimetype";
    public static final String KEY_VERIFICATION_CODE = "verificationcode";
    public static final String KEY_VERIFICATION_METHOD = "verificationmethod";
    public static final String KEY_EXTERNAL_AUTH_TOKEN = "externalauthtoken";
    public static final String KEY_OAUTH_SESSION_TOKEN = "oauthsessiontoken";
    public static final String KEY_REG_ID = "registration_id";
    public static final String KEY_STATUS = "status";
    public static final String KEY_SDK_VERSION = "app_version";
    public static final String KEY_HAS_USER_NAME = "hasusername";
    public static final String KEY_MOBILENUMBER_LIST = "mobilenumbers";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_APPREQUEST = "apprequest";
    public static final String KEY_APPREQUEST_DATA = "apprequestdata";
    public static final String KEY_CONTACT_LIST = "contacts";
    public static final String KEY_USER = "user";
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_CONVERSATION_ID = "conversationid";
    public static final String KEY_MESSAGE_BODY = "messagebody";
    public static final String KEY_MESSAGE_ID = "messageid";
    public static final String KEY_ATTACHMENT_URL = "attachmenturl";
    public static final String KEY_ATTACHMENT_THUMBNAIL_URL = "attachmentthumbnailurl";
    public static final String KEY_ATTACHMENT_TYPE = "attachmenttype";
    public static final String KEY_ATTACHMENT_REFERENCE = "attachmentreference";
    public static final String KEY_EARLIER_MESSAGES_SIZE = "earliersize";
    public static final String KEY_PUSHEVENT = "pushevent";
    public static final String KEY_REMOTE_MESSAGE_ID = "remotemessageid";
    public static final String KEY_REMOTE_MESSAGE_STATUS = "remotemessagestatus";
    public static final String KEY_REMOTE_MESSAGE_CONFIRM = "remotemessageconfirm";
    public static final String KEY_CONVERSATION_TOPIC = "conversationtopic";
    public static final String KEY_USER_AVATAR = "useravatar";
    public static final String KEY_CONVERSATION_AVATAR = "conversationavatar";
    public static final String KEY_ATTACHMENT_SOURCE = "attachmentsource";
    public static final String KEY_ASSET = "asset";
    public static final String KEY_RECIPIENT_ID = "recipientid";
    public static final String KEY_RECIPIENT_PHONE = "recipientphone";
    public static final String KEY_REQUESTERROR = "requesterror";
    public static final String KEY_PLACE_ID = "placeid";
    public static final String KEY_NOTIFICATION_DISABLE = "notificationdisable";
    public static final String KEY_SETTINGS_SYNC_NATIVE_MESSAGES = "syncmessages";

    /**
     * Keys in the preferences file. The two *_INITIALIZED flags are stored as ints (1 or 0) by
     * storeBooleanPreference and decide where handleLoggedIn starts the setup chain.
     */
    public static final String KEY_CONTACTS_REFRESHED_TIME = "contactsrefreshedtime";
    public static final String KEY_IMPORT_REFRESHED_TIME = "importrefreshedtime";
    public static final String KEY_MSGDELIVERIES_INITIALIZED = "msgdeliveriesinit";
    public static final String KEY_CONVERSATIONS_REFRESHED_TIME = "conversationsrefreshedtime";
    public static final String KEY_CONVERSATIONS_INITIALIZED = "conversationsinit";

    public static final String IMAGE_MIMETYPE = "image/jpeg";

    public static final int IMAGE_MAX_WIDTH = 1280;

    /**
     * Names of manifest meta-data entries read through AppManager.getApplicationMetaData. onCreate
     * reads the server URL and the external id.
     */
    public static final String IDTM_SERVER_URL = "idtm_server_url";
    public static final String IDTM_EXTERNAL_ID = "idtm_external_id";
    public static final String IDTM_GCM_PROJECT_NUMBER = "idtm_gcm_project_number";

    public static final String IDTM_NOTIFICATION_CHAT_CLASS = "idtm_notification_chat_class";
    public static final String IDTM_NOTIFICATION_SMS_CLASS = "idtm_notification_sms_class";
    public static final String IDTM_CONSUMER_KEY = "idtm_consumer_key";

    /**
     * Delay in milliseconds that the send helpers add when fromSdk is true; such messages go
     * through the delayed send calls instead of running at once.
     */
    static final int MESSAGE_DELAY = 5000;

    /**
     * Message.what codes shared with the handler classes. This service itself sends the
     * app-request, push-event, init, refresh, sync and notification codes.
     */
    static final int MESSAGE_SEND_PENDING_MESSAGES = 128;
    static final int MESSAGE_INIT_GCM_CONNECTION = 130;
    static final int MESSAGE_NOTIFICATION_EVENT = 132;
    static final int MESSAGE_NOTIFICATION_REFRESH = 133;
    static final int MESSAGE_NOTIFICATION_CANCEL = 134;
    static final int MESSAGE_NOTIFICATION_REMOTE = 135;
    static final int MESSAGE_CONFIRM_REMOTE_MESSAGES = 144;
    static final int MESSAGE_REMOTE_MESSAGE_STATUS = 146;
    static final int MESSAGE_REFRESH_TOKEN = 147;
    static final int MESSAGE_SYNC_NATIVE_MESSAGES = 148;
    static final int MESSAGE_INIT_MSGDELIVERIES = 149;
    static final int MESSAGE_INIT_CONVERSATIONS = 150;
    static final int MESSAGE_REFRESH_USER = 151;
    static final int MESSAGE_PROFILE_DELETED = 152;
    static final int MESSAGE_HANDLE_POLLING = 153;
    static final int MESSAGE_APPREQUEST = 112;
    static final int MESSAGE_PUSHEVENT = 113;
    static final int MESSAGE_REFRESH_CONVERSATIONS = 114;
    static final int MESSAGE_REFRESH_CONVERSATION = 115;
    static final int MESSAGE_REFRESH_MSGDELIVERIES = 116;
    static final int MESSAGE_REFRESH_EXTERNALDATA = 117;
    static final int MESSAGE_ACTIVE_CONVERSATION = 161;
    static final int MESSAGE_VIDEO_TRANSCODING_STATUS = 160;
    static final int MESSAGE_FRIENDS_DISCOVERY = 162;

    String url;
    /**
     * Conversation id from the latest REQ_SET_ACTIVE_CONVERSATION request, written on the thread
     * that runs onStartCommand.
     */
    String activeConversation;
    /**
     * Set from REQ_NOTIFICATION_DISABLE requests; an absent key in the request bundle sets it back
     * to false.
     */
    boolean notificationDisabled;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A listener
     * held only in a local variable could be garbage collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * Pool of conversation handlers, each on its own thread. getNextHandler picks one member for
     * every conversation-bound message.
     */
    private ArrayList<ConversationHandler> handlers = new ArrayList<ConversationHandler>();
    private UserHandler userHandler;
    private ChatHandler chatHandler;
    private MessageHandler messageHandler;
    private ContactHandler contactHandler;
    private ExternalDataHandler externalHandler;
    private ImportHandler importHandler;
    private PushHandler pushHandler;
    private NotificationHandler notHandler;
    /**
     * Set once in onDestroy and never cleared. Every sendMessageTo* helper checks it and silently
     * drops the message once it is true.
     */
    private boolean stopped;
    /**
     * Name of the preferences file, set by initSharedPreferences. No preference helper may run
     * before it is set.
     */
    private String sharedPrefName;

    @Override
    public void onCreate() {
        Looper looper;
        // The URL is read first because every handler except NotificationHandler receives it in
        // its constructor.
        String url = AppManager.getApplicationMetaData(this, IDTM_SERVER_URL);
        // Must come before isLoggedIn and handleLoggedIn at the end of onCreate, which read flags
        // through getSharedPreferences() and so need sharedPrefName set.
        initSharedPreferences();

        // Each thread runs at background priority. HandlerThread.getLooper blocks until the thread
        // has prepared its Looper, so the handler can be bound right after start.
        for (int i = 0; i < CONVERSATIONHANDLER_SIZE; i++) {
            HandlerThread t = new HandlerThread("ConversationHandler", Process.THREAD_PRIORITY_BACKGROUND);
            t.start();
            looper = t.getLooper();
            handlers.add(new ConversationHandler(this, looper, url));
        }
        HandlerThread t = new HandlerThread("UserHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        userHandler = new UserHandler(this, looper, url);
        t = new HandlerThread("MessageHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        messageHandler = new MessageHandler(this, looper, url);
        t = new HandlerThread("ImportHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        importHandler = new ImportHandler(this, looper, url);
        t = new HandlerThread("ChatHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        chatHandler = new ChatHandler(this, looper, url);
        t = new HandlerThread("ContactHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        contactHandler = new ContactHandler(this, looper, url);
        t = new HandlerThread("PushHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        pushHandler = new PushHandler(this, looper, url);
        t = new HandlerThread("NotificationHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        notHandler = new NotificationHandler(this, looper);
        // Only the external data handler receives this extra meta-data value.
        String externalId = AppManager.getApplicationMetaData(this, IDTM_EXTERNAL_ID);
        t = new HandlerThread("ExternalDataHandler", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        looper = t.getLooper();
        externalHandler = new ExternalDataHandler(this, looper, url, externalId);

        // If the user handler already reports a login (for example after a sticky restart), setup
        // starts here instead of waiting for a request.
        if (isLoggedIn()) {
            handleLoggedIn();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart a killed service with a null intent, hence this
        // null check.
        if (intent != null) {
            // Extras are tested in a fixed order, and only the first one present is handled. An
            // intent carrying none of them just keeps the service running.
            if (intent.hasExtra(KEY_APPREQUEST_DATA)) {
                Bundle data = intent.getBundleExtra(KEY_APPREQUEST_DATA);
                handleAppRequest(data, startId);
            } else if (intent.hasExtra(KEY_PUSHEVENT)) {
                PushEvent pushEvent = intent.getParcelableExtra(KEY_PUSHEVENT);
                handlePushEvent(pushEvent);
            } else if (intent.hasExtra(KEY_REMOTE_MESSAGE_STATUS)) {
                RemoteMessage.RemoteMessageStatus status = (RemoteMessage.RemoteMessageStatus)intent.getSerializableExtra(KEY_REMOTE_MESSAGE_STATUS);
                String messageId = intent.getStringExtra(KEY_REMOTE_MESSAGE_ID);
                handleRemoteMessageStatus(status, messageId);
            }
        }

        return START_STICKY;
    }

    /*
     * Handle push events
     */
    private void handlePushEvent(PushEvent pushEvent) {
        // handleMessage is called directly, so the push event runs synchronously on the thread
        // calling onStartCommand, not on the push handler's thread, and the stopped flag is not
        // checked.
        Bundle data = new Bundle();
        Message m = new Message();
        m.what = MESSAGE_PUSHEVENT;
        data.putParcelable(KEY_PUSHEVENT, pushEvent);
        m.setData(data);
        pushHandler.handleMessage(m);
    }

    private void handleRemoteMessageStatus(RemoteMessage.RemoteMessageStatus status, String messageId) {
        Bundle data = new Bundle();
        // Obtained from messageHandler so that handler is the target. It is queued without
        // checking the stopped flag.
        Message msg = messageHandler.obtainMessage(MESSAGE_REMOTE_MESSAGE_STATUS);
        data.putString(KEY_REMOTE_MESSAGE_ID, messageId);
        data.putSerializable(KEY_REMOTE_MESSAGE_STATUS, status);
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    /*
     * Entry point for all external requests
     */
    private void handleAppRequest(Bundle data, int startId) {
        // The whole bundle is forwarded, so the receiving handler reads the AppRequest and its
        // data from it again. A bundle without an AppRequest is dropped.
        AppRequest request = data.getParcelable(KEY_APPREQUEST);

        if (request != null) {
            // Dispatch on the request's content type
            switch(request.contentType) {
                // Each case obtains the message from its target handler and puts startId in arg1.
                // CONTENT_APP is handled inline, and any content type not listed goes to the
                // conversation pool.
                case AppRequest.CONTENT_USER:
                    Message m = userHandler.obtainMessage();
                    m.arg1 = startId;
                    m.what = MESSAGE_APPREQUEST;
                    m.setData(data);
                    userHandler.sendMessage(m);
                    break;
                case AppRequest.CONTENT_CONTACT:
                    m = contactHandler.obtainMessage();
                    m.arg1 = startId;
                    m.what = MESSAGE_APPREQUEST;
                    m.setData(data);
                    contactHandler.sendMessage(m);
                    break;
                case AppRequest.CONTENT_REMOTE:
                    m = messageHandler.obtainMessage();
                    m.arg1 = startId;
                    m.what = MESSAGE_APPREQUEST;
                    m.setData(data);
                    messageHandler.sendMessage(m);
                    break;
                case AppRequest.CONTENT_CHAT:
                    m = chatHandler.obtainMessage();
                    m.arg1 = startId;
                    m.what = MESSAGE_APPREQUEST;
                    m.setData(data);
                    chatHandler.sendMessage(m);
                    break;
                case AppRequest.CONTENT_EXTERNALDATA:
                    m = externalHandler.obtainMessage();
                    m.arg1 = startId;
                    m.what = MESSAGE_APPREQUEST;
                    m.setData(data);
                    externalHandler.sendMessage(m);
                    break;
                case AppRequest.CONTENT_APP:
                    handleContentAppRequest(request, data, startId);
                    break;
                default:
                   sendMessageToConversationHandler(MESSAGE_APPREQUEST, startId, data);
            }
        }
    }

    private void handleContentAppRequest(AppRequest request, Bundle data, int startId) {
        // Only these two request types act here. Any other requestType matches no case and is
        // ignored.
        switch(request.requestType) {
            case AppRequest.REQ_SET_ACTIVE_CONVERSATION:
                activeConversation = data.getString(AppService.KEY_CONVERSATION_ID);
                // Cancel notification once the ActiveConversation is set.
                sendMessageToNotificationHandler(MESSAGE_NOTIFICATION_CANCEL);
                sendMessageToConversationHandler(MESSAGE_ACTIVE_CONVERSATION, 0, data);
                sendMessageToPushHandler(MESSAGE_ACTIVE_CONVERSATION, 0, data);
                break;
            case AppRequest.REQ_NOTIFICATION_DISABLE:
                // getBoolean returns false when the key is missing, so such a request turns
                // notifications back on.
                notificationDisabled = data.getBoolean(AppService.KEY_NOTIFICATION_DISABLE);
                break;
        }
    }

    /*
     * Send messages to the various handlers
     */

    void sendMessageToMessageHandler(int what, boolean fromSdk) {
        // fromSdk selects a send delayed by MESSAGE_DELAY (5000 ms); otherwise the empty message
        // is queued at once. The other empty-message helpers below follow the same pattern.
        if (!stopped) {
            if (fromSdk) {
                messageHandler.sendEmptyMessageDelayed(what, MESSAGE_DELAY);
            } else {
                messageHandler.sendEmptyMessage(what);
            }
        }
    }

    void sendMessageToContactHandler(int what, boolean fromSdk) {
        if (!stopped) {
            if (fromSdk) {
                contactHandler.sendEmptyMessageDelayed(what, MESSAGE_DELAY);
            } else {
                contactHandler.sendEmptyMessage(what);
            }
        }
    }

    void sendMessageToExternalHandler(int what, boolean fromSdk) {
        if (!stopped) {
            if (fromSdk) {
                externalHandler.sendEmptyMessageDelayed(what, MESSAGE_DELAY);
            } else {
                externalHandler.sendEmptyMessage(what);
            }
        }
    }

    void sendMessageToImportHandler(int what, boolean fromSdk) {
        if (!stopped) {
            if (fromSdk) {
                importHandler.sendEmptyMessageDelayed(what, MESSAGE_DELAY);
            } else {
                importHandler.sendEmptyMessage(what);
            }
        }
    }

    /**
     * Variant that takes an explicit delay in milliseconds instead of the fromSdk switch.
     */
    void sendMessageToImportHandler(int what, int delay) {
        if (!stopped) {
            importHandler.sendEmptyMessageDelayed(what, delay);
        }
    }

    void sendMessageToNotificationHandler(int what) {
        if (!stopped) {
            notHandler.sendEmptyMessage(what);
        }
    }

    void sendMessageToNotificationHandler(int what, Bundle data) {
        if (!stopped) {
            // Obtained from notHandler so the target is set; the caller's bundle is attached as it
            // is.
            Message msg = notHandler.obtainMessage(what);
            msg.setData(data);
            notHandler.sendMessage(msg);
        }
    }

    void sendMessageToConversationHandler(int what, int startId, Bundle data) {
        if (!stopped) {
            boolean queue = false;
            // The pool member is chosen fresh on each call, and startId travels in arg1.
            ConversationHandler rh = getNextHandler();
            Message msg = rh.obtainMessage(what, startId, 0);
            msg.setData(data);
            if (queue) {
                rh.sendMessageDelayed(msg, MESSAGE_DELAY);
            } else {
                rh.sendMessage(msg);
            }
        }
    }

    void sendMessageToPushHandler(int what, int startId, Bundle data) {
        if (!stopped) {
            Message msg = pushHandler.obtainMessage(what, startId, 0);
            msg.setData(data);
            pushHandler.sendMessage(msg);
        }
    }

    void sendMessageToContactHandler(int what, int startId, Bundle data, boolean fromSdk) {
        if (!stopped) {
            // Bundle-carrying variant: startId goes in arg1 and fromSdk adds MESSAGE_DELAY.
            Message msg = contactHandler.obtainMessage(what, startId, 0);
            msg.setData(data);
            if (fromSdk) {
                contactHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
            } else {
                contactHandler.sendMessage(msg);
            }
        }
    }

    void sendMessageToUserHandler(int what, boolean fromSdk) {
        if (!stopped) {
            if (fromSdk) {
                userHandler.sendEmptyMessageDelayed(what, MESSAGE_DELAY);
            } else {
                userHandler.sendEmptyMessage(what);
            }
        }
    }

    void sendMessageToConversationHandler(Message message, boolean fromSdk) {
        if (!stopped) {
            ConversationHandler rh = getNextHandler();
            // copyFrom copies what, arg1, arg2, obj, replyTo and a copy of the data bundle into a
            // message obtained from the chosen handler. The caller's message stays unchanged.
            Message msg = rh.obtainMessage();
            msg.copyFrom(message);
            if (fromSdk) {
                rh.sendMessageDelayed(msg, MESSAGE_DELAY);
            } else {
                rh.sendMessage(msg);
            }
        }
    }

    void sendMessageToConversationHandler(int what, boolean fromSdk) {
        if (!stopped) {
            if (fromSdk) {
                // getNextHandler runs once per call, so successive messages may land on different
                // pool members.
                getNextHandler().sendEmptyMessageDelayed(what, MESSAGE_DELAY);
            } else {
                getNextHandler().sendEmptyMessage(what);
            }
        }
    }

    private ConversationHandler getNextHandler() {
        // Preference order: idle with an empty queue, then not processing, then an empty queue,
        // then random. Example with two handlers: the first is processing with an empty queue and
        // the second is idle with queued messages. Pass one finds no match, and pass two returns
        // the second handler.
        ConversationHandler rh = null;
        Iterator<ConversationHandler> i = handlers.iterator();

        // See if a handler is not processing anything and not having anything in its queue.
        while (i.hasNext()) {
            rh = i.next();
            if (!rh.isProcessing() && !rh.hasMessages()) {
                return rh;
            }
        }

        // If there is a handler waiting to be activated, return it.
        i = handlers.iterator();
        while (i.hasNext()) {
            rh = i.next();
            if (!rh.isProcessing()) {
                return rh;
            }
        }

        // If there is a handler not having anything in its queue, return it.
        i = handlers.iterator();
        while (i.hasNext()) {
            rh = i.next();
            if (!rh.hasMessages()) {
                return rh;
            }
        }

        // Otherwise return a random handler.
        int index = ValueUtils.randomInt(CONVERSATIONHANDLER_SIZE - 1);
        rh = handlers.get(index);
        return rh;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported. Clients reach the service through intents that onStartCommand
        // handles.
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first so that any send helper called during or after teardown drops its message
        // instead of posting to a quitting looper.
        stopped = true;
        destroy(userHandler);
        destroy(messageHandler);
        destroy(chatHandler);
        destroy(pushHandler);
        destroy(notHandler);
        destroy(contactHandler);
        destroy(importHandler);
        destroy(externalHandler);

        // The conversation pool threads are shut down the same way as the single handlers.
        for (ConversationHandler rh : handlers) {
            destroy(rh);
        }
    }

    private void destroy(ServiceHandler handler) {
        // Looper.quit ends the thread's loop and discards its pending messages without delivering
        // them. The queue is then cleared, and the handler's own destroy runs.
        handler.getLooper().quit();
        handler.removeCallbacksAndMessages(null);
        handler.destroy();
    }

    /*
     * Handle login events
     */

    SharedPreferences getSharedPreferences() {
        // Always the same private file named from the package, so every handler that goes through
        // this service uses one store.
        return getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    }

    boolean isLoggedIn() {
        // userHandler owns the login state and OAuth data; these delegates let other code reach
        // them through the service.
        return userHandler.isLoggedIn();
    }

    boolean isStopped() {
        return stopped;
    }

    OAuthData getOAuthData() {
        return userHandler.getOAuthData();
    }

    void handleLoggedIn() {

        // These four handlers are told about the login before any setup work is queued.
        pushHandler.notifyLoggedIn();
        importHandler.notifyLoggedIn();
        notHandler.notifyLoggedIn();
        contactHandler.notifyLoggedIn();

        // Setup chain: conversations, then message deliveries, then a full refresh. Each step's
        // completion is persisted by the notify* methods below. For example, a restart with only
        // KEY_CONVERSATIONS_INITIALIZED set goes straight to MESSAGE_INIT_MSGDELIVERIES.
        if (!getBooleanPreference(KEY_CONVERSATIONS_INITIALIZED)) {
            sendMessageToConversationHandler(MESSAGE_INIT_CONVERSATIONS, false);
        } else if (!getBooleanPreference(KEY_MSGDELIVERIES_INITIALIZED)) {
            sendMessageToContactHandler(MESSAGE_INIT_MSGDELIVERIES, false);
        } else {
            handleRefreshData();
        }
    }

    private void handleRefreshData() {
        // Each refresh goes at once to its own handler. The native sync is queued only if
        // syncNativeMessages' conditions hold.
        sendMessageToConversationHandler(MESSAGE_REFRESH_CONVERSATIONS, false);
        sendMessageToMessageHandler(MESSAGE_SEND_PENDING_MESSAGES, false);
        sendMessageToContactHandler(MESSAGE_REFRESH_MSGDELIVERIES, false);
        sendMessageToExternalHandler(MESSAGE_REFRESH_EXTERNALDATA, false);
        syncNativeMessages();
    }

    boolean isDataInitialized() {
        // True only after both setup steps have stored their flag. The refresh triggers below
        // check it.
        return getBooleanPreference(KEY_CONVERSATIONS_INITIALIZED) && getBooleanPreference(KEY_MSGDELIVERIES_INITIALIZED);
    }

    void notifyConversationsInitialized() {
        // The flag is committed before the next step is queued, so a restart after this point
        // skips conversation setup.
        storeBooleanPreference(KEY_CONVERSATIONS_INITIALIZED, true);
        sendMessageToContactHandler(MESSAGE_INIT_MSGDELIVERIES, false);
    }

    void notifyMessageDeliveriesInitialized() {
        // Final step of the chain: once the flag is stored, the regular refresh runs.
        storeBooleanPreference(KEY_MSGDELIVERIES_INITIALIZED, true);
        handleRefreshData();
    }

    void handleLoggedOut() {
        // Queued messages and callbacks are dropped on each listed handler and on every pool
        // member before the logged-out notices go out.
        userHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
        chatHandler.removeCallbacksAndMessages(null);
        pushHandler.removeCallbacksAndMessages(null);
        notHandler.removeCallbacksAndMessages(null);
        contactHandler.removeCallbacksAndMessages(null);
        externalHandler.removeCallbacksAndMessages(null);

        for (ConversationHandler rh : handlers) {
            rh.removeCallbacksAndMessages(null);
        }

        // Only the push, notification and import handlers receive the logged-out notice.
        pushHandler.notifyLoggedOut();
        notHandler.notifyLoggedOut();
        importHandler.notifyLoggedOut();
    }


    void notifyAuthError() {
        if (!stopped) {
            // The token refresh is queued at once on the user handler, with no fromSdk delay.
            userHandler.sendEmptyMessage(MESSAGE_REFRESH_TOKEN);
        }
    }

    void notifyRefreshingToken() {
        // Sends the same notices as handleLoggedOut to the push, notification and import handlers,
        // but leaves every queue intact.
        pushHandler.notifyLoggedOut();
        notHandler.notifyLoggedOut();
        importHandler.notifyLoggedOut();
    }

    /*
    * Methods to manipulate Shared Preferences
     */

    String getStringPreference(String key, String def) {
        // Every getter and setter opens the named file through getSharedPreferences().
        SharedPreferences settings = getSharedPreferences();
        return settings.getString(key, def);
    }

    long getLongPreference(String key, long def) {
        SharedPreferences settings = getSharedPreferences();
        return settings.getLong(key, def);
    }

    int getIntPreference(String key, int def) {
        SharedPreferences settings = getSharedPreferences();
        return settings.getInt(key, def);
    }

    boolean getBooleanPreference(String key) {
        SharedPreferences settings = getSharedPreferences();
        // Booleans are stored as ints, so any positive value reads as true and a missing key as
        // false. A key written with putBoolean would make getInt throw ClassCastException.
        return settings.getInt(key, 0) > 0;
    }


    void storeLongPreference(String key, long value) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    void storeIntPreference(String key, int value) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    void storeStringPreference(String key, String value) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    void storeBooleanPreference(String key, boolean value) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        // Stored as 1 or 0 to match the getInt read in getBooleanPreference.
        editor.putInt(key, value ? 1 : 0);
        editor.commit();
    }

    void syncNativeMessages() {
        // Runs only while the service is live, after setup is complete and with the setting
        // enabled. The hasMessages check avoids queuing a second sync while one is still pending.
        if (!stopped && isDataInitialized() && getBooleanPreference(KEY_SETTINGS_SYNC_NATIVE_MESSAGES) &&
                !importHandler.hasMessages(MESSAGE_SYNC_NATIVE_MESSAGES)) {
            sendMessageToImportHandler(MESSAGE_SYNC_NATIVE_MESSAGES, false);
        }
    }

    void notifyAddressBookChanged() {
        // Before setup finishes, nothing is sent here; once the chain completes, handleRefreshData
        // refreshes deliveries and external data anyway.
        if (!stopped && isDataInitialized()) {
            sendMessageToContactHandler(MESSAGE_REFRESH_MSGDELIVERIES, false);
            sendMessageToExternalHandler(MESSAGE_REFRESH_EXTERNALDATA, false);
        }
    }

    private void initSharedPreferences() {
        // The file name comes from the package, so each host app has its own store.
        sharedPrefName = "idtm_" + this.getPackageName();
        // Check settings for native message sync
        SharedPreferences sp = getSharedPreferences();
        // Register a change listener to listen for setting changes.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only the native-sync key matters here. Turning the setting off does nothing,
                // because syncNativeMessages then reads it as false.
                if (key.equals(AppService.KEY_SETTINGS_SYNC_NATIVE_MESSAGES)) {
                    syncNativeMessages();
                }
            }
        };
        sp.registerOnSharedPreferenceChangeListener(listener);
    }
}
