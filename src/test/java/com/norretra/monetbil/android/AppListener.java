/*
 * Each callback appends a tag to one static list and keeps the last response, so tests can assert
 * which callbacks fired and in what order.
 */
package com.norretra.monetbil.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The app's own listener, as an app names it in its PaymentRequest: it records each call. */
public class AppListener extends PaymentListener {
    /**
     * Static, and so shared by every instance and every test; tests clear it just before the step
     * they check.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Null until the first result callback; onPaymentWidgetClosed leaves it unchanged.
     */
    public static PaymentResponse last;

    public AppListener(Context context) {
        super(context);
    }

    @Override
    public void onPaymentSuccess(PaymentResponse paymentResponse) {
        calls.add("success");
        last = paymentResponse;
    }

    @Override
    public void onPaymentFailed(PaymentResponse paymentResponse) {
        calls.add("failed");
        last = paymentResponse;
    }

    @Override
    public void onPaymentCancelled(PaymentResponse paymentResponse) {
        calls.add("cancelled");
        last = paymentResponse;
    }

    @Override
    public void onPaymentWidgetClosed() {
        calls.add("closed");
    }
}
