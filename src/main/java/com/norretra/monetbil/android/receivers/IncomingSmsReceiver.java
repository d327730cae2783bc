/*
 * Re-broadcasts incoming SMS intents, extras untouched, as a local SMS_RECEIVE broadcast through
 * MonetbilActivity. Decoding is done separately by RetrieveMessages, which turns such an intent's
 * PDUs into one text per sender.
 */
package com.norretra.monetbil.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.norretra.monetbil.android.MonetbilActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class IncomingSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same extras are re-sent as a local SMS_RECEIVE broadcast for the open widget.
        Intent localIntent = new Intent(MonetbilActivity.SMS_RECEIVE);
        localIntent.putExtras(intent.getExtras());
        MonetbilActivity.sendLocalBroadcast(context, localIntent);
    }

    /**
     * Each sender's message body, in the order received; the parts of a long message are joined.
     * Null when the intent holds no message.
     */
    public static Map<String, String> RetrieveMessages(Intent intent) {
        Bundle bundle = intent.getExtras();
        // "pdus" holds one byte array per SMS part; "format" tells createFromPdu which PDU
        // encoding to decode.
        Object[] pdus = bundle == null ? null : (Object[]) bundle.get("pdus");
        if (pdus == null || pdus.length == 0) {
            return null;
        }

        String format = bundle.getString("format");
        Map<String, String> messages = new LinkedHashMap<>();
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format);
            // A PDU that createFromPdu cannot decode is skipped, and the other parts are still
            // joined.
            if (sms == null) {
                continue;
            }
            String sender = sms.getOriginatingAddress();
            // Parts are joined per sender in PDU order: parts "Your code" and " is 123456" from
            // one sender give "Your code is 123456", while other senders get their own keys.
            String body = messages.containsKey(sender) ? messages.get(sender) : "";
            messages.put(sender, body + sms.getMessageBody());
        }
        return messages;
    }
}
