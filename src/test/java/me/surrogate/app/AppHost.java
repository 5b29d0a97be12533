package me.surrogate.app;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import me.surrogate.backend.Backend;

/**
 * The README's start command (not part of the test run): starts the backend replacement, then
 * launches MainActivity from its launcher intent under Robolectric and prints what the Cordova
 * web view loaded and which plugins it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        backend.start();
        try {
            MainActivity activity = CordovaHost.launch().get();
            ShadowLooper.idleMainLooper();
            CordovaWebView appView = CordovaHost.appView(activity);
            System.out.println("Cordova web view loaded: " + CordovaHost.loadedUrl(activity));
            try (InputStream page = activity.getAssets().open("www/index.html")) {
                System.out.println(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            }
            for (PluginEntry entry : appView.getPluginManager().getPluginEntries()) {
                System.out.println("plugin " + entry.service + " -> " + entry.pluginClass
                        + (appView.getPluginManager().getPlugin(entry.service) != null ? " (loaded)" : ""));
            }
        } finally {
            backend.stop();
        }
    }
}
