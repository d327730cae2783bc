/*
 * Runs the push-token services and KeepAliveService directly through Robolectric's service
 * controllers. A token-refresh start of the listener service must start the registration service.
 * Running the registration service with the intent it was started with must store a token in
 * MonetbilSession. KeepAliveService must give out one shared binder.
 */
package com.norretra.monetbil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norretra.monetbil.android.services.KeepAliveService;
import com.norretra.monetbil.android.services.MonetbilGCMRegistrationIntentService;
import com.norretra.monetbil.android.services.MonetbilInstanceIDListenerService;
import com.norretra.monetbil.android.utils.MonetbilSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** The push service's token-refresh intent runs the registration service again, which saves a token. */
    @Test
    public void tokenRefreshSavesToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The action matches ACTION_TOKEN_REFRESH, so onStartCommand calls onTokenRefresh.
        Robolectric.buildService(MonetbilInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // Robolectric only records started services, so the intent is captured here and run by
        // hand below.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(MonetbilGCMRegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        Robolectric.buildService(MonetbilGCMRegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The token may be stored off the main thread, so the test polls for up to ten seconds.
        Widget.waitFor(() -> MonetbilSession.getString(app, MonetbilGCMRegistrationIntentService.MONETBIL_GCM_TOKEN) != null);
    }

    /** Every client that binds KeepAliveService gets the same binder. */
    @Test
    public void keepAliveGivesEveryClientSameBinder() {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), KeepAliveService.class);
        assertNotNull(service.onBind(bind));
        // The second binder comes from a separately created service instance. This shows the
        // binder is shared, not made per instance.
        assertSame(service.onBind(bind), Robolectric.buildService(KeepAliveService.class).create().get().onBind(new Intent(bind)));
    }
}
