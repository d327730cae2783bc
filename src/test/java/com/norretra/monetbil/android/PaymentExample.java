/*
 * One end-to-end payment run. It starts WidgetApiServer, gives its endpoint through the
 * monetbil.widget.endpoint system property, starts a payment from a plain activity, grants the
 * requested permissions, and waits for the payment page intent. It then sends three pushes, dial,
 * check payment and close, printing what each produces. The order matters: the page URI's last
 * segment is the paymentId every push must carry, and the widget is paused while the page is in
 * front and resumed before it closes.
 */
package com.norretra.monetbil.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norretra.monetbil.android.stubs.WidgetApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start example: plays the app's and the push service's part under Robolectric, against the
 * widget API stand-in, and prints what comes back. Run: mvn -B test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    /**
     * Passed by class, not as an instance, to setPayment_listener; each callback only prints.
     */
    public static class ExampleListener extends PaymentListener {
        public ExampleListener(Context context) {
            super(context);
        }

        @Override
        public void onPaymentSuccess(PaymentResponse response) {
            System.out.println("listener: payment success, " + response.getAmount() + " " + response.getCurrency());
        }

        @Override
        public void onPaymentFailed(PaymentResponse response) {
            System.out.println("listener: payment failed");
        }

        @Override
        public void onPaymentCancelled(PaymentResponse response) {
            System.out.println("listener: payment cancelled");
        }

        @Override
        public void onPaymentWidgetClosed() {
            System.out.println("listener: widget closed");
        }
    }

    @Test
    public void run() throws Exception {
        WidgetApiServer api = new WidgetApiServer();
        // Cleared in finally together with api.stop, so no later test in the same JVM keeps an
        // endpoint whose server has stopped.
        System.setProperty("monetbil.widget.endpoint", api.getEndpoint());
        try {
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            PaymentRequest request = new PaymentRequest("example-service-key")
                    .setAmount(500).setPhonenumber("237670000000").setCurrency("XAF").setItem_ref("order-42");
            request.setPayment_listener(ExampleListener.class);
            request.startPayment(app);

            // Under Robolectric startPayment only records an intent; the widget is built from that
            // intent here.
            ActivityController<MonetbilActivity> widget =
                    Robolectric.buildActivity(MonetbilActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            // Drops the starts made during setup, so the next started activity is the payment
            // page.
            shadowOf(widget.get()).clearNextStartedActivities();
            System.out.println("permissions asked: " + String.join(", ", shadowOf(widget.get()).getLastRequestedPermission().requestedPermissions));
            // Request code 1 with one grant per requested permission; the grant array must be as
            // long as the permission array.
            widget.get().onRequestPermissionsResult(1, shadowOf(widget.get()).getLastRequestedPermission().requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

            // The page opens after the widget's request returns on a background thread, so the
            // test polls for it.
            Widget.waitFor(() -> shadowOf(widget.get()).peekNextStartedActivity() != null);
            Intent page = shadowOf(widget.get()).getNextStartedActivity();
            System.out.println("payment page opened: " + page.getData());
            // Pausing mirrors the widget going behind the opened page, which a later resume then
            // ends.
            widget.pause();

            String paymentId = page.getData().getLastPathSegment();
            // Widget.push takes key and value pairs after the context; the dial action should
            // start an activity whose data holds the "*126#" code, which the next line prints.
            Widget.push(app, "paymentId", paymentId, "action", MonetbilActivity.ACTION_DIAL, "channel_ussd", "*126#");
            System.out.println("dialled: " + shadowOf(app.getApplication()).getNextStartedActivity().getData());

            // The response JSON has the shape Parser.PaymentResult reads: a top-level message and
            // a transaction with amount, fee, revenue, currency, status and message.
            Widget.push(app, "paymentId", paymentId, "action", MonetbilActivity.ACTION_CHECK_PAYMENT, "response",
                    "{\"message\":\"payment success\",\"transaction\":{\"amount\":500,\"fee\":0,\"revenue\":500,"
                    + "\"currency\":\"XAF\",\"status\":1,\"message\":\"success\"}}");

            Widget.push(app, "paymentId", paymentId, "action", MonetbilActivity.ACTION_CLOSE);
            // The close push starts an activity on the application to bring the widget to the
            // front; its short class name is printed.
            System.out.println("brought to front: " + shadowOf(app.getApplication()).getNextStartedActivity().getComponent().getShortClassName());
            // Resuming and then idling 500 ms lets the widget's closing slide-out finish, as the
            // Back test in PaymentPageTest waits for.
            widget.resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("widget finishing: " + widget.get().isFinishing());
            // Full teardown; in PaymentPageTest, destroying the widget is what records "closed" on
            // AppListener.
            widget.pause().stop().destroy();
        } finally {
            System.clearProperty("monetbil.widget.endpoint");
            api.stop();
        }
    }
}
