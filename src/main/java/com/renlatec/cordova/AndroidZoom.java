/*
 * Enables pinch zoom in the Cordova WebView while hiding the on-screen zoom buttons, applying the
 * settings on the UI thread.
 */
package com.renlatec.cordova;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class AndroidZoom extends CordovaPlugin {
    @Override
    public void initialize(final CordovaInterface cordovaInterface, final CordovaWebView cwebView) {
        super.initialize(cordovaInterface, cwebView);
        // The thread only posts work to the UI thread, so initialize returns without waiting for
        // the settings to change.
        Thread mythread = new Thread() {
            @Override
            public void run() {
                cordovaInterface.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast holds only when the engine's view is an android.webkit.WebView;
                        // any other view type throws ClassCastException.
                        WebView webView = (WebView) cwebView.getEngine().getView();
                        WebSettings settings = webView.getSettings();

                        settings.setSupportZoom(true);
                        settings.setBuiltInZoomControls(true);
                        settings.setDisplayZoomControls(false);

                    }
                });

            }
        };
        mythread.start();

    }
}
