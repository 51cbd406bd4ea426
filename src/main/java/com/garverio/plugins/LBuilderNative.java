/*
 * Cordova plugin exposing a saveImage action that stores an image through ImageSaveAction. The
 * action runs on Cordova's thread pool. When write permission is missing, it keeps the path and
 * callback in fields and requests permission. onRequestPermissionResult later resumes the save
 * from those fields or reports the denial. Permission is also requested once when the plugin
 * initializes.
 */
package com.garverio.plugins;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LBuilderNative extends CordovaPlugin {

    /**
     * Holds the pending request between execute and the permission result; a later call overwrites
     * both fields, so only the latest request is resumed.
     */
    private CallbackContext callback = null;
    private String imagePath;

    private static final int PERMISSION_REQUEST_CODE = 100001;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
            cordova.requestPermission(this, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Matching ignores case; any other action returns false so Cordova reports it as not
        // handled.
        if ("saveImage".equalsIgnoreCase(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing first argument throws JSONException, which the catch turns
                        // into an error callback.
                        imagePath = args.getString(0);
                        callback = callbackContext;
                        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // No result is sent here; the callback is answered in
                            // onRequestPermissionResult.
                            cordova.requestPermission(LBuilderNative.this, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }else {
                            new ImageSaveAction().saveImage(imagePath, cordova.getActivity().getApplicationContext());
                            callbackContext.success();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error("save image fail " + e.getMessage());
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // The request made during initialization also arrives here; with no pending save,
                // nothing is reported.
                if(imagePath != null && callback != null) {
                    //save image
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // off the UI thread, which may not download
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Reads the fields again when the task runs, so a newer
                                    // execute call in between changes what is saved.
                                    new ImageSaveAction().saveImage(imagePath, cordova.getActivity().getApplicationContext());
                                    callback.success();
                                } catch (Exception e) {
                                    // print error message
                                    e.printStackTrace();
                                    callback.error("save image fail " + e.getMessage());
                                }
                            }
                        });
                    }else{
                        callback.error("save image fail ,reqired Permissions denied");
                    }
                }
                break;
            default:
                // Other request codes are only logged.
                Log.d("LBuilderNative","request permission" + requestCode);
        }
    }

}
