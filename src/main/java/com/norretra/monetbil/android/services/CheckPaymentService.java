/*
 * Holds at most one pending payment in shared preferences as a JSON string with a listener class
 * name and a payment id, and hands a server reply to that listener. queue stores the transaction;
 * response skips replies that fail the JSON check or are still pending, then builds the listener
 * by reflection, clears the stored transaction and calls the success, cancelled or failed
 * callback. Every operation is static; the instance only keeps a context.
 */
package com.norretra.monetbil.android.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.norretra.monetbil.android.MonetbilActivity;
import com.norretra.monetbil.android.PaymentListener;
import com.norretra.monetbil.android.PaymentResponse;
import com.norretra.monetbil.android.utils.Debugger;
import com.norretra.monetbil.android.utils.Parser;
import com.norretra.monetbil.android.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPaymentService {
    public static final String PREFS = "com.norretra.monetbil.android.PREFS";
    public static final String TRANSACTION = "com.norretra.monetbil.android.TRANSACTION";
    public static final String PAYMENT_LISTENER = "com.norretra.monetbil.android.PAYMENT_LISTENER";
    public static final String PAYMENT_ID = "com.norretra.monetbil.android.PAYMENT_ID";

    private Context context;


    public CheckPaymentService(Context context) {
        this.context = context;
    }

    /**
     * Each call overwrites any earlier transaction, since all of them share the single TRANSACTION
     * key.
     */
    public static void queue(Context context, String payment_listener, String payment_id) {
        Debugger.debug("CheckPaymentService", "queue->payment_id=" + payment_id);
        JSONObject transaction = new JSONObject();
        try {
            transaction.put(PAYMENT_LISTENER, payment_listener);
            transaction.put(PAYMENT_ID, payment_id);
        } catch (JSONException e) {
            Debugger.printStackTrace(e);
            return;
        }
        saveTransaction(context, transaction);
    }

    /**
     * Writing an empty object instead of removing the key keeps getTransaction able to parse it,
     * giving an object with no listener name.
     */
    public static void removeToQueue(Context context) {
        saveTransaction(context, new JSONObject());
    }

    public static void saveTransaction(Context context, JSONObject transaction) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TRANSACTION, transaction.toString());
        // commit writes synchronously, so the transaction is stored before the method returns.
        editor.commit();
    }

    public static JSONObject getTransaction(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String transactionJson = prefs.getString(TRANSACTION, "");
        JSONObject transaction = new JSONObject();
        try {
            // If the stored text doesn't parse as an object, the error is logged and the empty
            // object above is returned, so the result is never null.
            transaction = new JSONObject(transactionJson);
        } catch (JSONException e) {
            Debugger.printStackTrace(e);
        }
        return transaction;
    }

    public static void response(Context context, String payment_id, String response) {
        Debugger.debug("CheckPaymentService", "payment_id=" + payment_id);
        Debugger.debug("CheckPaymentService", "requestResponse="+response);
        JSONObject transaction = getTransaction(context);

        // When checkJSON returns false the method returns with the transaction still queued and no
        // listener called.
        if (!Tools.checkJSON(response, "{"))
            return;

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            Debugger.printStackTrace(e);
        }

        PaymentResponse paymentResponse = Parser.PaymentResult.parse(jsonObject);
        // A pending reply keeps the transaction queued so a later reply can complete it.
        if (paymentResponse.getMessage1().equals(MonetbilActivity.PAYMENT_PENDING)) {
            return;
        }

        try {
            String payment_listener = transaction.optString(PAYMENT_LISTENER);
            // An unknown class or one without a Context constructor throws into the catch below,
            // so no callback runs.
            Class paymentListenerclass = Class.forName(payment_listener);
            PaymentListener listener = (PaymentListener) paymentListenerclass.getDeclaredConstructor(Context.class).newInstance(context);
            // Cleared after the listener is built but before it is called, so a callback that
            // queues a new payment keeps it, and a callback that throws is only logged.
            removeToQueue(context);

            // Success is checked before cancellation, and any reply that is neither counts as a
            // failure.
            if (paymentResponse.isSuccess())
                listener.onPaymentSuccess(paymentResponse);
            else if (paymentResponse.isCancelled())
                listener.onPaymentCancelled(paymentResponse);
            else
                listener.onPaymentFailed(paymentResponse);
        } catch (Exception e) {
            Debugger.printStackTrace(e);
        }

    }
}
