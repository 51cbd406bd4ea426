package com.garverio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app's MainActivity and talks to it as the launch page's script does, through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PAGE = "https://localhost/index.html";

    protected ActivityController<? extends MainActivity> controller;
    protected MainActivity activity;
    protected SystemWebView webView;
    private CordovaBridge bridge;
    private String secret;

    protected void start() throws Exception {
        start(MainActivity.class);
    }

    protected void start(Class<? extends MainActivity> app) throws Exception {
        controller = Robolectric.buildActivity(app).setup();
        activity = controller.get();
        // Cordova gives its WebView the view id 100.
        webView = activity.findViewById(100);
        // The bridge is a private field of the engine, so it is read by reflection.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(webView.getCordovaWebView().getEngine());
        // Sets up the bridge and returns the secret that every later gap: and gap_poll: prompt
        // must carry.
        secret = bridge.promptOnJsPrompt(PAGE, "", "gap_init:0");
    }

    /** cordova.exec(ok, fail, service, action, args): the answer encoded as the bridge hands it to the page */
    protected String exec(String service, String action, String args) throws Exception {
        return await(send(service, action, args));
    }

    protected String send(String service, String action, String args) {
        // The array is secret, service, action and callback id; an empty answer means the result
        // comes later by polling.
        return bridge.promptOnJsPrompt(PAGE, args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"cb\"]");
    }

    /** waits up to 5 s for an answer that comes later */
    protected String await(String answer) throws Exception {
        // Polls at least once, even when the answer is already there, and appends whatever each
        // poll returns.
        StringBuilder got = new StringBuilder(answer);
        waitFor(() -> got.append(bridge.promptOnJsPrompt(PAGE, "0", "gap_poll:" + secret)).length() > 0);
        return got.toString();
    }

    /** waits up to 5 s for something that another thread does */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // 100 tries at 50 ms make 5 s; a timeout returns quietly, so callers must check the
        // result.
        for (int i = 0; !done.call() && i < 100; i++) {
            Thread.sleep(50);
        }
    }

    /** waits for a permission request to be in flight, then answers it as Android's dispatch does */
    protected void answerPermission(int result) throws Exception {
        // While this is true, Activity turns down any further permission request.
        Field inFlight = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        inFlight.setAccessible(true);
        waitFor(() -> inFlight.getBoolean(activity));
        // Clearing it lets the plug-in's next request go out, as Android's dispatch would.
        inFlight.set(activity, false);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is answered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    protected AlertDialog awaitAlert() throws Exception {
        // After 5 s without a dialog this gives null.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** the WebView's own client, told of a page load */
    protected void loadPage() {
        // This is the client Cordova installed, so plug-ins hear of the load as in the app.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
    }
}
