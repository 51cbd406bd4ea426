/*
 * Checks that AndroidZoom turns pinch zoom on with the on-screen zoom buttons hidden. A subclass
 * of MainActivity builds its WebView with the opposite settings, so each asserted value can only
 * come from the plug-in.
 */
package com.renlatec.cordova;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garverio.app.AppTest;
import com.garverio.app.MainActivity;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;

public class AndroidZoomTest extends AppTest {
    /** MainActivity whose WebView starts with zoom off: Robolectric's own start is what AndroidZoom sets */
    public static class ZoomOffActivity extends MainActivity {
        @Override
        protected CordovaWebViewEngine makeWebViewEngine() {
            CordovaWebViewEngine engine = super.makeWebViewEngine();
            WebSettings settings = ((WebView) engine.getView()).getSettings();
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            // Buttons shown, the reverse of what the test expects.
            settings.setDisplayZoomControls(true);
            return engine;
        }
    }

    @Test
    public void startTurnsPinchZoomOnWithButtonsHidden() throws Exception {
        start(ZoomOffActivity.class);
        WebSettings settings = webView.getSettings();
        // Idling the main looper on each poll runs any queued main-thread tasks before the setting
        // is read.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return settings.getBuiltInZoomControls();
        });
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
    }
}
