/*
 * Robolectric tests of ActivitySetAsWallpaper on a generated gradient image whose pixel colours
 * encode their own coordinates, so any cropped or set bitmap shows which source region it came
 * from. One test drags the crop frame, sets the home wallpaper through the set dialog, and checks
 * the pixels that WallpaperManager's shadow received. It then checks the return to MainActivity
 * with a success toast after two seconds of looper time. The other test repeats the set for each
 * ad type and checks how the screen ends for each. Glide is torn down after every test.
 */
package com.valmemex.videos.activities;

import static com.valmemex.videos.activities.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.valmemex.videos.R;
import com.valmemex.videos.utilities.Config;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SetAsWallpaperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * No ServerRule here, so Glide's singleton is reset by this hook instead.
     */
    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Opens the crop screen on a 200x200 PNG whose pixel (x, y) is rgb(x, y, 0). */
    private ActivitySetAsWallpaper open() throws Exception {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Red is x and green is y, both under 256, so rgb(20, 20, 0) means source pixel
                // (20, 20).
                image.setRGB(x, y, (x << 16) | (y << 8));
            }
        }
        File file = folder.newFile("gradient.png");
        ImageIO.write(image, "png", file);
        // The extra carries a local file path rather than a web address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySetAsWallpaper.class)
                .putExtra("WALLPAPER_IMAGE_URL", file.getPath());
        ActivitySetAsWallpaper crop = Robolectric.buildActivity(ActivitySetAsWallpaper.class, intent).setup().get();
        // The bitmap is decoded asynchronously, so the crop view is usable only once this field is
        // set.
        waitFor(() -> crop.bitmap != null);
        return crop;
    }

    private static Dialog setDialog(ActivitySetAsWallpaper crop) {
        crop.findViewById(R.id.btn_set_wallpaper).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null for a target that no action has set, which is what the lock-screen assertions
     * rely on.
     */
    private static Bitmap wallpaper(int which) {
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(which);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void setsThePixelsInsideTheMovedFrameThenReturnsToMain() throws Exception {
        Config.AD_TYPE = "admob";
        ActivitySetAsWallpaper crop = open();
        CropImageView view = crop.findViewById(R.id.CropImageView);
        // The default frame's top-left is source (20, 20), so the frame starts 20 px in from the
        // image's edges.
        assertEquals(Color.rgb(20, 20, 0), view.getCroppedImage().getPixel(0, 0));

        // Dragging from the view's centre moves the whole frame. The 400 px move overshoots, and
        // the frame stops at the bottom-right edge.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 400, y + 400);
        touch(view, MotionEvent.ACTION_UP, x + 400, y + 400);

        Dialog dialog = setDialog(crop);
        assertEquals(View.GONE, dialog.findViewById(R.id.crop).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.Otherapp).getVisibility());
        // Home sets only the system wallpaper, which is why the lock wallpaper stays null below.
        dialog.findViewById(R.id.Home).performClick();
        Bitmap set = wallpaper(WallpaperManager.FLAG_SYSTEM);
        // The frame stays 160 px and is pushed against the edge, so it covers source (40, 40) to
        // (199, 199), as the corner pixels show.
        assertEquals(160, set.getWidth());
        assertEquals(Color.rgb(40, 40, 0), set.getPixel(0, 0));
        assertEquals(Color.rgb(199, 199, 0), set.getPixel(159, 159));
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK));

        // Advances the paused main-looper clock so the delayed return to the main screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(crop).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachAdTypeEndsAsItsPathSays() throws Exception {
        // Each ad type gets a fresh crop screen and a freshly written image.
        for (String type : new String[]{"admob", "applovin", "startapp", "unity"}) {
            Config.AD_TYPE = type;
            // Clears earlier toasts so one shown for a previous type cannot satisfy this
            // iteration's assertion.
            ShadowToast.reset();
            ActivitySetAsWallpaper crop = open();
            // Unity takes the Lock button and the others take Both. Either way the lock wallpaper
            // must end up set.
            setDialog(crop).findViewById(type.equals("unity") ? R.id.Lock : R.id.Both).performClick();
            assertTrue(type, wallpaper(WallpaperManager.FLAG_LOCK) != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(crop).getNextStartedActivity();
            // With startapp the screen finishes without starting MainActivity. Every other type
            // starts MainActivity and shows the success toast.
            if (type.equals("startapp")) {
                assertTrue(crop.isFinishing());
                assertNull(next);
            } else {
                assertFalse(type, crop.isFinishing());
                assertEquals(type, MainActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_success),
                        ShadowToast.getTextOfLatestToast());
            }
            // TemporaryFolder.newFile fails if the file already exists, so the folder is recreated
            // before the next open writes gradient.png again.
            folder.delete();
            folder.create();
        }
    }
}
