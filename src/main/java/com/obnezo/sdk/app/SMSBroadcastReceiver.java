/*
 * Handles two kinds of broadcast. Incoming SMS broadcasts are parsed from their PDUs, and each
 * message body is scanned for a sign-up or password verification code, which is handed to the
 * UserManager. Every other broadcast is treated as a send or delivery report for an outgoing
 * remote message. For those, an Intent carrying the message id and a RemoteMessageStatus is
 * started on AppService. No state is kept between calls.
 */
package com.obnezo.sdk.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.service.AppService;

public final class SMSBroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String TAG = "idtm_SMSBroadcastReceiver";
    public static final int REMOTE_SMS_SENT = 0;
    public static final int REMOTE_SMS_DELIVERED = 1;


    public static final String REMOTE_MESSAGE_BROADCAST_TYPE = "type";


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action is compared by value, and a null action falls to the remote-message branch,
        // so any broadcast without the SMS_RECEIVED action is read as a send or delivery report.
        if (action != null && action.equals(ACTION_SMS_RECEIVED)) {
            for (SmsMessage msg : getMessagesFromIntent(intent))
                handleSmsMessage(msg);
        } else
            handleRemoteMessage(context, intent);
    }


    private void handleRemoteMessage(Context context, Intent intent) {
        // A missing type extra yields -1, which matches neither REMOTE_SMS_SENT nor
        // REMOTE_SMS_DELIVERED, so such a broadcast starts no service.
        int type = intent.getIntExtra(REMOTE_MESSAGE_BROADCAST_TYPE, -1);
        String remoteMessageId = intent.getStringExtra("remotemessageid");
        String remoteMessageBody = intent.getStringExtra("remotemessagebody");
        String remoteMessageNumber = intent.getStringExtra("remotemessagenumber");

        // The result code set for this broadcast selects the outcome; codes other than RESULT_OK
        // and the four listed errors are ignored.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                if (type == REMOTE_SMS_SENT)
                    handleSMSSent(context, remoteMessageId, remoteMessageBody, remoteMessageNumber);
                else if (type == REMOTE_SMS_DELIVERED)
                    handleSMSDelivered(context, remoteMessageId);

                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                // Only a failed send is reported as FAILED; an error result on a delivery report
                // starts no service.
                if (type == REMOTE_SMS_SENT)
                    handleSendSMSFailed(context, remoteMessageId);
                break;
        }
    }


    private void handleSendSMSFailed(Context context, String remoteMessageId) {
        Intent intent = new Intent(context, AppService.class);
        intent.putExtra("remotemessagestatus",
                RemoteMessage.RemoteMessageStatus.FAILED);
        intent.putExtra("remotemessageid", remoteMessageId);
        context.startService(intent);
    }


    private void handleSMSSent(Context context, String remoteMessageId, String remoteMessageBody,
                               String remoteMessageNumber) {
        Intent intent = new Intent(context, AppService.class);
        intent.putExtra("remotemessagestatus", RemoteMessage.RemoteMessageStatus.SENT);
        intent.putExtra("remotemessageid", remoteMessageId);
        context.startService(intent);
    }


    private void handleSMSDelivered(Context context, String remoteMessageId) {
        Intent intent = new Intent(context, AppService.class);
        intent.putExtra("remotemessagestatus", RemoteMessage.RemoteMessageStatus.DELIVERED);
        intent.putExtra("remotemessageid", remoteMessageId);
        context.startService(intent);
    }


    private void handleSmsMessage(SmsMessage message) {
        String messageBody = message.getMessageBody();

        if (messageBody != null) {
            messageBody = messageBody.trim();
            // "#s" is searched first, so a body holding both markers is treated as a sign-up code.
            // The code is everything after the two-character marker: "Your code #s4821" gives
            // "4821", while "#s 4821" gives " 4821" because only the whole body was trimmed.
            int index = messageBody.indexOf("#s");

            if (index != -1) {
                // Sign up verification code
                handleCodeReceived(UserManager.VerificationCode.CODE_SIGNUP,
                        messageBody.substring(index + 2));
            } else {
                // Password recover verification code
                index = messageBody.indexOf("#p");
                if (index != -1)
                    handleCodeReceived(UserManager.VerificationCode.CODE_PASSWORD,
                            messageBody.substring(index + 2));
            }
        }
    }


    private void handleCodeReceived(UserManager.VerificationCode type, String code) {
        UserManager um = AppManager.getUserManager();
        // When no UserManager is returned, the received code is dropped without notice.
        if (um != null)
            um.notifyVerificationCodeReceived(type, code);
    }


    private SmsMessage[] getMessagesFromIntent(Intent intent) {
        // The "pdus" extra is an array with one byte array per PDU; each element is cast to byte[]
        // before parsing.
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[messages.length][];

        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
        }

        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;

        SmsMessage[] msgs = new SmsMessage[pduCount];

        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            // Each PDU becomes its own SmsMessage, and onReceive scans each part's body separately
            // for a marker.
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }

        return msgs;
    }
}
