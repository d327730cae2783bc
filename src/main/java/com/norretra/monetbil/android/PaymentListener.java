/*
 * Base class for the app's payment callbacks, built by MonetbilActivity from its class name with a
 * Context constructor; each hook is a no-op until overridden.
 */
package com.norretra.monetbil.android;

import android.content.Context;
import android.content.Intent;

public abstract class PaymentListener {
	private Context context;
	private Intent intent;

	public PaymentListener(Context context) {
		this.context = context;
		this.intent = new Intent();
	}

	public void onPaymentSuccess(PaymentResponse paymentResponse) {}

	public void onPaymentFailed(PaymentResponse paymentResponse) {}

	public void onPaymentCancelled(PaymentResponse paymentResponse) {}

	public void onPaymentWidgetClosed() {}

	public final Context getContext() {
		return this.context;
	}

	public final Intent getIntent() {
		return this.intent;
	}

	/**
	 * Reuses the single Intent made in the constructor, so extras added through getIntent
	 * beforehand are sent and flags pile up over repeated calls.
	 */
	public final void startActivity(Class activity) {
		this.intent.setClass(this.context, activity);
		this.intent.setAction(Intent.ACTION_VIEW);
		this.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		this.context.startActivity(this.intent);
	}
}
