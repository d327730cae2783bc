/*
 * Drives the widget's receiver with simulated push broadcasts and SMS broadcasts under
 * Robolectric. It checks three effects: the transaction that CheckPaymentService queues, the
 * activities started on the application, and the callbacks AppListener records. Each test begins
 * with a fresh widget for a 500 amount whose listener is AppListener.
 */
package com.norretra.monetbil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import com.norretra.monetbil.android.activities.MessageReadActivity;
import com.norretra.monetbil.android.services.CheckPaymentService;
import com.norretra.monetbil.android.utils.MonetbilSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;
    private MonetbilActivity widget;

    @Before
    public void openWidget() throws Exception {
        // queued() and the started-activity checks all go through this application object.
        app = RuntimeEnvironment.getApplication();
        // Widget.open gives the request AppListener as its listener. The dial test later reads
        // that class name back from the queued transaction.
        widget = Widget.open(new PaymentRequest("key").setAmount(500)).get();
        // calls is static, so without this it would still hold the callbacks of earlier tests.
        AppListener.calls.clear();
    }

    /**
     * The transaction is read again after each push, because every push can replace or drop it.
     */
    private JSONObject queued() {
        return CheckPaymentService.getTransaction(app);
    }

    /**
     * The message is inserted without escaping, so it must not contain quotes. For example,
     * result(1, "done") gives a transaction of amount 500 with status 1.
     */
    private static String result(int status, String message) {
        return "{\"message\":\"" + message + "\",\"transaction\":{\"amount\":500,\"fee\":5,\"revenue\":495,\"status\":" + status + "}}";
    }

    /** A dial push queues the transaction and dials the USSD code when calls are allowed. */
    @Test
    public void dialQueuesTransactionAndDialsWhenAllowed() {
        MonetbilSession.canCallPhone(app, true);
        Widget.push(app, "paymentId", "p1", "action", MonetbilActivity.ACTION_DIAL, "channel_ussd", "*126#");
        assertEquals(AppListener.class.getName(), queued().optString(CheckPaymentService.PAYMENT_LISTENER));
        assertEquals("p1", queued().optString(CheckPaymentService.PAYMENT_ID));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The # of the USSD code is percent-encoded in the tel: URI, so *126# becomes tel:*126%23.
        assertEquals("tel:*126%23", call.getData().toString());

        // With calls refused no activity starts. The push still replaces the queued transaction,
        // now with p2.
        MonetbilSession.canCallPhone(app, false);
        Widget.push(app, "paymentId", "p2", "action", MonetbilActivity.ACTION_DIAL, "channel_ussd", "*126#");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("p2", queued().optString(CheckPaymentService.PAYMENT_ID));
    }

    /** A checkpayment push reaches the queued listener by status and dequeues; pending and non-JSON keep it queued. */
    @Test
    public void checkPaymentReachesListenerByStatus() {
        // The statuses 1, -1 and 0 must reach success, cancelled and failed in that order, as the
        // final list shows.
        int[] statuses = {1, -1, 0};
        for (int status : statuses) {
            // A final status removes the transaction from the queue, so each round queues it again
            // before checking.
            Widget.push(app, "paymentId", "p", "action", MonetbilActivity.ACTION_DIAL, "channel_ussd", "*126#");
            Widget.push(app, "paymentId", "p", "action", MonetbilActivity.ACTION_CHECK_PAYMENT, "response", result(status, "done"));
            assertEquals(500, AppListener.last.getAmount());
            // optString gives "" for an absent key. An empty id therefore means the transaction
            // was removed from the queue.
            assertEquals("", queued().optString(CheckPaymentService.PAYMENT_ID));
        }
        assertEquals(Arrays.asList("success", "cancelled", "failed"), AppListener.calls);

        AppListener.calls.clear();
        Widget.push(app, "paymentId", "p", "action", MonetbilActivity.ACTION_DIAL, "channel_ussd", "*126#");
        // Status 0 with the pending message does not count as failed. The listener is not called
        // and the transaction stays queued.
        Widget.push(app, "paymentId", "p", "action", MonetbilActivity.ACTION_CHECK_PAYMENT, "response", result(0, MonetbilActivity.PAYMENT_PENDING));
        // A response that is not JSON is ignored in the same way.
        Widget.push(app, "paymentId", "p", "action", MonetbilActivity.ACTION_CHECK_PAYMENT, "response", "Service unavailable");
        assertTrue(AppListener.calls.isEmpty());
        assertEquals("p", queued().optString(CheckPaymentService.PAYMENT_ID));
    }

    /** A close push brings the widget back to the front. */
    @Test
    public void closeBringsWidgetToFront() {
        // ACTION_CLOSE needs no other data than the payment id.
        Widget.push(app, "paymentId", "p", "action", MonetbilActivity.ACTION_CLOSE);
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MonetbilActivity.class.getName(), front.getComponent().getClassName());
        // CLEAR_TOP brings the existing widget forward instead of stacking a new copy.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private void sms(String sender, String body) {
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // One PDU in the 3gpp format, shaped as the platform sends it with SMS_RECEIVED.
        received.putExtra("pdus", new Object[] {Pdu.deliver(sender, body)});
        received.putExtra("format", "3gpp");
        app.sendBroadcast(received);
        // The broadcast is delivered through the main looper, so idle() makes the receiver run
        // before sms returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The confirming SMS from the expected sender, matching the regex, opens MessageReadActivity. */
    @Test
    public void confirmingSmsOpensMessageScreen() {
        MonetbilSession.canReadSMS(app, true);
        Widget.push(app, "paymentId", "p", "action", MonetbilActivity.ACTION_DIAL_AND_READ_SMS, "channel_ussd", "*126#",
                "sms.sender", "MobileMoney", "sms.regex", "[0-9]{6}");
        // The wrong sender and then a body without six digits must each open nothing.
        sms("Bank", "Code 123456");
        // The sender is matched regardless of case: MOBILEMONEY counts as the expected
        // MobileMoney, and only the missing code rejects this one.
        sms("MOBILEMONEY", "No code here");
        assertNull(shadowOf(app).getNextStartedActivity());

        sms("MOBILEMONEY", "Your code is 123456");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageReadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("MOBILEMONEY", opened.getStringExtra("sender"));
        assertEquals("Your code is 123456", opened.getStringExtra("message"));
        // value holds only the part of the body that the regex matched.
        assertEquals("123456", opened.getStringExtra("value"));

        // Once SMS reading is refused, even a matching message opens nothing.
        MonetbilSession.canReadSMS(app, false);
        sms("MOBILEMONEY", "Your code is 123456");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
