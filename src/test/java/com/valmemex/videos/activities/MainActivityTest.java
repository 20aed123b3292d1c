/*
 * Robolectric tests of the main list screen against the local wallpaper server that ServerRule
 * starts. They check that the list shows one row per wallpaper, with category, resolution and file
 * size, and that tapping a row opens the slider on that wallpaper. They also check which message
 * the screen shows when the list cannot be fetched and when there is no network. The helpers build
 * a fresh MainActivity each time and use waitFor to run the main looper until the asynchronous
 * load has produced the state under test.
 */
package com.valmemex.videos.activities;

import static com.valmemex.videos.activities.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valmemex.videos.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Opens the list, taps the row at position and returns the intent the tap started. */
    static Intent sliderIntent(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        // The adapter is set only after the list has come back from the server, so a click made
        // before then would find no rows.
        waitFor(() -> list.getAdapter() != null);
        shadowOf(list).performItemClick(position);
        // Robolectric records the started intent instead of launching it, so openSlider has to
        // build the slider from this intent itself.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the slider with the intent that a tap on the row at position starts. */
    static ActivityImageSlider openSlider(int position) {
        return Robolectric.buildActivity(ActivityImageSlider.class, sliderIntent(position)).setup().get();
    }

    @Test
    public void listShowsServerWallpapersAndTapOpensTheSliderOnIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // The expected size is computed the same way as ServerRule.row: integer bytes divided by
        // 1024, plus " KB". A 2,500-byte file therefore reads "2 KB", whatever size the PNG
        // encoder produced.
        String size = new java.io.File(server.content, "pics/sea.png").length() / 1024 + " KB";
        // Position 1 is the second row, the url wallpaper, shown as category, resolution and size
        // joined by " · ".
        assertEquals("Sea · 400x300 · " + size, list.getAdapter().getItem(1));

        ActivityImageSlider slider = openSlider(1);
        assertEquals("Sea", slider.wallpaper.category_name);
        assertEquals(size, ((TextView) slider.findViewById(R.id.size)).getText().toString());
        // The downloads value is the "7" in wallpaper 2's row of the server's table.
        assertEquals("7", ((TextView) slider.findViewById(R.id.downloads)).getText().toString());
        assertEquals("400x300", ((TextView) slider.findViewById(R.id.resolution)).getText().toString());
    }

    @Test
    public void listThatCantBeHadSaysWhy() {
        // Port 1 makes the proxied request fail, so the load ends in the error message. The rule's
        // after() clears the property, so later tests are not affected.
        System.setProperty("http.proxyPort", "1");
        assertEquals(R.string.msg_error, messageShown());
        // With no active network the app reports offline rather than a failed load. The second
        // messageShown builds a new activity, so the app checks connectivity again.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(R.string.msg_offline, messageShown());
    }

    /**
     * Maps the shown text back to its string resource, or to 0 for any other text, so that
     * assertEquals reports a wrong message as a mismatch. It waits only until the text is
     * non-empty.
     */
    private static int messageShown() {
        TextView message = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.txt_message);
        waitFor(() -> message.length() > 0);
        String text = message.getText().toString();
        return text.equals(message.getContext().getString(R.string.msg_error)) ? R.string.msg_error
                : text.equals(message.getContext().getString(R.string.msg_offline)) ? R.string.msg_offline : 0;
    }
}
