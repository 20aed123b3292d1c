/*
 * Robolectric tests that open ActivityImageSlider on items of the list served through ServerRule
 * and check what the user sees and what reaches the server or the device. They cover image loading
 * and the view count, failure snackbars with retry, the cache size check, cut-off downloads,
 * favourites, the info dialog, download, share, attach, wallpaper setting, crop and the banner.
 * Work on background threads is awaited with waitFor, while main-thread tasks and delays run by
 * idling the main looper. Failures are produced by deleting or rewriting files under
 * server.content, or by pointing an item at a local HttpServer.
 */
package com.valmemex.videos.activities;

import static com.valmemex.videos.activities.MainActivityTest.openSlider;
import static com.valmemex.videos.activities.MainActivityTest.sliderIntent;
import static com.valmemex.videos.activities.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.valmemex.videos.R;
import com.valmemex.videos.models.Wallpaper;
import com.valmemex.videos.utilities.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.awt.Color;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ImageSliderTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * openSlider returns once the activity is built, but readySet turns true later from background
     * work, so tests that act on the ready image start here.
     */
    private static ActivityImageSlider ready(int position) {
        ActivityImageSlider slider = openSlider(position);
        waitFor(() -> slider.readySet);
        return slider;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the main-thread tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String toast() {
        // Runs pending main-thread tasks first, so toasts posted through runOnUiThread are shown
        // before the latest is read; the result is null if no toast was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The wallpaper at position in the list that the intent hands the slider. */
    @SuppressWarnings("unchecked")
    private static Wallpaper wallpaperIn(Intent intent, int position) {
        // The Bundle gives back a Serializable, hence the unchecked cast. Changing the returned
        // object changes what the intent carries, which is how tests alter an item before building
        // the activity.
        return ((List<Wallpaper>) intent.getBundleExtra("key.BUNDLE").getSerializable("key.ARRAY_LIST")).get(position);
    }

    private static View snackbarText(ActivityImageSlider slider) {
        // The Material snackbar's message view; it is null until a snackbar is shown.
        return slider.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    /** Taps the set button (past the shared tap debounce) and returns the option dialog's view. */
    private static Dialog setDialog(ActivityImageSlider slider) {
        // A tap right after another is ignored (the favourite test shows this), so one second of
        // clock passes before the tap.
        idle(1000);
        slider.findViewById(R.id.setwall).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static WallpaperManager wallpapers() {
        return WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Intent chosen(ActivityImageSlider slider) {
        // The activity may be started from a background thread, so this polls; peek leaves the
        // intent queued for the get that follows.
        waitFor(() -> shadowOf(slider).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent wrapped by the chooser is the one the slider built.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so the FileProvider Uri has to resolve to the cached
        // bytes.
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
    }

    @Test
    public void chainShowsTheImageAndCountsTheView() throws Exception {
        ActivityImageSlider slider = ready(0);
        // The full image, the thumbnail and the blurred background each get a drawable.
        waitFor(() -> ((ImageView) slider.findViewById(R.id.img)).getDrawable() != null);
        assertNotNull(((ImageView) slider.findViewById(R.id.imgThumb)).getDrawable());
        assertNotNull(((ImageView) slider.findViewById(R.id.blur_image)).getDrawable());
        assertTrue(server.listHas("\"image_id\":\"1\",\"type\":\"upload\""));
        // Item 0 is served with 10 views (see the info test), so a count of 11 shows that opening
        // the slider reported one view.
        waitFor(() -> server.listHas("\"views\":11,"));
    }

    @Test
    public void missingImageOffersRetryThatStartsAgainFromTheThumbnail() throws Exception {
        // With sky.jpg gone the image request fails, and the network is reported up, so the
        // snackbar says msg_error.
        File image = new File(server.content, "upload/sky.jpg");
        byte[] bytes = Files.readAllBytes(image.toPath());
        image.delete();
        ActivityImageSlider slider = openSlider(0);
        waitFor(() -> snackbarText(slider) != null);
        assertEquals(string(R.string.msg_error), ((TextView) snackbarText(slider)).getText().toString());
        assertFalse(slider.readySet);

        // The file is restored before Retry, so the second attempt succeeds and readySet confirms
        // it.
        Files.write(image.toPath(), bytes);
        slider.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> slider.readySet);
    }

    @Test
    public void offlineFailureSaysOffline() {
        new File(server.content, "upload/sky.jpg").delete();
        // With no active network, the same failure reports msg_offline instead.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ActivityImageSlider slider = openSlider(0);
        waitFor(() -> snackbarText(slider) != null);
        assertEquals(string(R.string.msg_offline), ((TextView) snackbarText(slider)).getText().toString());
    }

    @Test
    public void cachedFileIsKeptWithinItsSizesRoundingAndDeletedOutsideIt() throws Exception {
        // Wallpapers/cache under the app's cache dir is where the slider keeps its copy of
        // sky.jpg.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Wallpapers/cache/sky.jpg");
        cached.getParentFile().mkdirs();
        // 80 KB of zeros against a listed size of "0.1 MB" (about 100 KB) falls within that
        // rounding, so the slider uses the file and keeps it.
        Files.write(cached.toPath(), new byte[80 * 1024]);
        Intent intent = sliderIntent(0);
        wallpaperIn(intent, 0).size = "0.1 MB";
        ActivityImageSlider rounded = Robolectric.buildActivity(ActivityImageSlider.class, intent).setup().get();
        waitFor(() -> rounded.readySet);
        assertTrue(cached.exists());

        // The served size plus 50 KB falls outside the listed size's rounding, so the slider
        // deletes the file and shows a snackbar instead of the image.
        Files.write(cached.toPath(), new byte[(int) new File(server.content, "upload/sky.jpg").length() + 50 * 1024]);
        ActivityImageSlider slider = openSlider(0);
        waitFor(() -> snackbarText(slider) != null);
        assertFalse(cached.exists());
        assertFalse(slider.readySet);
    }

    @Test
    public void downloadCutShortIsDeletedAndOffersRetry() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(server.content, "pics/sea.png").toPath());
        AtomicInteger requests = new AtomicInteger();
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The blur's request gets the whole image; the download's are cut off halfway.
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            // Content-Length still announces the full size while only half is written, so the
            // client hits end of stream early.
            exchange.getResponseBody().write(bytes, 0, requests.getAndIncrement() == 0 ? bytes.length : bytes.length / 2);
            exchange.close();
        });
        cut.start();
        try {
            Intent intent = sliderIntent(1);
            // Only item 1's URL is redirected, so the other items still use the usual server.
            wallpaperIn(intent, 1).image_url = "http://127.0.0.1:" + cut.getAddress().getPort() + "/pics/sea.png";
            ActivityImageSlider slider = Robolectric.buildActivity(ActivityImageSlider.class, intent).setup().get();
            waitFor(() -> snackbarText(slider) != null);
            assertFalse(slider.readySet);
            // fileWallpaper is the slider's download target; a short read must not leave it
            // behind.
            assertFalse(slider.fileWallpaper.exists());
        } finally {
            // Stopped in finally, so a failing assertion still frees the port.
            cut.stop(0);
        }
    }

    @Test
    public void downloadCancelledByPauseStartsAgainOnResume() throws Exception {
        ActivityController<ActivityImageSlider> controller =
                Robolectric.buildActivity(ActivityImageSlider.class, sliderIntent(0)).setup();
        ActivityImageSlider slider = controller.get();
        // waitFor stops right after the task that starts the download, before it can report back.
        waitFor(() -> slider.fileWallpaper != null);
        // pause cancels the download that is in progress; readySet can only turn true if resume
        // starts it again.
        controller.pause().resume();
        waitFor(() -> slider.readySet);
    }

    @Test
    public void favouriteTogglesAndTheStarFollows() {
        ActivityImageSlider slider = openSlider(0);
        ImageView star = slider.findViewById(R.id.favorite);
        // getCreatedFromResId tells which drawable the star shows: white while unset, red once it
        // is a favourite.
        assertEquals(R.drawable.ic_star_white, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(string(R.string.favorite_added), toast());
        assertEquals(R.drawable.ic_star_red, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A new slider on the same item reads the stored favourite, so its star starts red.
        ActivityImageSlider again = openSlider(0);
        ImageView star2 = again.findViewById(R.id.favorite);
        assertEquals(R.drawable.ic_star_red, shadowOf(star2.getDrawable()).getCreatedFromResId());
        star2.performClick();
        // The debounce is shared across activities, and no clock has passed since the first
        // activity's tap, so this tap is ignored and the star stays red.
        assertEquals(R.drawable.ic_star_red, shadowOf(star2.getDrawable()).getCreatedFromResId());
        idle(1000);
        star2.performClick();
        assertEquals(string(R.string.favorite_removed), toast());
        assertEquals(R.drawable.ic_star_white, shadowOf(star2.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void infoShowsTheValuesAndOneChipPerTag() {
        ActivityImageSlider slider = openSlider(0);
        slider.findViewById(R.id.info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Item 0 as served: id 1, category Sky, image/jpeg, 10 views, 4 downloads.
        assertEquals("1", ((TextView) dialog.findViewById(R.id.itemid)).getText().toString());
        assertEquals("Sky", ((TextView) dialog.findViewById(R.id.txt_category_name)).getText().toString());
        assertEquals("image/jpeg", ((TextView) dialog.findViewById(R.id.txt_mime_type)).getText().toString());
        assertEquals("10", ((TextView) dialog.findViewById(R.id.txt_view_count)).getText().toString());
        assertEquals("4", ((TextView) dialog.findViewById(R.id.txt_download_count)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_tags).getVisibility());
        RecyclerView tags = dialog.findViewById(R.id.recycler_view_tags);
        // Measured and laid out by hand so that the RecyclerView creates its children; three
        // children mean three tags, the second being "sky".
        tags.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        tags.layout(0, 0, 600, tags.getMeasuredHeight());
        assertEquals(3, tags.getChildCount());
        assertEquals("sky", ((TextView) tags.getChildAt(1)).getText().toString());

        ActivityImageSlider noTags = openSlider(1);
        noTags.findViewById(R.id.info).performClick();
        // Item 1 has no tags, so the tag row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.lyt_tags).getVisibility());
    }

    @Test
    public void downloadSavesTheServerBytesThenTheAdStepAndTheCount() throws Exception {
        ActivityImageSlider slider = ready(0);
        shadowOf(slider).clickMenuItem(R.id.downlaod);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Wallpapers/sky.jpg");
        // Waiting for the full length as well as existence keeps the comparison from running on a
        // half-written file.
        waitFor(saved::exists);
        waitFor(() -> saved.length() == new File(server.content, "upload/sky.jpg").length());
        assertArrayEquals(Files.readAllBytes(new File(server.content, "upload/sky.jpg").toPath()),
                Files.readAllBytes(saved.toPath()));
        // snack_bar_saved appears only once five seconds of clock have passed.
        idle(5000);
        assertEquals(string(R.string.snack_bar_saved), toast());
        // Item 0 is served with 4 downloads, so 5 shows that the download was reported.
        waitFor(() -> server.listHas("\"downloads\":5,"));

        // Setting the home wallpaper still works after a download, and its success toast follows
        // 2.5 seconds of clock.
        setDialog(slider).findViewById(R.id.Home).performClick();
        waitFor(() -> shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        idle(2500);
        assertEquals(string(R.string.msg_success), toast());
    }

    @Test
    public void reloadFetchesTheImageAgain() throws Exception {
        ActivityImageSlider slider = ready(0);
        File cached = new File(slider.fileDirectory, slider.fileName);
        File image = new File(server.content, "upload/sky.jpg");
        // The served image is replaced by a 300x500 cyan JPEG, and reload must overwrite the
        // cached copy with exactly these bytes.
        server.write("upload/sky.jpg", ServerRule.image(300, 500, Color.CYAN), "jpg");
        byte[] fresh = Files.readAllBytes(image.toPath());
        shadowOf(slider).clickMenuItem(R.id.reload);
        waitFor(() -> cached.length() == fresh.length);
        waitFor(() -> slider.readySet);
        assertArrayEquals(fresh, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void shareSendsTheCachedImageAsReadableContent() throws Exception {
        // Item 1 is sea.png; the bytes read back through the shared content Uri must equal the
        // served file.
        ActivityImageSlider slider = ready(1);
        shadowOf(slider).clickMenuItem(R.id.share);
        Intent send = chosen(slider);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertArrayEquals(Files.readAllBytes(new File(server.content, "pics/sea.png").toPath()), read(uri));
    }

    @Test
    public void shareAndSetWaitForTheImage() {
        new File(server.content, "upload/sky.jpg").delete();
        ActivityImageSlider slider = openSlider(0);
        shadowOf(slider).clickMenuItem(R.id.share);
        // Without a ready image, share answers msg_set at once instead of acting.
        assertEquals(string(R.string.msg_set), toast());
        // Cleared, so the next assertion cannot pass on the toast from share.
        ShadowToast.reset();
        slider.findViewById(R.id.setwall).performClick();
        assertEquals(string(R.string.msg_set), toast());

        // Takes the download through the startapp ad path; snack_bar_saved still appears after
        // five seconds.
        Config.AD_TYPE = "startapp";
        shadowOf(slider).clickMenuItem(R.id.downlaod);
        idle(5000);
        assertEquals(string(R.string.snack_bar_saved), toast());
        idle(1500);
    }

    @Test
    public void otherAppGetsTheImageToAttach() throws Exception {
        ActivityImageSlider slider = ready(0);
        // Otherapp must hand the cached JPEG to the chooser with its type and a read grant on the
        // data Uri.
        setDialog(slider).findViewById(R.id.Otherapp).performClick();
        Intent attach = chosen(slider);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpeg", attach.getType());
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(new File(server.content, "upload/sky.jpg").toPath()), read(attach.getData()));
    }

    @Test
    public void gifIsSetAsTheWallpaper() {
        ActivityImageSlider slider = ready(2);
        idle(1000);
        slider.findViewById(R.id.setwall).performClick();
        // toast() runs again on each poll until the success toast shows; the bitmap that was set
        // is the decoded 40x40 item 2.
        waitFor(() -> string(R.string.msg_success).equals(toast()));
        Bitmap set = shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(40, set.getWidth());
        assertEquals(40, set.getHeight());
    }

    @Test
    public void tapOnTheReadyImageOpensItFullScreen() {
        ActivityImageSlider slider = ready(0);
        slider.findViewById(R.id.img).performClick();
        // The tap starts FullScreenImageView with the path of an existing file; building it from
        // the same intent loads the image, and back finishes it.
        Intent intent = shadowOf(slider).getNextStartedActivity();
        assertEquals(FullScreenImageView.class.getName(), intent.getComponent().getClassName());
        assertTrue(new File(intent.getStringExtra("fullscreen")).exists());
        FullScreenImageView full = Robolectric.buildActivity(FullScreenImageView.class, intent).setup().get();
        // FullScreenImageView sets a bare ImageView as its content, so that view is the first
        // child of android.R.id.content.
        ImageView image = (ImageView) ((FrameLayout) full.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> image.getDrawable() != null);
        full.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(full.isFinishing());
    }

    @Test
    public void homeLockAndBothSetTheirWallpaper() {
        // With full_screen off, the image is not cropped to the screen, so the bitmap that is set
        // keeps the image's 500 px height.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("full_screen", false).commit();
        ActivityImageSlider slider = ready(0);
        // Each row holds the option button, whether a home (FLAG_SYSTEM) bitmap is expected, and
        // whether a lock bitmap is.
        int[][] expected = {{R.id.Home, 1, 0}, {R.id.Lock, 0, 1}, {R.id.Both, 1, 1}};
        for (int[] option : expected) {
            // Reset before each option, so each check sees only this option's wallpapers and
            // toast.
            ShadowWallpaperManager.reset();
            ShadowToast.reset();
            setDialog(slider).findViewById(option[0]).performClick();
            // Stops at the first sign that the option has finished; home and lock are then read
            // once.
            waitFor(() -> toast() != null || shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_LOCK) != null
                    || shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
            Bitmap home = shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_SYSTEM);
            Bitmap lock = shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_LOCK);
            assertEquals(option[1] == 1, home != null);
            assertEquals(option[2] == 1, lock != null);
            assertEquals(500, (home != null ? home : lock).getHeight());
            idle(2500);
            assertEquals(string(R.string.msg_success), toast());
        }
    }

    @Test
    public void fullScreenCropsToTheScreenSize() {
        // full_screen keeps its default of true, so the home bitmap must match the display's real
        // size.
        ActivityImageSlider slider = ready(1);
        setDialog(slider).findViewById(R.id.Home).performClick();
        waitFor(() -> shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap home = shadowOf(wallpapers()).getBitmap(WallpaperManager.FLAG_SYSTEM);
        android.graphics.Point screen = new android.graphics.Point();
        slider.getWindowManager().getDefaultDisplay().getRealSize(screen);
        assertEquals(screen.x, home.getWidth());
        assertEquals(screen.y, home.getHeight());
    }

    @Test
    public void cropOpensTheCropScreenOnTheCachedImage() {
        ActivityImageSlider slider = ready(0);
        setDialog(slider).findViewById(R.id.crop).performClick();
        waitFor(() -> shadowOf(slider).peekNextStartedActivity() != null);
        Intent intent = shadowOf(slider).getNextStartedActivity();
        assertEquals(ActivitySetAsWallpaper.class.getName(), intent.getComponent().getClassName());
        ActivitySetAsWallpaper crop = Robolectric.buildActivity(ActivitySetAsWallpaper.class, intent).setup().get();
        waitFor(() -> crop.bitmap != null);
        // The crop screen gets the cached image, whose width here is 300.
        assertEquals(300, crop.bitmap.getWidth());
    }

    @Test
    public void bannerOnlyWhenTheFlagAllowsIt() {
        // With the default BANNER_ON_IMAGE_SLIDER true and AD_TYPE "admob", an AdView fills the
        // container.
        FrameLayout banner = ready(0).findViewById(R.id.lyt_banner);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        Config.BANNER_ON_IMAGE_SLIDER = false;
        FrameLayout none = ready(0).findViewById(R.id.lyt_banner);
        assertEquals(0, none.getChildCount());
        // getChildAt past the last child returns null rather than throwing.
        assertNull(none.getChildAt(0));
    }
}
