/*
 * Helpers shared by the screens: a connectivity check, theme and ad request, HTTP GET, saving
 * downloads into public Pictures, and handing image bytes to other apps or to the wallpaper
 * manager. fetch and readAll form the common path; any status other than 200 or any read error
 * becomes an IOException, which public callers either log and turn into null or pass on. Sharing
 * and attaching first write the bytes into cache/shared and expose them through a FileProvider
 * content Uri with read permission granted, so the receiving app needs no storage access. Only
 * isNetworkAvailable uses the instance's activity.
 */
package com.valmemex.videos.utilities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valmemex.videos.R;
import com.google.android.gms.ads.AdRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Tools {
    private final Activity activity;

    public Tools(Activity activity) {
        this.activity = activity;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service and the lack of an active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Applies the app theme; called before setContentView. */
    public static void getTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void toastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static AdRequest getAdRequest(Activity activity) {
        return new AdRequest.Builder().build();
    }

    /** GETs the url and returns the body as text, or null when it can't be had. */
    public static String getJSONString(String url) {
        try {
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(fetch(url), "UTF-8");
        } catch (IOException e) {
            Log.e("Tools", "GET " + url + " failed", e);
            return null;
        }
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200, such as 204 or 404, throws, so callers never receive an error
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return readAll(connection.getInputStream());
        } finally {
            // Runs on success and failure alike, after readAll has consumed the stream.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream it is given even when a read fails. The whole body is held in memory,
        // read in 8 KB chunks.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        return readAll(new FileInputStream(file));
    }

    /** The file name that the url ends in. */
    public static String createName(String url) {
        // Everything after the last '/', so ".../upload/sky.jpg" gives "sky.jpg"; a url without
        // '/' is returned whole, because lastIndexOf gives -1 and substring(0) follows.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Downloads the url off the main thread into Pictures/&lt;app name&gt;/name + extension, then
     * tells the media scanner.
     */
    public static void downloadImageLegacy(Activity activity, String name, String url, String extension) {
        // The thread captures the application context and not the activity.
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    context.getString(R.string.app_name));
            File file = new File(folder, name + extension);
            try {
                // The bytes are fetched before the folder or file is touched, so a failed request
                // leaves nothing on disk.
                byte[] bytes = fetch(url);
                folder.mkdirs();
                write(file, bytes);
                // Lets media apps find the new file; with a null callback there is no completion
                // notice.
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
            } catch (IOException e) {
                Log.e("Tools", "download of " + url + " failed", e);
            }
        }).start();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Writes the bytes to the app's cache and returns a content Uri that another app may read. */
    private static Uri shareableUri(Activity activity, byte[] bytes, String name) throws IOException {
        // Reusing a name overwrites the earlier copy. getUriForFile needs a provider declared with
        // the authority <package>.provider whose paths cover cache/shared; otherwise it throws
        // IllegalArgumentException.
        File folder = new File(activity.getCacheDir(), "shared");
        folder.mkdirs();
        File file = new File(folder, name);
        write(file, bytes);
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
    }

    public static void shareImage(Activity activity, byte[] bytes, String name, String mime) throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, shareableUri(activity, bytes, name));
        // Whichever app is picked in the chooser gets read access to the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void setWallpaperFromOtherApp(Activity activity, byte[] bytes, String name, String mime) throws IOException {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(shareableUri(activity, bytes, name), mime);
        intent.putExtra("mimeType", mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Called off the main thread too, so the toast goes to the main thread. */
    public static void setGifWallpaper(Activity activity, byte[] bytes, String name, String mime) {
        try {
            // The bytes are decoded by WallpaperManager and set as the wallpaper; name appears
            // only in the failure log.
            WallpaperManager.getInstance(activity).setStream(new ByteArrayInputStream(bytes));
            activity.runOnUiThread(() -> toastMessage(activity, activity.getString(R.string.msg_success)));
        } catch (IOException e) {
            Log.e("Tools", "setting " + name + " failed", e);
            activity.runOnUiThread(() -> toastMessage(activity, activity.getString(R.string.msg_failed)));
        }
    }
}
