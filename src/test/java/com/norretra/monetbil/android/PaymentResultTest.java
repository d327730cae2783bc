/*
 * Unit tests of the payment data classes: how Parser.PaymentResult and PaymentResponse.populate
 * read server JSON, that PaymentResponse and PaymentRequest survive a Parcel round trip field by
 * field, and that a PaymentListener can start an app screen. The parcel test fills fields by
 * reflection with distinct values, so writeToParcel and createFromParcel reading fields out of
 * step makes an assertion fail.
 */
package com.norretra.monetbil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.norretra.monetbil.android.utils.Parser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentResultTest {

    /** The rules of populate, and Parser's array form. */
    @Test
    public void parseFollowsPopulateRules() throws Exception {
        // Covers the conversions: amount "500" becomes int 500, status -1 means cancelled, notify
        // "1" reads as true, receipt_sent JSON true reads as false, testmode "0" reads as false,
        // and a missing email gives "".
        JSONObject paid = new JSONObject("{\"message\":\"payment success\",\"transaction\":{\"amount\":\"500\",\"fee\":5,"
                + "\"revenue\":495,\"status\":-1,\"currency\":\"XAF\",\"notify\":\"1\",\"receipt_sent\":true,\"testmode\":\"0\"}}");
        PaymentResponse response = Parser.PaymentResult.parse(paid);
        assertEquals("payment success", response.getMessage1());
        assertEquals(500, response.getAmount());
        assertEquals("XAF", response.getCurrency());
        assertTrue(response.isCancelled());
        assertTrue(response.notify);
        assertFalse(response.receipt_sent);
        assertFalse(response.testmode);
        assertEquals("", response.getEmail());

        // populate with only a message changes that message and keeps amount and currency, so it
        // merges into the response and does not reset it.
        response.populate(new JSONObject("{\"message\":\"payment pending\"}"));
        assertEquals("payment pending", response.getMessage1());
        assertEquals(500, response.getAmount());
        assertEquals("XAF", response.getCurrency());

        // Only JSONObject entries become results: "text" and 1 are skipped, leaving two, and the
        // second's revenue is 495.
        List<PaymentResponse> list = Parser.PaymentResult.parse(new JSONArray().put(paid).put("text").put(1).put(paid));
        assertEquals(2, list.size());
        assertEquals(495, list.get(1).revenue);
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /** Gives every public instance field a value of its own, so a field read into another's place shows. */
    private static void fill(Object target) throws Exception {
        // Starting at 2 gives the first instance field 3, so each int field gets a value no other
        // field shares.
        int n = 2;
        for (Field field : target.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            n++;
            // Strings get their own field name and booleans are flipped from their current value;
            // only String, int and boolean fields are handled, and any other type makes setBoolean
            // throw.
            if (field.getType() == String.class) field.set(target, field.getName());
            else if (field.getType() == int.class) field.setInt(target, n);
            else field.setBoolean(target, !field.getBoolean(target));
        }
    }

    private static void assertSameFields(Object expected, Object actual) throws Exception {
        for (Field field : expected.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // The field name is the assertion message, so a failure names the field that did
                // not survive.
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }

    /** PaymentResponse and PaymentRequest keep every field through a Parcel. */
    @Test
    public void parcelsKeepEveryField() throws Exception {
        PaymentResponse response = new PaymentResponse();
        fill(response);
        assertSameFields(response, roundTrip(response, PaymentResponse.CREATOR));

        PaymentRequest request = new PaymentRequest("key");
        fill(request);
        assertSameFields(request, roundTrip(request, PaymentRequest.CREATOR));
    }

    /** A listener opens the app's screen. */
    @Test
    public void listenerStartsAppScreen() {
        Application app = RuntimeEnvironment.getApplication();
        new AppListener(app).startActivity(Activity.class);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context
        // and not from an activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
