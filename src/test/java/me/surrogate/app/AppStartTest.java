/*
 * Launches MainActivity through CordovaHost under Robolectric and checks what start-up sets up:
 * the Cordova web view's start page, two plugins, two notification channels, and a native fragment
 * container placed next to the web view. The second test calls the Statusbarheight plugin's read
 * action and compares its answer with the platform's status-bar dimension converted from pixels to
 * dp.
 */
package me.surrogate.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import info.oblaren.plugin.Clearnotification;
import info.oblaren.plugin.Statusbarheight;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsWebAppWithPluginsChannelsAndFragmentContainer() {
        MainActivity activity = CordovaHost.launch().get();
        CordovaWebView appView = CordovaHost.appView(activity);

        WebView webView = (WebView) appView.getView();
        assertEquals("https://localhost/index.html", CordovaHost.loadedUrl(activity));
        assertTrue(appView.getPluginManager().getPlugin("Clearnotification") instanceof Clearnotification);
        assertTrue(appView.getPluginManager().getPlugin("Statusbarheight") instanceof Statusbarheight);

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The connection channel's sound is the app's raw ringtone resource, addressed by package
        // name and resource id.
        assertEquals("android.resource://me.surrogate.app/" + R.raw.ringtone,
                notifications.getNotificationChannel("connection_messages").getSound().toString());
        // The chat channel only has to exist; its settings are not checked.
        assertNotNull(notifications.getNotificationChannel("chat_messages"));

        View container = activity.findViewById(R.id.mainFragmentVideo);
        // Sharing a parent puts the container beside the web view rather than inside it.
        assertSame(webView.getParent(), container.getParent());
    }

    @Test
    public void statusBarHeightIsReadInDp() throws Exception {
        MainActivity activity = CordovaHost.launch().get();
        PluginResult result = CordovaHost.exec(activity, "Statusbarheight", "read", new JSONArray());

        int px = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Pixel height divided by the system density, truncated: for example 63 px at density
        // 2.625 gives 24.
        int dp = (int) (px / android.content.res.Resources.getSystem().getDisplayMetrics().density);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The plugin answers with a JSON string whose height field is text, hence String.valueOf.
        assertEquals(String.valueOf(dp), new JSONObject(result.getStrMessage()).getString("height"));
    }
}
