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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class LBuilderNativeTest extends AppTest {
    private static final String SAVED = "10 S01 cb sOK";

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String dataUri() {
        return "[\"data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP) + "\"]";
    }

    /** the name of the one image in DCIM, which must decode */
    private static String savedImage() throws Exception {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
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
        assertTrue(savedImage().matches("\\d+" + file.getName().toLowerCase()));
    }

    @Test
    public void undecodableImageAnswersError() throws Exception {
        startGranted();
        assertTrue(exec("LBuilderNative", "saveImage", "[\"data:image/png;base64,AAAA\"]").contains(" F09 cb ssave image fail "));
    }

    @Test
    public void callWithoutPermissionAsksForItThenSavesOnlyWhenGranted() throws Exception {
        start();
        // the plug-in asks for the permission when it starts: refused here
        webView.getCordovaWebView().getPluginManager().getPlugin("LBuilderNative");
        answerPermission(PERMISSION_DENIED);

        for (int result : new int[] {PERMISSION_DENIED, PERMISSION_GRANTED}) {
            assertEquals("", send("LBuilderNative", "saveImage", dataUri()));
            answerPermission(result);
            assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(result == PERMISSION_GRANTED ? SAVED : "51 F09 cb ssave image fail ,reqired Permissions denied", await(""));
        }
        savedImage();
    }
}
