/*
 * Robolectric tests of the widget's path from the permission answer to the opened payment page,
 * each run against a fresh WidgetApiServer whose endpoint goes through the
 * monetbil.widget.endpoint system property. waitForPage polls until the widget has started an
 * activity and takes that intent. The server's getPayments then shows the form fields the widget
 * sent, keyed by the id that ends the page URI. Other tests cover the saved push token, closing by
 * Back or by coming back from the page, and failures that must show the no-internet layout.
 */
package com.norretra.monetbil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.norretra.monetbil.android.services.MonetbilGCMRegistrationIntentService;
import com.norretra.monetbil.android.stubs.WidgetApiServer;
import com.norretra.monetbil.android.utils.MonetbilSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentPageTest {
    /**
     * Kept in the order the grant arrays follow: RECEIVE_SMS, READ_SMS, CALL_PHONE.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE
    };

    private WidgetApiServer api;

    @Before
    public void startApi() throws Exception {
        api = new WidgetApiServer();
        // Runs before each test, so every test has its own server; the After method clears the
        // property and stops the server even when a test fails.
        System.setProperty("monetbil.widget.endpoint", api.getEndpoint());
    }

    @After
    public void stopApi() {
        System.clearProperty("monetbil.widget.endpoint");
        api.stop();
    }

    private Intent waitForPage(MonetbilActivity widget) throws Exception {
        // peek leaves the intent queued until it is there; get then removes it, so a later wait
        // only sees newer starts.
        Widget.waitFor(() -> shadowOf(widget).peekNextStartedActivity() != null);
        return shadowOf(widget).getNextStartedActivity();
    }

    /** The permission answer keeps the flags; without Play services the request goes out at once and the page opens. */
    @Test
    public void permissionAnswerKeepsFlagsAndOpensPage() throws Exception {
        MonetbilActivity widget = Widget.open(new PaymentRequest("key-1").setAmount(500).setPhonenumber("237670000000")).get();
        widget.onRequestPermissionsResult(1, PERMISSIONS, new int[] {
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED
        });
        assertTrue(MonetbilSession.canCallPhone(widget));
        // Denying RECEIVE_SMS alone makes canReadSMS false even though READ_SMS was granted.
        assertFalse(MonetbilSession.canReadSMS(widget));

        Intent page = waitForPage(widget);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri uri = page.getData();
        assertEquals("android", uri.getQueryParameter("platform"));
        // getPayments maps each payment id, the page URI's last segment, to the fields received;
        // the amount arrives as the text "500".
        Map<String, String> sent = api.getPayments().get(uri.getLastPathSegment());
        assertEquals("500", sent.get("amount"));
        assertEquals("237670000000", sent.get("phone"));
        assertEquals("key-1", sent.get("service_key"));
    }

    /** The registration service saves a token, starts the payment, and the page carries that token. */
    @Test
    public void registrationTokenReachesPage() throws Exception {
        MonetbilActivity widget = Widget.open(new PaymentRequest("key-2").setAmount(100)).get();
        // startCommand with flags 0 and start id 1 delivers the intent to the freshly created
        // registration service.
        Robolectric.buildService(MonetbilGCMRegistrationIntentService.class,
                new Intent(widget, MonetbilGCMRegistrationIntentService.class)).create().startCommand(0, 1);

        Uri uri = waitForPage(widget).getData();
        String token = MonetbilSession.getString(widget, MonetbilGCMRegistrationIntentService.MONETBIL_GCM_TOKEN);
        assertNotNull(token);
        // The token saved under the service's key is the same value the page URI carries.
        assertEquals(token, uri.getQueryParameter("token"));
    }

    /** Back press, or coming back from the opened payment page, slides the widget out, finishes it and tells the app. */
    @Test
    public void backPressAndReturnFromPageCloseWidget() throws Exception {
        ActivityController<MonetbilActivity> widget = Widget.open(new PaymentRequest("key-4").setAmount(100));
        widget.get().onBackPressed();
        assertFalse(widget.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(widget.get().isFinishing());
        // Cleared just before teardown so that only callbacks fired by destroy are counted, since
        // the list is static and shared.
        AppListener.calls.clear();
        widget.pause().stop().destroy();
        assertEquals(Arrays.asList("closed"), AppListener.calls);

        ActivityController<MonetbilActivity> paying = Widget.open(new PaymentRequest("key-4").setAmount(100));
        // The START_PAYMENT_RECEIVE local broadcast starts the payment without a permission
        // answer.
        MonetbilActivity.sendLocalBroadcast(paying.get(), new Intent(MonetbilActivity.START_PAYMENT_RECEIVE));
        waitForPage(paying.get());
        // Pausing and resuming mirrors coming back from the opened page, which closes the widget
        // after the slide-out.
        paying.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(paying.get().isFinishing());
    }

    /** A refused request, an error page that isn't JSON and a host that can't be resolved open nothing and show the no-internet layout. */
    @Test
    public void failedRequestsOpenNothingAndShowNoInternet() throws Exception {
        MonetbilActivity widget = Widget.open(new PaymentRequest("key-3").setAmount(0)).get();
        View noInternet = widget.findViewById(R.id.monetbil_layout_no_internet);
        // Three failures in turn: the server endpoint with amount 0, which is refused; a path the
        // server doesn't serve, giving an error page that isn't JSON; and a host under .invalid,
        // which never resolves.
        for (String endpoint : new String[] {
            api.getEndpoint(), api.getEndpoint().replace(WidgetApiServer.PATH, "/missing/"), "http://widget.invalid/widget/v2.1/{service_key}"
        }) {
            System.setProperty("monetbil.widget.endpoint", endpoint);
            MonetbilActivity.sendLocalBroadcast(widget, new Intent(MonetbilActivity.START_PAYMENT_RECEIVE));
            Widget.waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
            // The progress bar must also be gone, so a failure never leaves the widget showing
            // both layouts.
            assertEquals(View.GONE, widget.findViewById(R.id.monetbil_progressBarView).getVisibility());
        }
        assertNull(shadowOf(widget).getNextStartedActivity());
        // The server recorded no payment, so no attempt reached the payment endpoint with a valid
        // request.
        assertTrue(api.getPayments().isEmpty());
    }
}
