/*
 * Drives LBuilderNative's saveImage action through the Cordova bridge with each kind of source it
 * takes: a base64 data URI, a file URL, an asset path and an HTTP URL. Each success is checked by
 * its bridge answer and by exactly one decodable image in the public DCIM directory, named with
 * digits followed by a name taken from the source. Permission handling is traced by refusing
 * storage access at plug-in start, then answering a save's request first with denial and then with
 * a grant.
 */
package com.garverio.plugins;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.garverio.app.AppTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LBuilderNativeTest extends AppTest {
    /**
     * The bridge's encoded success answer for callback cb, carrying the string OK.
     */
    private static final String SAVED = "10 S01 cb sOK";

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 3 by 2 image compressed to PNG bytes.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String dataUri() {
        // NO_WRAP keeps the base64 on one line inside the JSON argument array.
        return "[\"data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP) + "\"]";
    }

    /** the name of the one image in DCIM, which must decode */
    private static String savedImage() throws Exception {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        // Fails unless the save produced exactly one file.
        assertEquals(1, files.length);
        byte[] data = Files.readAllBytes(files[0].toPath());
        assertNotNull(BitmapFactory.decodeByteArray(data, 0, data.length));
        return files[0].getName();
    }

    private void startGranted() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void savesDataUriToAlbum() throws Exception {
        startGranted();
        assertEquals(SAVED, exec("LBuilderNative", "saveImage", dataUri()));
        // A data URI has no name of its own, so the saved file is digits followed by download.png.
        assertTrue(savedImage().matches("\\d+download\\.png"));
    }

    @Test
    public void savesFileUrlUnderItsName() throws Exception {
        startGranted();
        File file = File.createTempFile("Photo", ".PNG");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        assertEquals(SAVED, exec("LBuilderNative", "saveImage", "[\"file://" + file.getPath() + "\"]"));
        // The expected name is lower-cased, while the temp file ends in upper-case .PNG.
        assertTrue(savedImage().matches("\\d+" + file.getName().toLowerCase()));
    }

    @Test
    public void savesAssetPathUnderItsName() throws Exception {
        startGranted();
        // its base64 characters don't make whole bytes
        assertEquals(SAVED, exec("LBuilderNative", "saveImage", "[\"img/qr.png\"]"));
        assertTrue(savedImage().matches("\\d+qr\\.png"));
    }

    @Test
    public void undecodableImageAnswersError() throws Exception {
        startGranted();
        // Bytes that aren't an image give a failure answer whose text names the failed save.
        assertTrue(exec("LBuilderNative", "saveImage", "[\"data:image/png;base64,AAAA\"]").contains(" F09 cb ssave image fail "));
    }

    @Test
    public void callWithoutPermissionAsksForItThenSavesOnlyWhenGranted() throws Exception {
        // serves the image only once the permission answer has returned, as Android's UI thread can't download
        CountDownLatch granted = new CountDownLatch(1);
        byte[] body = png();
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            try {
                // Answers 504 if no grant arrives within 3 seconds; the body is written either
                // way.
                exchange.sendResponseHeaders(granted.await(3, TimeUnit.SECONDS) ? 200 : 504, body.length);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        images.start();
        String image = "[\"http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png\"]";
        start();
        // the plug-in asks for the permission when it starts: refused here
        webView.getCordovaWebView().getPluginManager().getPlugin("LBuilderNative");
        answerPermission(PERMISSION_DENIED);

        // Denial first, then grant, so one test sees both outcomes of the same request path.
        for (int result : new int[] {PERMISSION_DENIED, PERMISSION_GRANTED}) {
            // An empty answer means the plug-in holds its reply until the permission answer.
            assertEquals("", send("LBuilderNative", "saveImage", image));
            answerPermission(result);
            if (result == PERMISSION_GRANTED) {
                granted.countDown();
            }
            // Each save without permission asks again for storage write access.
            assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // An empty prefix makes await return only what polling the bridge brings back.
            assertEquals(result == PERMISSION_GRANTED ? SAVED : "51 F09 cb ssave image fail ,reqired Permissions denied", await(""));
        }
        // Only the granted save wrote the downloaded logo.
        assertTrue(savedImage().matches("\\d+logo\\.png"));
        images.stop(0);
    }
}
