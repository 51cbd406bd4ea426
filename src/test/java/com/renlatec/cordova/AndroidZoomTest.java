package com.renlatec.cordova;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebSettings;

import com.garverio.app.AppTest;

import org.junit.Test;

public class AndroidZoomTest extends AppTest {
    @Test
    public void startTurnsPinchZoomOnWithButtonsHidden() throws Exception {
        start();
        WebSettings settings = webView.getSettings();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return settings.getBuiltInZoomControls();
        });
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
    }
}
