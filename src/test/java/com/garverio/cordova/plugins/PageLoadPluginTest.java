/*
 * Checks the page-load advert query against a local ad server on port 8089. A loaded page shows
 * the served advert in a dialog, repeated loads query only once per start or return to the app,
 * and a shown advert with a future expire holds the next query back. Each test resets the shared
 * expiry and request counter before starting the app.
 */
package com.garverio.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.garverio.app.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import stubs.AdServer;

public class PageLoadPluginTest extends AppTest {
    private HttpServer adService;

    /** the ad service on the port that data.json names, then the app */
    private void startWith(String title, long expire) throws Exception {
        // Cleared so an expiry left by an earlier test in the same JVM doesn't hold this test's
        // query back.
        LBADAlertView.app_expire = 0;
        AdServer.requests = 0;
        adService = AdServer.start(8089, title, "Content of " + title, expire);
        start();
    }

    @After
    public void stopAdService() {
        adService.stop(0);
    }

    /** waits for the queries expected, and a while longer for any more */
    private void assertRequests(int expected) throws Exception {
        waitFor(() -> AdServer.requests >= expected);
        // The extra half second lets an unexpected further query arrive before the count is
        // checked.
        Thread.sleep(500);
        assertEquals(expected, AdServer.requests);
    }

    @Test
    public void pageLoadShowsAdvert() throws Exception {
        startWith("Hello", 0);
        loadPage();
        AlertDialog alert = awaitAlert();
        assertEquals("Hello", shadowOf(alert).getTitle());
        assertEquals("Content of Hello", shadowOf(alert).getMessage());
    }

    @Test
    public void onlyFirstPageLoadAfterStartOrReturnAsks() throws Exception {
        startWith(null, 0);
        loadPage();
        loadPage();
        assertRequests(1);
        // Leaving and returning to the app is what lets the next page load ask again.
        controller.pause().stop().restart().start().resume();
        loadPage();
        assertRequests(2);
    }

    @Test
    public void futureExpireOfShownAdvertHoldsQueriesBack() throws Exception {
        // Expire one hour ahead, in seconds since 1970.
        startWith("Later", System.currentTimeMillis() / 1000 + 3600);
        loadPage();
        awaitAlert();
        controller.pause().stop().restart().start().resume();
        loadPage();
        assertRequests(1);
    }
}
