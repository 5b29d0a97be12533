/*
 * Reports the system status bar height to JavaScript in density-independent pixels, read from the
 * platform's "status_bar_height" dimension.
 */
package info.oblaren.plugin;

import android.content.res.Resources;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Statusbarheight extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("read")) {
            int statusBarHeight = 0;
            int resourceId = this.cordova.getContext().getResources().getIdentifier("status_bar_height","dimen", "android");

            if (resourceId > 0) {
                // Status bar height in density-independent pixels
                float density = Resources.getSystem().getDisplayMetrics().density;
                statusBarHeight = (int) (this.cordova.getContext().getResources().getDimensionPixelSize(resourceId) / density);
            }

            // Sent as JSON text with the number as a string, e.g. 72 px at density 3.0 gives
            // {"height": "24"}, and 0 when the resource is not found.
            String message = "{\"height\": \"" + statusBarHeight + "\"}";
            callbackContext.success(message);

            return true;
        }
        return false;
    }
}
