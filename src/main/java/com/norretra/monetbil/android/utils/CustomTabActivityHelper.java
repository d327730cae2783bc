/*
 * Lets an activity open pages in a Custom Tab. The static openCustomTab needs no binding: it picks
 * the first service that answers the Custom Tabs action and launches there, or else calls the
 * fallback. The instance keeps a service connection: bindCustomTabsService starts binding, the
 * connection's callbacks set or clear client and session and tell the ConnectionCallback, and
 * unbindCustomTabsService drops them all. getSession and mayLaunchUrl only give results between
 * connect and disconnect, and unbinding has to use the activity that bound, as Android's
 * unbindService requires.
 */
package com.norretra.monetbil.android.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.List;

/**
 * Binds to a browser's Custom Tabs service and opens pages in it, or hands them to a fallback
 * where no browser supports Custom Tabs.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {
    /**
     * Created lazily by getSession from the client, and cleared with it on disconnect or unbind,
     * since a session belongs to one client.
     */
    private CustomTabsSession customTabsSession;
    /**
     * Set only by onServiceConnected; non-null means connected, which also makes a repeated bind
     * return early.
     */
    private CustomTabsClient client;
    /**
     * Non-null from bind until unbind; unbind uses it to tell whether there is anything to
     * release.
     */
    private CustomTabsServiceConnection connection;
    private ConnectionCallback connectionCallback;

    /**
     * Opens the URI in the Custom Tab of the first browser that supports it, else through the
     * fallback.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        String packageName = getPackageNameToUse(activity);
        if (packageName == null) {
            // With no fallback nothing opens and no error is raised.
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            // Pinning the package sends the tab to that browser and no other app.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /**
     * The package of the first app whose service answers the Custom Tabs connection action, or
     * null.
     */
    private static String getPackageNameToUse(Context context) {
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // Flags 0 and no ranking: "first" is whatever order the package manager returns, not
        // necessarily the default browser.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return services.get(0).serviceInfo.packageName;
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    /**
     * A session of the connected browser, or null while none is connected.
     */
    public CustomTabsSession getSession() {
        // The session is created once and reused until the client is cleared; newSession(null)
        // registers no session callback.
        if (client != null && customTabsSession == null) {
            customTabsSession = client.newSession(null);
        }
        return customTabsSession;
    }

    public void bindCustomTabsService(Activity activity) {
        if (client != null) {
            return;
        }
        String packageName = getPackageNameToUse(activity);
        if (packageName == null) {
            return;
        }
        // The anonymous connection only forwards to this helper's own ServiceConnectionCallback
        // methods, so all state changes happen in them.
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                CustomTabActivityHelper.this.onServiceConnected(client);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                CustomTabActivityHelper.this.onServiceDisconnected();
            }
        };
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) {
            return;
        }
        // unbindService does not call onServiceDisconnected, so the fields are cleared here and
        // connectionCallback is not told.
        activity.unbindService(connection);
        client = null;
        customTabsSession = null;
        connection = null;
    }

    /**
     * Asks the browser to get ready for the URL; false while no browser is connected.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        CustomTabsSession session = getSession();
        return session != null && session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        this.client = client;
        // warmup asks the browser to start in advance; 0L passes no flags.
        this.client.warmup(0L);
        if (connectionCallback != null) {
            connectionCallback.onCustomTabsConnected();
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Reached when the bound browser goes away; the connection is kept so a later unbind can
        // still release it.
        client = null;
        customTabsSession = null;
        if (connectionCallback != null) {
            connectionCallback.onCustomTabsDisconnected();
        }
    }

    public interface ConnectionCallback {
        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
