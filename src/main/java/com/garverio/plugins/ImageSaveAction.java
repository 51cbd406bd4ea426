package com.garverio.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ImageSaveAction {

    private Context context;

    private MediaScannerConnection mMediaConnection;

    public void saveImage(String imgPath, Context context) throws Exception {
        this.context = context;

        Bitmap bitmap = null;
        String fileName = "download.png";

        if (!imgPath.startsWith("http://") && !imgPath.startsWith("https://") && !imgPath.startsWith("ftp://") && !imgPath.startsWith("file://")) {
            // Splits at the first ";base64," only. For example, "data:image/jpeg;base64,AAA" gives
            // the name "download.jpeg", while a bare base64 string keeps "download.png".
            String[] parts = imgPath.split(";base64,", 2);
            byte[] data;
            try {
                if (parts.length == 2) {
                    fileName = "download." + parts[0].substring(parts[0].lastIndexOf("/") + 1);
                    data = Base64.decode(parts[1], Base64.DEFAULT);
                } else {
                    data = Base64.decode(parts[0], Base64.DEFAULT);
                }
                // Returns null when the bytes are not an image, which also sends the input down
                // the path-loading branch.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IllegalArgumentException e) {
                // not base64, such as a path in the assets
            }
        } else {
            fileName = "download.png";
        }

        // not decodable as inline data: load it from the url, file or assets
        if (bitmap == null) {
            // Keeps the last path segment without its query, e.g. "img/a.jpg?v=2" gives "a.jpg"; a
            // "?" at index 0 is left in place because the check requires indexOf > 0.
            fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1);

            if (fileName.indexOf("?") > 0)
                fileName = fileName.substring(0, fileName.indexOf("?"));
            bitmap = getImage(imgPath);
        }

        File imageFile = writeImageToAlbum(bitmap, fileName);
        updateAlbumView(imageFile.getAbsolutePath());
    }

    private Bitmap getImage(String imgPath) throws Exception {
        InputStream in = null;
        if (imgPath.startsWith("http://") || imgPath.startsWith("https://") || imgPath.startsWith("ftp://")) {
            URL url = new URL(imgPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            // Any status other than 200 leaves the stream null, so the bitmap stays null and
            // writeImageToAlbum throws.
            if (conn.getResponseCode() == 200) {
                in = conn.getInputStream();
            }
        } else if (imgPath.startsWith("file://")) {
            Uri uri = Uri.parse(imgPath);
            File file = new File(uri.getPath());
            in = new FileInputStream(file);
        } else {
            in = context.getResources().getAssets().open("www" + File.separator + imgPath);
        }
        Bitmap bitmap = null;

        if (in != null) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (in != null) {
            in.close();
        }
        return bitmap;
    }

    private File writeImageToAlbum(Bitmap btm, String imgName) throws IOException {
        imgName = imgName.toLowerCase();
        File albumDir = null;
        // Uses the public DCIM folder from API 14 on, and the external storage root on older
        // versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            albumDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        } else {
            albumDir = Environment.getExternalStorageDirectory();
        }

        // A millisecond timestamp prefix keeps repeated saves of the same name apart, e.g.
        // "1234a.png".
        String albumImgName = new Date().getTime() + imgName;
        // 保存的图片格式
        Bitmap.CompressFormat compressFormat = imgName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // A failed decode surfaces here as an IOException, which the caller reports.
        if (btm == null) {
            throw new IOException("image can't be decoded");
        }
        File file = new File(albumDir, albumImgName);
        FileOutputStream fos = new FileOutputStream(file);
        btm.compress(compressFormat, 100, fos);
        fos.flush();
        fos.close();
        return file;
    }

    /**
     * update the album view
     */
    private void updateAlbumView(final String imagePath) {

        // update the album view after the scan completed.
        mMediaConnection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {

            public void onMediaScannerConnected() {
                // The scan can only start once the connection is established.
                mMediaConnection.scanFile(imagePath, "image/*");
            }

            public void onScanCompleted(String path, Uri uri) {
                // Disconnects after the single scan so the service connection is not kept open.
                mMediaConnection.disconnect();
            }
        });
        // The field is assigned before connecting, so both callbacks can reach it.
        mMediaConnection.connect();
    }
}
