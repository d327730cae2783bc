/*
 * Follows a payment start from the calling app into the widget. startPayment must launch
 * MonetbilActivity with the request as a parcelable extra. The widget built from the delivered
 * intent must animate its container and request SMS and call permissions in a fixed order.
 */
package com.norretra.monetbil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.animation.TranslateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartPaymentTest {

    /** The app starts a payment; the widget opens with the parcelled request and asks for permissions. */
    @Test
    public void startPaymentOpensWidgetAndAsksPermissions() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentRequest request = new PaymentRequest("service-key").setAmount(500).setPhonenumber("237670000000");
        request.setPayment_listener(AppListener.class);
        request.startPayment(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MonetbilActivity.class.getName(), started.getComponent().getClassName());
        // Writing the intent to a Parcel and reading it back imitates crossing processes. The
        // checks therefore test PaymentRequest's parcelling, not the object that was passed in.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the extras could not recreate the PaymentRequest Parcelable.
        delivered.setExtrasClassLoader(PaymentRequest.class.getClassLoader());
        PaymentRequest carried = delivered.getParcelableExtra(PaymentRequest.PACKAGE);
        assertEquals(500, carried.getAmount());
        assertEquals("237670000000", carried.getPhonenumber());
        // The listener travels as a class name string, not as a class.
        assertEquals(AppListener.class.getName(), carried.getPayment_listener());

        // Only create() runs, so the animation and the permission request must already happen
        // during creation.
        MonetbilActivity widget = Robolectric.buildActivity(MonetbilActivity.class, delivered).create().get();
        assertTrue(widget.findViewById(R.id.monetbil_container).getAnimation() instanceof TranslateAnimation);
        // List equality compares order, so the three permissions must be requested in exactly this
        // sequence.
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE),
                Arrays.asList(shadowOf(widget).getLastRequestedPermission().requestedPermissions));
    }
}
