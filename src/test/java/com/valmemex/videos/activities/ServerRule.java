/*
 * A JUnit rule that, before each test, builds a temporary content folder holding generated images
 * and a tab-separated wallpapers table, starts WallpaperServer on it, and routes the JVM's HTTP
 * proxy to the server. It also sets the ad config statics. after() clears static caches, stops the
 * server and removes the proxy properties and folder, so no test sees another's state. Files must
 * exist before the table is written, because each row's size column is read from its file. waitFor
 * is the shared way tests let the app's asynchronous work finish.
 */
package com.valmemex.videos.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import com.valmemex.videos.utilities.Config;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.WallpaperServer;

/**
 * Starts the stand-in server on a content folder made here, with the JVM's HTTP proxy pointing the
 * app's fixed address at it: wallpaper 1 is an upload (sky.jpg with its thumbnail), 2 a url
 * wallpaper (sea.png), 3 an upload GIF (wave.gif).
 */
public class ServerRule extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Public so tests can compute expected sizes from the same files the server serves.
     */
    public File content;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        content = folder.newFolder("content");
        // Images go first because row() below reads each file's length for the size column.
        write("upload/sky.jpg", image(300, 500, Color.BLUE), "jpg");
        write("upload/thumbs/sky.jpg", image(30, 50, Color.BLUE), "jpg");
        write("pics/sea.png", image(400, 300, Color.GREEN), "png");
        write("upload/wave.gif", image(40, 40, Color.RED), "gif");
        write("upload/thumbs/wave.gif", image(10, 10, Color.RED), "gif");
        // Header line, then one line per wallpaper. An upload row has an empty url and a url row
        // has an empty upload, which row() uses to find the file.
        Files.writeString(new File(content, "wallpapers.tsv").toPath(), String.join("\t", "image_id", "type",
                "image_upload", "image_url", "category_name", "resolution", "size", "mime", "views", "downloads", "tags")
                + "\n" + row("1", "upload", "upload/sky.jpg", "", "Sky", "300x500", "image/jpeg", "10", "4", "nature,sky,sea")
                + "\n" + row("2", "url", "", "http://images.example/pics/sea.png", "Sea", "400x300", "image/png", "20", "7", "")
                + "\n" + row("3", "upload", "upload/wave.gif", "", "Wave", "40x40", "image/gif", "5", "1", "gif") + "\n");
        // Port 0 lets the OS choose a free port, which is read back from the server's address for
        // the proxy property.
        server = WallpaperServer.start(0, content.toPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Config fields are static and outlive a test, so each test starts from these values
        // whatever an earlier test changed.
        Config.AD_STATUS = "on";
        Config.AD_TYPE = "admob";
        Config.BANNER_ON_IMAGE_SLIDER = true;
    }

    @Override
    protected void after() {
        // Static state that outlives a test's clock and folders: the tap debounce and FileProvider's roots.
        clear(hk.ids.gws.android.sclick.SClick.class, "lastPassed");
        clear(androidx.core.content.FileProvider.class, "sCache");
        // Drops Glide's singleton so the next test's Glide is built against its own application
        // instead of this test's.
        Glide.tearDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        folder.delete();
    }

    /**
     * Reads the static field by reflection and empties it as a Map. Any reflection failure becomes
     * an AssertionError, so the test fails instead of running on stale state.
     */
    private static void clear(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String row(String id, String type, String upload, String url, String category, String resolution,
                       String mime, String views, String downloads, String tags) {
        File file = new File(content, upload.isEmpty() ? url.substring(url.indexOf('/', 7) + 1) : upload);
        // Integer division, so a file under 1024 bytes is listed as "0 KB".
        String size = file.length() / 1024 + " KB";
        return String.join("\t", id, type, upload, url, category, resolution, size, mime, views, downloads, tags);
    }

    static BufferedImage image(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // XORs a value from 0 to 15 into the low blue bits so the picture is not one flat
                // colour. At (1, 1), 7 + 13 = 20, and 20 & 0x0F gives 4.
                image.setRGB(x, y, color.getRGB() ^ ((x * 7 + y * 13) & 0x0F));
            }
        }
        return image;
    }

    void write(String path, BufferedImage image, String format) throws IOException {
        File file = new File(content, path);
        // Creates missing folders such as upload/thumbs before ImageIO writes the file.
        file.getParentFile().mkdirs();
        ImageIO.write(image, format, file);
    }

    /** Whether the server's list, with its counts as they are now, holds the text. */
    boolean listHas(String text) {
        try {
            // Reads the whole response as UTF-8 and does a plain substring match. An I/O failure
            // fails the test.
            return new String(new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/api/api.php?action=wallpapers").openStream().readAllBytes(), "UTF-8").contains(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper one task at a time until the condition holds, while the app's threads
     * and Glide work; so it stops right after the task that made the condition true.
     */
    static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, not Robolectric's paused clock, so it bounds real
        // waiting for background threads.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs queued tasks one at a time, checking the condition after each. It sleeps only
            // when the looper is idle, giving background threads time to post results.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
