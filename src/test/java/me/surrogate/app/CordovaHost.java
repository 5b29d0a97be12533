/*
 * Lets tests launch MainActivity as a launcher tap would and drive Cordova plugins without any
 * JavaScript. launch first installs every content provider listed in the package manifest, then
 * builds and sets up the activity. appView and loadedUrl read private Cordova fields by
 * reflection. exec uses appView to find a plugin and run one action on it, capturing the plugin's
 * reply through a CallbackContext that stores instead of sending. Reflection and lookup failures
 * are rethrown as AssertionError, so callers need not handle checked exceptions from them.
 */
package me.surrogate.app;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Starts MainActivity as Android does and reaches its plugins as Cordova's bridge does. */
final class CordovaHost {
    /**
     * Holds only static helpers.
     */
    private CordovaHost() {
    }

    static ActivityController<MainActivity> launch() {
        // The launch intent the package manager reports for the app, the same one a launcher tap
        // would send.
        return launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("me.surrogate.app"));
    }

    /** Installs the manifest's content providers, as Android does before the app runs, then starts MainActivity. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(Intent intent) {
        try {
            // GET_PROVIDERS is needed, or info.providers is not filled in.
            PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo("me.surrogate.app", PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                // Class.forName returns a raw Class, hence the unchecked cast and the suppression
                // above.
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start and resume, so its Cordova web view and
        // plugins exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static CordovaWebView appView(MainActivity activity) {
        try {
            // getDeclaredField does not search superclasses, so the field is looked up on
            // CordovaActivity, which declares it, not on MainActivity.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page the Cordova web view loaded (javascript: URLs aside). */
    static String loadedUrl(MainActivity activity) {
        try {
            // Declared on CordovaWebViewImpl, so the web view returned by appView must be that
            // implementation.
            Field field = CordovaWebViewImpl.class.getDeclaredField("loadedUrl");
            field.setAccessible(true);
            return (String) field.get(appView(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a plugin action as cordova.exec does and gives what the plugin answered (null: nothing). */
    static PluginResult exec(MainActivity activity, String service, String action, JSONArray args) throws Exception {
        CordovaWebView appView = appView(activity);
        CordovaPlugin plugin = appView.getPluginManager().getPlugin(service);
        // A one-element array, so the anonymous callback below can store into it.
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callback = new CallbackContext("test-callback", appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // Only the last result is kept if the plugin answers more than once.
                result[0] = pluginResult;
            }
        };
        // execute returns false for an action the plugin does not know, which is turned into a
        // test failure.
        if (!plugin.execute(action, args, callback)) {
            throw new AssertionError(service + " has no action " + action);
        }
        // Only an answer the plugin sent before execute returned is seen; anything sent later is
        // not.
        return result[0];
    }
}
