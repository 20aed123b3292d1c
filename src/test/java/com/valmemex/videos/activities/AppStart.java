package com.valmemex.videos.activities;

import static com.valmemex.videos.activities.ServerRule.waitFor;

import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valmemex.videos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubserver.WallpaperServer;

/**
 * Starts the app (README): the stand-in server on -Dcontent (stubs/content by default), the proxy
 * pointing the app's server address at it, and MainActivity in Robolectric; prints the list's rows.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        HttpServer server = WallpaperServer.start(Integer.getInteger("port", 0),
                Paths.get(System.getProperty("content", "stubs/content")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        TextView message = main.findViewById(R.id.txt_message);
        waitFor(() -> list.getAdapter() != null || message.length() > 0);
        System.out.println(main.getString(R.string.app_name) + " " + message.getText());
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        server.stop(0);
    }
}
