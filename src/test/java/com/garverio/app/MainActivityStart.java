package com.garverio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.apache.cordova.PluginManager;
import org.junit.Test;

/**
 * The app's start here, where Robolectric hosts Android (the README's start command): MainActivity with its
 * plug-ins, then its launch page loaded, which asks the ad service named in data.json for an advert.
 */
public class MainActivityStart extends AppTest {
    @Test
    public void run() throws Exception {
        start();
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        // getPlugin creates a plug-in on first use; a service that isn't registered gives null and
        // fails here.
        for (String service : new String[] {"LBuilderNative", "LBuilderScreen", "AndroidZoom", "PageLoadPlugin"}) {
            System.out.println("plug-in " + service + ": " + plugins.getPlugin(service).getClass().getName());
        }
        loadPage();
        AlertDialog alert = awaitAlert();
        // awaitAlert gives null when no advert came within 5 s.
        System.out.println(alert == null ? "no advert" : "advert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
    }
}
