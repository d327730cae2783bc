/*
 * Helpers that reproduce cross-app steps for the Robolectric tests. open plays the calling app's
 * startPayment and builds the widget from the intent it produced. push imitates a push-service
 * delivery as a broadcast of string extras. waitFor polls for the results of background work. push
 * and waitFor idle the main looper so that posted work has run.
 */
package com.norretra.monetbil.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test helpers: the app's side of a payment start, and waiting for work off the main thread. */
public class Widget {

    /** An app activity starts the payment; the widget opens from the intent it started. */
    public static ActivityController<MonetbilActivity> open(PaymentRequest request) throws Exception {
        // A new process has a new LocalBroadcastManager: drop the one that earlier tests' widgets registered with.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its object. The next getInstance call then
        // builds a new manager.
        instance.set(null, null);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // AppListener always replaces any listener the caller set, and the push tests rely on
        // that.
        request.setPayment_listener(AppListener.class);
        request.startPayment(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup() takes the widget through creation, start and resume, as a real launch would.
        ActivityController<MonetbilActivity> widget = Robolectric.buildActivity(MonetbilActivity.class, started).setup();
        // Drops activities started while the widget set up, so later getNextStartedActivity calls
        // see only what the tests' pushes start.
        shadowOf(widget.get()).clearNextStartedActivities();
        return widget;
    }

    /** The push service delivers a message to NotificationsReceiver, with these keys and values as its data. */
    public static void push(Context context, String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // data alternates key and value. An odd count fails on the last key.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        context.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms give the ten-second limit.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // The final check reports "timed out" if the condition never held.
        assertTrue("timed out", condition.call());
    }
}
