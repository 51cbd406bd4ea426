/*
 * Cordova plugin whose setBrightness action keeps the screen on with a bright wake lock when its
 * first argument is "YES" and releases it for any other value; the lock is also released when the
 * plugin is destroyed.
 */
package com.garverio.plugins;

import android.content.Context;
import android.os.PowerManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LBuilderScreen extends CordovaPlugin {

    private PowerManager.WakeLock wakeLock = null;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("setBrightness".equalsIgnoreCase(action)) {
            String isKeepScreen = args.getString(0);
            if(isKeepScreen.equals("YES")) {
                // Only one lock is ever created, so repeated "YES" calls do nothing.
                if(wakeLock == null) {
                    PowerManager powerManager = (PowerManager)cordova.getContext().getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
                    // Without reference counting, a single release frees the lock however many
                    // times it was acquired.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire();
                }
            }else {
                if(wakeLock != null){
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }
            }
            // Echoes the argument back to the caller.
            callbackContext.success(isKeepScreen);
        } else {
            // The given action was not handled above.
            callbackContext.error("errorfun"+action);
        }
        // Returns true even for unknown actions, which are reported through the error callback
        // instead.
        return true;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

}
