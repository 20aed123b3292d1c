/*
 * Shows one wallpaper chosen from a list passed in the launching intent, and lets the user
 * favorite, inspect, download, share or apply it. Loading runs as a chain of Glide callbacks.
 * LoadThumb shows the thumbnail, its success starts LoadBlur, and the blur's success calls
 * loadWallpaper, which either reuses a cached file whose length matches the advertised size or
 * starts DownloadFileFromURL. setWallpapertoImageview then shows the file, loads the ads and sets
 * readySet, and every later action reads that same cached file at fileDirectory/fileName. A
 * failure at any stage shows a snackbar whose retry restarts the chain at LoadThumb, while
 * typeInterstitial tells the ad callbacks whether they end a download or a set-wallpaper flow.
 */
package com.valmemex.videos.activities;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.valmemex.videos.R;
import com.valmemex.videos.adapters.AdapterTags;
import com.valmemex.videos.models.Wallpaper;
import com.valmemex.videos.utilities.Ads;
import com.valmemex.videos.utilities.Config;
import com.valmemex.videos.utilities.DBHelper;
import com.valmemex.videos.utilities.SharedPref;
import com.valmemex.videos.utilities.Tools;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import hk.ids.gws.android.sclick.SClick;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityImageSlider extends AppCompatActivity {
    CoordinatorLayout container;
    ImageButton favorite;
    ImageButton info;
    ImageButton setwall;
    ImageButton close;
    ImageView blur_image;
    ImageView full_image;
    ImageView image_slider_thumb;
    /**
     * Cache folder path, set by loadWallpaper. Together with fileName it names the one file that
     * display, share, set and fullscreen all read.
     */
    public String fileDirectory = "";
    /**
     * Last path segment of the image link, e.g. "sky.jpg" from ".../upload/sky.jpg". Two
     * wallpapers whose links end in the same name share one cache file.
     */
    public String fileName = "";
    /**
     * Cache file of the current wallpaper, null until loadWallpaper first runs.
     */
    File fileWallpaper;
    TextView valueSize;
    TextView valueDownload;
    TextView valueResolution;
    ArrayList<String> arrayListTags;
    /**
     * Set true only in setWallpapertoImageview, once the full image is on screen. Share and set
     * check it and otherwise show the msg_set toast; the full image click does nothing until then.
     */
    Boolean readySet = false;
    SwipeRefreshLayout lyt_spinner;
    Tools tools;
    AdapterTags adapterTags;
    public SharedPref sharedPref;
    DBHelper dbHelper;
    Ads ads;
    private InterstitialAd adMobInterstitialAd;
    /**
     * Count of consecutive AppLovin load failures, reset to 0 on a successful load and used to
     * lengthen the retry delay.
     */
    private int retryAttempt;
    private MaxInterstitialAd maxInterstitialAd;
    /**
     * True from the end of a download's wait until its ad or toast is handled. The ad callbacks
     * then show the saved toast and keep the screen open; while false, they treat the ad as ending
     * a set-wallpaper flow, and the AdMob and AppLovin dismiss callbacks finish the activity.
     */
    Boolean typeInterstitial = false;
    /**
     * The running DownloadFileFromURL, null until loadWallpaper first starts one. checkStatusTask
     * and onResume both read it.
     */
    private AsyncTask mTask;
    Wallpaper wallpaper;
    /**
     * Index of the shown wallpaper in items, 0 when the intent carries no POSITION_ID.
     */
    int position;
    List<Wallpaper> items = new ArrayList<>();
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private StartAppAd startAppAd;
    private AdView adView;

    /**
     * Reads the list and position, then starts the image load chain before the remaining views and
     * helpers are looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tools.getTheme(ActivityImageSlider.this);
        setContentView(R.layout.activity_image_slider);

        position = getIntent().getIntExtra("POSITION_ID", 0);
        // This value is replaced a few lines below by items.get(position), so the list entry is
        // what the screen shows.
        wallpaper = (Wallpaper) getIntent().getSerializableExtra("key.EXTRA_OBJC");

        Intent i = getIntent();
        Bundle args = i.getBundleExtra("key.BUNDLE");
        // The intent must carry key.BUNDLE holding a serializable list, because getBundleExtra
        // returns null without it. position must also lie inside the list for items.get to
        // succeed.
        items = (List<Wallpaper>) args.getSerializable("key.ARRAY_LIST");
        wallpaper = items.get(position);

        // The thumbnail, blurred and full image views are filled in that order by the load chain.
        blur_image = findViewById(R.id.blur_image);
        image_slider_thumb = findViewById(R.id.imgThumb);
        full_image = findViewById(R.id.img);

        lyt_spinner = findViewById(R.id.refreshwallpaper);
        // With setEnabled(false) the user cannot pull to refresh, so the layout only serves as a
        // spinner that the code switches with setRefreshing.
        lyt_spinner.setEnabled(false);
        container = findViewById(R.id.container);

        // tools and ads are created before LoadThumb because its callbacks can reach
        // showRetrySnackbar, which uses tools, and setWallpapertoImageview, which uses ads.
        tools = new Tools(ActivityImageSlider.this);
        ads = new Ads(ActivityImageSlider.this);

        LoadThumb();

        favorite = findViewById(R.id.favorite);
        info = findViewById(R.id.info);
        valueSize = findViewById(R.id.size);
        valueDownload = findViewById(R.id.downloads);
        valueResolution = findViewById(R.id.resolution);
        close = findViewById(R.id.close);
        setwall = findViewById(R.id.setwall);

        // The toolbar becomes the action bar so onCreateOptionsMenu can place the download, reload
        // and share items on it.
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        // dbHelper must exist before FirstFavAndValue, whose favToggle queries it.
        sharedPref = new SharedPref(ActivityImageSlider.this);
        dbHelper =new DBHelper(ActivityImageSlider.this);

        // setClickListeners only attaches listeners. FirstFavAndValue builds adapterTags, which the
        // info dialog reads later.
        setClickListeners(position);
        FirstFavAndValue();

        close.setOnClickListener(view -> onBackPressed());

        // The initialization callback is empty. AdMob interstitials are requested later by
        // LoadInterstitial, once the image is ready.
        MobileAds.initialize(this, initializationStatus -> { });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_details_menu, menu);
        return true;
    }

    /**
     * Menu actions pick the image address by wallpaper.type. "url" entries use image_url as given,
     * and all other types use the server prefix plus image_upload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.downlaod:
                if (wallpaper.type.equals("url")) {
                    downloadWallpaper(wallpaper.image_url);
                } else  {
                    String imageUrl = "http://wallpapers.example/" + wallpaper.image_upload;
                    downloadWallpaper(imageUrl);
                }
                return true;

            // Reload only acts when a cached file exists: the file is deleted, and loadWallpaper
            // finds it missing and downloads again. fileWallpaper is null until loadWallpaper has
            // run, and the empty catch absorbs that case.
            case R.id.reload:
                try {
                    if (fileWallpaper.exists()) {
                        fileWallpaper.delete();
                        loadWallpaper();
                    }

                } catch (Exception e) {
                }

                return true;

            // Sharing needs the image on screen and a network connection, and a type other than
            // "upload" or "url" does nothing. The address only names the shared file, because
            // shareWallpaper reads the cached copy.
            case R.id.share:
                if (readySet) {
                    if (tools.isNetworkAvailable()) {
                        if (wallpaper.type.equals("upload")) {
                            shareWallpaper("http://wallpapers.example/" + wallpaper.image_upload);

                        } else if (wallpaper.type.equals("url")) {
                            shareWallpaper(wallpaper.image_url);
                        }
                    } else {
                        Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.alert_share));
                    }
                } else {
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_set));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Attaches the click handlers for favorite, set, info and the full image. Each handler reads
     * the wallpaper field at click time, not when it is attached.
     */
    private void setClickListeners(int position) {
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when SClick.check refuses the click. The favorite and set buttons
                // share one key, so the limit spans both buttons.
                if (!SClick.check("sclick:button-click", 1000)) return;
                // The database, not the icon, decides which way the toggle goes. favToggle then
                // redraws the icon from the updated database state.
                if (dbHelper.isFavoritesExist(wallpaper.image_id)) {
                    dbHelper.deleteFavorites(wallpaper);
                    Tools.toastMessage(ActivityImageSlider.this,
                            getResources().getString(R.string.favorite_removed));
                } else {
                    dbHelper.addOneFavorite(wallpaper);
                    Tools.toastMessage(ActivityImageSlider.this,
                            getResources().getString(R.string.favorite_added));
                }

                favToggle(wallpaper);
            }
        });

        setwall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click", 1000)) return;
                // Below Android R the storage permission is needed. When it is missing,
                // verifyPermissions asks for it and this click ends; a later grant restarts the
                // load chain, not this action.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (!verifyPermissions()) return;
                }
                if (readySet) {
                    if (wallpaper.type.equals("url")) {
                        // GIFs skip the dialog and go to setGif. From Android N a dialog offers
                        // the per-screen choices, because the flagged setBitmap call needs that
                        // level; older versions apply the image directly with setWallpaper.
                        if (wallpaper.image_url.endsWith(".gif")) {
                            setGif(wallpaper.image_url);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                dialogOptionSetWallpaper(wallpaper.image_url);
                            } else {
                                setWallpaper(wallpaper.image_url);
                            }
                        }

                    } else  {
                        // Same choice for uploaded files, except that the address is built from
                        // the server prefix and image_upload.
                        if (wallpaper.image_upload.endsWith(".gif")) {
                            String imageUrl = "http://wallpapers.example/" + wallpaper.image_upload;
                            setGif(imageUrl);

                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String imageUrl = "http://wallpapers.example/" + wallpaper.image_upload;
                                dialogOptionSetWallpaper(imageUrl);

                            } else {
                                String imageUrl = "http://wallpapers.example/" + wallpaper.image_upload;
                                setWallpaper(imageUrl);
                            }
                        }

                    }

                } else {
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_set));
                }
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click inflates a fresh info view, so the spacing decoration below goes onto
                // a new RecyclerView every time instead of stacking on one.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityImageSlider.this);
                View infoView = getLayoutInflater().inflate(R.layout.display_item_info, null);
                builder.setView(infoView);
                AlertDialog alert = builder.show();
                // Clears the dialog window background so that only the inflated layout is drawn.
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView itemid = infoView.findViewById(R.id.itemid);
                TextView txt_category_name = infoView.findViewById(R.id.txt_category_name);
                TextView txt_resolution = infoView.findViewById(R.id.txt_resolution);
                TextView txt_size = infoView.findViewById(R.id.txt_size);
                TextView txt_mime_type = infoView.findViewById(R.id.txt_mime_type);
                TextView txt_view_count = infoView.findViewById(R.id.txt_view_count);
                TextView txt_download_count = infoView.findViewById(R.id.txt_download_count);

                LinearLayout lyt_tags  = infoView.findViewById(R.id.lyt_tags);
                RecyclerView recycler_view_tags = infoView.findViewById(R.id.recycler_view_tags);

                ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getApplicationContext())
                        .setOrientation(ChipsLayoutManager.HORIZONTAL)
                        .build();

                recycler_view_tags.addItemDecoration(new SpacingItemDecoration(
                        getResources().getDimensionPixelOffset(R.dimen.chips_space),
                        getResources().getDimensionPixelOffset(R.dimen.chips_space)
                ));

                recycler_view_tags.setLayoutManager(chipsLayoutManager);

                itemid.setText(wallpaper.image_id);
                txt_category_name.setText(wallpaper.category_name);
                txt_resolution.setText(wallpaper.resolution);
                txt_size.setText(wallpaper.size);

                txt_mime_type.setText(wallpaper.mime);
                txt_view_count.setText(String.valueOf(wallpaper.views));

                txt_download_count.setText(String.valueOf(wallpaper.downloads));

                // adapterTags was built once in FirstFavAndValue, and every info dialog opened on
                // this screen reuses it.
                recycler_view_tags.setAdapter(adapterTags);

                // Only an empty tags string hides the section. "".split(",") still yields one
                // empty string, so the adapter holds one entry even then.
                if (wallpaper.tags.equals("")) {
                    lyt_tags.setVisibility(View.GONE);
                } else {
                    lyt_tags.setVisibility(View.VISIBLE);
                }
            }
        });

        // Ignored until readySet is true. The fullscreen activity receives the cached file path,
        // not the web address.
        full_image.setOnClickListener(view -> {
            if (readySet) {
                Intent fullscreenIntent = new Intent(
                        getApplicationContext(),
                        FullScreenImageView.class
                );
                fullscreenIntent.putExtra("fullscreen", fileDirectory + '/' + fileName);
                startActivity(fullscreenIntent);
            }
        });
    }

    /**
     * Shows the red star when the database holds this image_id, otherwise the white one.
     */
    private void favToggle(Wallpaper wallpaper) {
        if (dbHelper.isFavoritesExist(wallpaper.image_id)) {
            favorite.setImageResource(R.drawable.ic_star_red);
        } else {
            favorite.setImageResource(R.drawable.ic_star_white);
        }
    }

    /**
     * Fills the size, downloads and resolution labels, sends the view count request when online,
     * and builds adapterTags for the info dialog.
     */
    public void FirstFavAndValue() {
        favToggle(wallpaper);
        valueSize.setText(wallpaper.size);
        valueDownload.setText(String.valueOf(wallpaper.downloads));
        valueResolution.setText(wallpaper.resolution);

        if (tools.isNetworkAvailable()) {
            // CounterTask sends the request off the main thread, and the screen does not wait for
            // its reply.
            new CounterTask().execute("http://wallpapers.example/api/api.php?action=view_count&id=" + wallpaper.image_id);
        }

        // Tags are split on commas without trimming, so "sky, blue" gives "sky" and " blue".
        arrayListTags = new ArrayList<>(Arrays.asList(wallpaper.tags.split(",")));
        adapterTags = new AdapterTags(ActivityImageSlider.this, arrayListTags);
    }

    /**
     * First stage of the chain. Uploaded wallpapers show their thumbnail and move on to LoadBlur
     * only after it loads; "url" wallpapers have no thumbnail and go straight to LoadBlur.
     */
    private void LoadThumb() {
        // The spinner stays on until the download ends or a cached file passes the size check.
        lyt_spinner.setRefreshing(true);

        if (wallpaper.type.equals("upload")) {
            // image_upload must contain a "/", because split("/")[1] takes the second segment.
            // "upload/sky.jpg" gives "sky.jpg" and the thumbnail path "upload/thumbs/sky.jpg".
            String imageName = wallpaper.image_upload.split("/")[1];
            String path = "upload/thumbs/" + imageName;
            // Only spaces are escaped, so "my sky.jpg" becomes "my%20sky.jpg".
            String imageUrl = "http://wallpapers.example/" + path.replace(" ","%20");

            Glide.with(this)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .addListener(new RequestListener<Drawable>() {
                        // Returning false lets Glide go on to its normal target handling, so the
                        // listener only adds the snackbar or the next stage.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                            showRetrySnackbar();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            LoadBlur();
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_transparent)
                    .into(image_slider_thumb);
        } else  {
            LoadBlur();
        }
    }

    /**
     * Second stage, which loads a blurred background. "url" wallpapers blur the full image address
     * and uploads blur the same thumbnail as LoadThumb. Its success starts loadWallpaper, so the
     * full image is fetched only after the blur has loaded.
     */
    private void LoadBlur() {
        String imageUrl;
        if (wallpaper.type.equals("url")) {
            imageUrl = wallpaper.image_url;
        } else {
            String imageName = wallpaper.image_upload.split("/")[1];
            String path = "upload/thumbs/" + imageName;
            imageUrl = "http://wallpapers.example/" + path;
        }

        Glide.with(this)
                .load(imageUrl.replace(" ","%20"))
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 3)))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                        showRetrySnackbar();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        loadWallpaper();
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_transparent)
                .into(blur_image);
    }

    /**
     * Third stage, which chooses between the cached file and a fresh download. It sets
     * fileDirectory, fileName and fileWallpaper, which every later action depends on.
     */
    public void loadWallpaper() {
        // Below R it returns at once when the storage permission is missing, and
        // onRequestPermissionsResult later restarts the chain from LoadThumb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!verifyPermissions()) return;
        }

        File cacheDir = getCacheDir();
        // Files live in the app cache under "<app_name>/cache", and mkdirs creates both levels on
        // first use.
        File cacheFolder = new File(cacheDir, getApplicationContext().getString(R.string.app_name) + File.separator + "cache");
        fileDirectory = cacheFolder.toString();

        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }


        String fileLink;
        if (wallpaper.type.equals("url")) {
            fileLink = wallpaper.image_url;
        } else {
            fileLink = "http://wallpapers.example/" + wallpaper.image_upload;
        }

        // Takes everything after the last "/", e.g. "sky.jpg". A link with no "/" gives the whole
        // link.
        fileName = fileLink.substring(fileLink.lastIndexOf('/') + 1, fileLink.length());
        fileWallpaper = new File(fileDirectory + "/" + fileName);

        if (!fileWallpaper.exists()) {
            // The task is kept in mTask so onPause can cancel it and onResume can start over.
            mTask = new DownloadFileFromURL().execute(fileLink);
        } else {
            // The size string must read "<number> <unit>" with one space between. "KB" is used as
            // is, and any other unit is multiplied by 1024, so "2.5 MB" is compared as 2560 KB.
            // Such a size is rounded to its last digit, so the file may differ by half that digit.
            double exactSize;
            // Default tolerance of 10 KB, kept as is for sizes given in KB.
            double tolerance = 10;
            String sizeText = wallpaper.size;
            String unit = sizeText.split(" ")[1];

            if (unit.equals("KB")) {
                String number = sizeText.split(" ")[0];
                exactSize = Double.parseDouble(number);
            } else {
                String number = sizeText.split(" ")[0];
                exactSize = Double.parseDouble(number) * 1024;
                // decimals counts the digits after the point. "2.5" gives 1, so tolerance becomes
                // max(10, 512 / 10) = 51.2 KB. "3" gives 0 and 512 KB. "2.50" gives 2 and 5.12, so
                // the 10 KB floor applies.
                int decimals = number.contains(".") ? number.length() - number.indexOf('.') - 1 : 0;
                tolerance = Math.max(tolerance, 512 / Math.pow(10, decimals));
            }

            long length = fileWallpaper.length();
            // Integer division floors the file length to whole KB. 358,400 bytes gives 350, which
            // passes against "350 KB" (range 340 to 360). 2,600,000 bytes gives 2539, which passes
            // against "2.5 MB" (range 2508.8 to 2611.2).
            long lengthKb = length / 1024;

            // A cached file within the tolerance of the expected size is treated as complete
            if (lengthKb >= exactSize - tolerance && lengthKb <= exactSize + tolerance) {
                lyt_spinner.setRefreshing(false);
                setWallpapertoImageview();
            } else {
                try {
                    if (fileWallpaper.exists()) {
                        fileWallpaper.delete();
                        showRetrySnackbar();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Fourth stage: shows the cached file, requests the banner and interstitial, and only then
     * marks the screen ready. It runs after every successful load, reloads included, so the
     * interstitial is requested again each time.
     */
    public void setWallpapertoImageview() {
        // Uri.parse(...).getPath() on a plain absolute path gives the same path back.
        Glide.with(this)
                .load(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                .into(full_image);

        ads.loadBanner(Config.BANNER_ON_IMAGE_SLIDER);
        LoadInterstitial();

        readySet = true;
    }

    /**
     * The offline and error messages are told apart only by the current network state, not by the
     * failure itself. The snackbar stays until dismissed, and Retry runs the whole chain from
     * LoadThumb.
     */
    private void showRetrySnackbar() {
        String message;

        if (!tools.isNetworkAvailable()) {
            message = getResources().getString(R.string.msg_offline);
        } else {
            message = getResources().getString(R.string.msg_error);
        }

        Snackbar snackbar = Snackbar.make(container, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setBackgroundTint(getResources().getColor(R.color.extraGrey));
        snackbar.setActionTextColor(getResources().getColor(R.color.light));
        snackbar.setAction(getResources().getString(R.string.option_retry),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoadThumb();
                    }
                });
        snackbar.show();
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE. When it is missing, it asks for it with request code 1 and
     * returns false at once; callers stop there, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    public Boolean verifyPermissions() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles only request code 1, the one verifyPermissions uses. A grant restarts the load chain
     * rather than the action that asked, and a denial or an empty result array closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LoadThumb();
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * Shares the cached file rather than downloading again, and imageURL only feeds
     * Tools.createName. Glide's download request hands the file to the listener, and submit runs
     * it with no view target.
     */
    public void shareWallpaper(final String imageURL) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!verifyPermissions()) return;
        }

        Glide.with(this)
                .download(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                .listener(new RequestListener<File>() {

                    // A failed load only returns false, so the user sees no message.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<File> target, boolean b) {
                        return false;
                    }

                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
                    @Override
                    public boolean onResourceReady(File resource, Object o, Target<File> target, DataSource dataSource, boolean b) {
                        try {
                            // Both image_upload and image_url are tested because either may hold
                            // the name, depending on type. The MIME type falls back to image/jpeg
                            // when neither ends in .gif or .png.
                            if (wallpaper.image_upload.endsWith(".gif") || wallpaper.image_url.endsWith(".gif")) {
                                Tools.shareImage(ActivityImageSlider.this,
                                        Tools.getBytesFromFile(resource),
                                        Tools.createName(imageURL),
                                        "image/gif"
                                );
                            } else if (wallpaper.image_upload.endsWith(".png") || wallpaper.image_url.endsWith(".png")) {
                                Tools.shareImage(ActivityImageSlider.this,
                                        Tools.getBytesFromFile(resource),
                                        Tools.createName(imageURL),
                                        "image/png"
                                );
                            } else {
                                Tools.shareImage(ActivityImageSlider.this,
                                        Tools.getBytesFromFile(resource),
                                        Tools.createName(imageURL),
                                        "image/jpeg"
                                );
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Returning true marks the file as handled by the listener.
                        return true;
                    }
                }).submit();
    }

    /**
     * Hands the save to Tools.downloadImageLegacy. After a fixed 5000 ms it stops the spinner,
     * shows an interstitial of the configured network and sends the download count request. The
     * delay does not depend on when the save finishes.
     */
    public void downloadWallpaper(String imageURL) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!verifyPermissions()) return;
        }

        lyt_spinner.setRefreshing(true);
        // For ".../sky.jpg", imageName is "sky.jpg", baseName "sky" and extension ".jpg". A name
        // without a dot makes lastIndexOf return -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String imageName = imageURL.substring(imageURL.lastIndexOf('/') + 1, imageURL.length());
        String baseName =  imageName.substring(0, imageName.lastIndexOf('.'));
        String extension = imageURL.substring(imageURL.lastIndexOf("."));

        Tools.downloadImageLegacy(ActivityImageSlider.this, baseName, imageURL, extension);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            lyt_spinner.setRefreshing(false);

            if (Config.AD_TYPE.equals("admob")) {
                // typeInterstitial is set before each show call, so the ad callbacks show the
                // saved toast and keep the screen open. Any AD_TYPE other than the three named
                // falls through to Unity.
                typeInterstitial = true;
                showInterstitialAd();

            } else if (Config.AD_TYPE.equals("applovin")) {
                typeInterstitial = true;
                showInterstitialApplovinAd();

            } else if (Config.AD_TYPE.equals("startapp")) {
                typeInterstitial = true;
                showStartAppInterstitialAd();

            } else {
                typeInterstitial = true;
                showUnityInterstitialAd();

            }

            // The download count request is sent after the ad call, whether or not an ad appeared.
            new CounterTask().execute("http://wallpapers.example/api/api.php?action=download_count&id=" + wallpaper.image_id);

        }, 5000);
    }

    /**
     * Reads the cached GIF as a File and passes its bytes to Tools.setGifWallpaper. Nothing is
     * passed on unless a wallpaper field ends in .gif, which the set button has already ensured.
     */
    public void setGif(final String imageURL) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!verifyPermissions()) return;
        }

        Glide.with(this)
                .download(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                .listener(new RequestListener<File>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<File> target, boolean b) {
                        return false;
                    }

                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
                    @Override
                    public boolean onResourceReady(File resource, Object o, Target<File> target, DataSource dataSource, boolean b) {
                        try {
                            if (wallpaper.image_upload.endsWith(".gif") || wallpaper.image_url.endsWith(".gif")) {
                                Tools.setGifWallpaper(ActivityImageSlider.this,
                                        Tools.getBytesFromFile(resource),
                                        Tools.createName(imageURL),
                                        "image/gif"
                                );
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }

                }).submit();
    }

    /**
     * Used below Android N: decodes the cached file and sets it with the one-argument setBitmap.
     * typeInterstitial is not set here, so after 2500 ms the ad path shows the success toast, and
     * an AdMob or AppLovin dismissal finishes the activity.
     */
    public void setWallpaper(final String imageURL) {
        Glide.with(this)
                .load(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                .into(new CustomTarget<Drawable>() {

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The cast relies on this path receiving still images only, because GIF
                        // files are sent to setGif instead.
                        Bitmap bmp = ((BitmapDrawable) resource).getBitmap();
                        try {
                            WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(bmp);

                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> {
                                if (Config.AD_TYPE.equals("admob")) {
                                    showInterstitialAd();
                                } else if (Config.AD_TYPE.equals("applovin")) {
                                    showInterstitialApplovinAd();
                                } else if (Config.AD_TYPE.equals("startapp")) {
                                    showStartAppInterstitialAd();
                                } else {
                                    showUnityInterstitialAd();
                                }
                            }, 2500);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                });
    }

    /**
     * Offers home, lock, both, crop and other-app targets. The first three decode the cached file
     * with Glide, apply it, wait 2500 ms, then stop the spinner and show an ad. Crop hands the
     * file path to ActivitySetAsWallpaper, and other-app passes imageURL to
     * setWallpaperFromOtherApp.
     */
    public void dialogOptionSetWallpaper(final String imageURL) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityImageSlider.this);
        View view = getLayoutInflater().inflate(R.layout.setwallpaper, null);
        builder.setView(view);
        AlertDialog alert = builder.show();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout home = view.findViewById(R.id.Home);
        RelativeLayout lock = view.findViewById(R.id.Lock);
        RelativeLayout both = view.findViewById(R.id.Both);
        RelativeLayout crop = view.findViewById(R.id.crop);
        RelativeLayout otherApp = view.findViewById(R.id.Otherapp);

        // The other-app row appears only when Config.ENABLE_SET_WALLPAPER_WITH_OTHER_APPS is true.
        if (Config.ENABLE_SET_WALLPAPER_WITH_OTHER_APPS) {
            otherApp.setVisibility(View.VISIBLE);
        } else {
            otherApp.setVisibility(View.GONE);
        }

        home.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                // The dialog closes first, and the spinner stays on until the ad step or a failure
                // toast.
                alert.dismiss();
                lyt_spinner.setRefreshing(true);

                Glide.with(ActivityImageSlider.this)
                        .load(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                        .into(new CustomTarget<Drawable>() {

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Bitmap bmp = ((BitmapDrawable) resource).getBitmap();
                                        try {
                                            // With the full-screen preference on, the image is
                                            // first scaled and center-cropped to the screen.
                                            // setBitmap gets a null crop hint, so the whole bitmap
                                            // is used, with allowBackup true and FLAG_SYSTEM,
                                            // which sets the home screen only.
                                            if (sharedPref.getIsFullScreen()) {
                                                WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(
                                                        cropBitmapFromCenterAndScreenSize(bmp), null, true, WallpaperManager.FLAG_SYSTEM);
                                            } else {
                                                WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(
                                                        bmp, null, true, WallpaperManager.FLAG_SYSTEM);
                                            }

                                            // An IOException from setBitmap skips this block and
                                            // shows the failure toast instead.
                                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                lyt_spinner.setRefreshing(false);

                                                if (Config.AD_TYPE.equals("admob")) {
                                                    showInterstitialAd();
                                                } else if (Config.AD_TYPE.equals("applovin")) {
                                                    showInterstitialApplovinAd();
                                                } else if (Config.AD_TYPE.equals("startapp")) {
                                                    showStartAppInterstitialAd();
                                                } else {
                                                    showUnityInterstitialAd();
                                                }

                                            }, 2500);

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    lyt_spinner.setRefreshing(false);
                                                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                        lyt_spinner.setRefreshing(false);
                                        Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                    }
                                });
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                        });
            }
        });

        lock.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);

                Glide.with(ActivityImageSlider.this)
                        .load(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                        .into(new CustomTarget<Drawable>() {

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Bitmap bmp = ((BitmapDrawable) resource).getBitmap();
                                        try {
                                            // Same as the home branch but with FLAG_LOCK, which
                                            // sets the lock screen only.
                                            if (sharedPref.getIsFullScreen()) {
                                                WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(
                                                        cropBitmapFromCenterAndScreenSize(bmp), null, true, WallpaperManager.FLAG_LOCK);
                                            } else {
                                                WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(
                                                        bmp, null, true, WallpaperManager.FLAG_LOCK);
                                            }

                                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                lyt_spinner.setRefreshing(false);

                                                if (Config.AD_TYPE.equals("admob")) {
                                                    showInterstitialAd();
                                                } else if (Config.AD_TYPE.equals("applovin")) {
                                                    showInterstitialApplovinAd();
                                                } else if (Config.AD_TYPE.equals("startapp")) {
                                                    showStartAppInterstitialAd();
                                                } else {
                                                    showUnityInterstitialAd();
                                                }

                                            }, 2500);

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    lyt_spinner.setRefreshing(false);
                                                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                                }
                                            });
                                        }

                                    }
                                });
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                        lyt_spinner.setRefreshing(false);
                                        Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                    }
                                });
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                        });
            }
        });

        both.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);

                Glide.with(ActivityImageSlider.this)
                        .load(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                        .into(new CustomTarget<Drawable>() {

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Bitmap bmp = ((BitmapDrawable) resource).getBitmap();
                                        try {
                                            // The one-argument setBitmap is called here, with no
                                            // screen flag.
                                            if (sharedPref.getIsFullScreen()) {
                                                WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(
                                                        cropBitmapFromCenterAndScreenSize(bmp));
                                            } else {
                                                WallpaperManager.getInstance(ActivityImageSlider.this).setBitmap(bmp);
                                            }

                                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                lyt_spinner.setRefreshing(false);

                                                if (Config.AD_TYPE.equals("admob")) {
                                                    showInterstitialAd();
                                                } else if (Config.AD_TYPE.equals("applovin")) {
                                                    showInterstitialApplovinAd();
                                                } else if (Config.AD_TYPE.equals("startapp")) {
                                                    showStartAppInterstitialAd();
                                                } else {
                                                    showUnityInterstitialAd();
                                                }

                                            }, 2500);

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    lyt_spinner.setRefreshing(false);
                                                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                                }
                                            });
                                        }

                                    }
                                });
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                        lyt_spinner.setRefreshing(false);
                                        Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                                    }
                                });
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                        });
            }
        });

        crop.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                alert.dismiss();
                lyt_spinner.setRefreshing(true);

                Glide.with(ActivityImageSlider.this)
                        .load(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                        .into(new CustomTarget<Drawable>() {

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Crop applies nothing itself. It opens
                                        // ActivitySetAsWallpaper with the cached file path and
                                        // then stops the spinner.
                                        Intent intent = new Intent(
                                                getApplicationContext(),
                                                ActivitySetAsWallpaper.class
                                        );
                                        intent.putExtra("WALLPAPER_IMAGE_URL", fileDirectory + "/" + fileName);
                                        startActivity(intent);
                                        lyt_spinner.setRefreshing(false);
                                    }
                                });
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // Unlike the other targets, this failure path stops the spinner
                                // and shows the toast directly, without runOnUiThread.
                                lyt_spinner.setRefreshing(false);
                                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                        });

            }
        });

        otherApp.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                // The spinner is switched off by either callback in setWallpaperFromOtherApp.
                alert.dismiss();
                lyt_spinner.setRefreshing(true);
                setWallpaperFromOtherApp(imageURL);
            }
        });
    }

    /**
     * Passes the cached file's bytes to Tools.setWallpaperFromOtherApp, with a MIME type taken
     * from the suffix of imageURL: .gif, .png, or image/jpeg for anything else. Both callbacks
     * stop the spinner on the UI thread, and a failed load shows the failure toast.
     */
    public void setWallpaperFromOtherApp(final String imageURL) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!verifyPermissions()) return;
        }

        Glide.with(ActivityImageSlider.this)
                .download(new File(android.net.Uri.parse(fileDirectory + "/" + fileName).getPath()))
                .listener(new RequestListener<File>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<File> target, boolean b) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                lyt_spinner.setRefreshing(false);
                                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_failed));
                            }
                        });
                        return false;
                    }

                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
                    @Override
                    public boolean onResourceReady(File resource, Object o, Target<File> target, DataSource dataSource, boolean b) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The spinner stops before the bytes are read and handed on, so a
                                // read error only prints a stack trace.
                                lyt_spinner.setRefreshing(false);
                                try {
                                    if (imageURL.endsWith(".gif")) {
                                        Tools.setWallpaperFromOtherApp(ActivityImageSlider.this,
                                                Tools.getBytesFromFile(resource),
                                                Tools.createName(imageURL),
                                                "image/gif"
                                        );

                                    } else if (imageURL.endsWith(".png")) {
                                        Tools.setWallpaperFromOtherApp(ActivityImageSlider.this,
                                                Tools.getBytesFromFile(resource),
                                                Tools.createName(imageURL),
                                                "image/png"
                                        );

                                    } else {
                                        Tools.setWallpaperFromOtherApp(ActivityImageSlider.this,
                                                Tools.getBytesFromFile(resource),
                                                Tools.createName(imageURL),
                                                "image/jpeg"
                                        );
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        return true;
                    }
                }).submit();
    }

    /**
     * Preloads only when INTERSTITIAL_ON_IMAGE_SLIDER is on and AD_STATUS is "on". AdMob and
     * AppLovin start a load, and StartApp only gets its object created. Unity is checked with
     * UnityAds.isReady at show time.
     */
    public void LoadInterstitial() {
        if (Config.INTERSTITIAL_ON_IMAGE_SLIDER) {
            if (Config.AD_STATUS.equals("on")) {
                if (Config.AD_TYPE.equals("admob")) {
                    loadInterstitialAd();
                } else if (Config.AD_TYPE.equals("applovin")) {
                    loadInterstitialAdApplovin();
                } else if (Config.AD_TYPE.equals("startapp")) {
                    startAppAd = new StartAppAd(ActivityImageSlider.this);
                }
            }
        }
    }

    /**
     * Downloads the full image into the cache file. onPostExecute then shows it or the retry
     * snackbar, depending only on whether the file exists.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            int count;
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                // Asking for identity encoding keeps the reported length equal to the bytes read,
                // which the completeness check after the loop compares against.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                // getContentLength returns -1 when the server sends no length, and then the
                // comparison after the loop never throws.
                int lengthOfFile = connection.getContentLength();
                // The body comes from url.openStream(), a request separate from connection, which
                // supplies only the length.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(fileDirectory + "/" + fileName);
                byte data[] = new byte[4096];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent of the reported length: 512000 of 1024000 bytes gives "50", which is
                    // passed to onProgressUpdate.
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // A body shorter than the reported length becomes an IOException, so the catch
                // deletes the partial file.
                if (total < lengthOfFile) throw new IOException("connection closed after " + total + " bytes");
            } catch (Exception e) {
                // Failures are logged and the partial file deleted, since onPostExecute judges the
                // outcome by whether the target file exists.
                fileWallpaper.delete();
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }

        /**
         * Receives the percent strings, but its body is empty, so the spinner is the only progress
         * shown.
         */
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String unused) {
            // Runs on the main thread after doInBackground, and does not run for a cancelled task.
            lyt_spinner.setRefreshing(false);

            if (fileWallpaper.exists()) {
                setWallpapertoImageview();
            } else {
                showRetrySnackbar();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        checkStatusTask();
    }

    /**
     * A running download is cancelled on every pause and started again by onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        checkStatusTask();
    }

    /**
     * A download cancelled in onPause starts again, without the partial file it may have left.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTask != null && mTask.isCancelled()) {
            fileWallpaper.delete();
            loadWallpaper();
        }
    }

    /**
     * mTask stays null until a download starts, and the catch absorbs that case. A cancelled
     * AsyncTask does not run onPostExecute; onResume starts the download again.
     */
    public void checkStatusTask() {
        try {
            if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
                mTask.cancel(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * super.onBackPressed runs first, then any running download is cancelled before the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        checkStatusTask();
        finish();
    }

    /**
     * Scales the bitmap to cover the screen while keeping its aspect ratio, then cuts a
     * screen-sized window from the center. For a 1080x2400 screen (ratio 0.45) and a 1920x1080
     * image (ratio 1.78), the else branch gives height 2400 and width 4266, so the window starts
     * at x 1593 and y 0.
     */
    private Bitmap cropBitmapFromCenterAndScreenSize(Bitmap bitmap) {
        float bitmap_width = bitmap.getWidth(), bitmap_height = bitmap.getHeight();

        android.graphics.Point size = new android.graphics.Point();
        // getRealSize gives the full display size without subtracting the system bars.
        this.getWindowManager().getDefaultDisplay().getRealSize(size);
        float screen_height = size.y, screen_width = size.x;

        Log.i("TAG", "bitmap_width " + bitmap_width);
        Log.i("TAG", "bitmap_height " + bitmap_height);

        float bitmap_ratio = bitmap_width / bitmap_height, screen_ratio = screen_width / screen_height;

        Log.i("TAG", "bitmap_ratio " + bitmap_ratio);
        Log.i("TAG", "screen_ratio " + screen_ratio);

        int bitmap_new_width, bitmap_new_height;

        // A screen relatively wider than the image fixes the width and lets the height overflow: a
        // 1000x4000 image on that screen becomes 1080x4320, with a y offset of 960. Otherwise the
        // height is fixed and the width overflows.
        if (screen_ratio > bitmap_ratio) {
            bitmap_new_width = (int) screen_width;
            bitmap_new_height = (int) (bitmap_new_width / bitmap_ratio);

        } else {
            bitmap_new_height = (int) screen_height;
            bitmap_new_width = (int) (bitmap_new_height * bitmap_ratio);
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap_new_width, bitmap_new_height, true);

        Log.i("TAG", "screenWidth " + screen_width);
        Log.i("TAG", "screenHeight " + screen_height);
        Log.i("TAG", "bitmapNewWidth " + bitmap_new_width);
        Log.i("TAG", "bitmapNewHeight " + bitmap_new_height);

        // Half the overflow on each side centers the window, and the fixed side gets a gap of 0.
        int bitmap_gap_x = (int) ((bitmap_new_width - screen_width) / 2.0f),
                bitmap_gap_y = (int) ((bitmap_new_height - screen_height) / 2.0f);

        Log.i("TAG", "bitmapGapX " + bitmap_gap_x);
        Log.i("TAG", "bitmapGapY " + bitmap_gap_y);

        bitmap = Bitmap.createBitmap(bitmap, bitmap_gap_x, bitmap_gap_y, Math.round(screen_width), Math.round(screen_height));
        return bitmap;
    }

    /**
     * Loads one AdMob interstitial into adMobInterstitialAd and sets its callbacks.
     * onAdShowedFullScreenContent clears the field, so each loaded ad can be shown once.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(this, Config.ADMOB_INTERSTITIAL_UNIT_ID, Tools.getAdRequest(this), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        adMobInterstitialAd = interstitialAd;
                        adMobInterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // After a download, the saved toast appears, a new ad
                                        // loads for the next download and the flag is cleared.
                                        // Otherwise the ad ended a set-wallpaper flow, so the
                                        // activity finishes with the success toast.
                                        if (typeInterstitial) {
                                            Tools.toastMessage(ActivityImageSlider.this,
                                                   getResources().getString(R.string.snack_bar_saved));
                                            loadInterstitialAd();
                                            typeInterstitial = false;

                                        } else {
                                            finish();
                                            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        Log.d("Interstitial", "The ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        adMobInterstitialAd = null;
                                        Log.d("Interstitial", "The ad was shown.");
                                    }
                                });
                        Log.i("Interstitial", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("Interstitial", loadAdError.getMessage());
                        // A failed load leaves the field null, and showInterstitialAd then shows
                        // its toast instead of an ad.
                        adMobInterstitialAd = null;
                        Log.d("Interstitial", "Failed load AdMob Interstitial Ad");
                    }
                });
    }

    /**
     * Creates the AppLovin interstitial and starts loading. Dismissal works like the AdMob
     * callback, and a failed load or display triggers another load.
     */
    private void loadInterstitialAdApplovin() {
        maxInterstitialAd = new MaxInterstitialAd(Config.APPLOVIN_INTERSTITIAL_UNIT_ID, this);
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd maxAd) {
                retryAttempt = 0;
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                if (typeInterstitial) {
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                    maxInterstitialAd.loadAd();
                    typeInterstitial = false;

                } else {
                    finish();
                    Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
                }
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                // Exponential backoff, capped at 2^6 seconds
                retryAttempt++;
                // retryAttempt 1 waits 2 s, 2 waits 4 s, and from 6 on every wait is 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                // new Handler() binds to the looper of the thread running this callback.
                new Handler().postDelayed(() -> maxInterstitialAd.loadAd(), delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                // A failed display only loads a new ad: no toast appears and the activity stays
                // open.
                maxInterstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }
        });
        maxInterstitialAd.loadAd();
    }

    /**
     * Shows the loaded AdMob ad. Without one, the matching toast appears at once and the activity
     * stays open, even after a set-wallpaper flow.
     */
    private void showInterstitialAd() {
        if (adMobInterstitialAd != null) {
            adMobInterstitialAd.show(ActivityImageSlider.this);

        } else {
            if (typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this,
                        getResources().getString(R.string.snack_bar_saved));
                typeInterstitial = false;
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }
        }
    }

    /**
     * isReady covers an ad that is still loading, and the null check covers the case where
     * AppLovin was never set up on this screen.
     */
    private void showInterstitialApplovinAd() {
        if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
            maxInterstitialAd.showAd();

        } else {
            if (typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                typeInterstitial = false;
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }
        }
    }

    /**
     * The toast appears first whatever happens to the ad, and this path never finishes the
     * activity.
     */
    private void showStartAppInterstitialAd() {
        if (typeInterstitial) {
            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
            typeInterstitial = false;
        } else {
            Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
        }

        // startAppAd is only created in LoadInterstitial, when both interstitial settings allow it
        // and AD_TYPE is startapp, so without it only the toast shows. The ad follows 1500 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (startAppAd != null) startAppAd.showAd();
        }, 1500);
    }

    /**
     * Checks readiness for the configured placement at show time. Either way the toast appears at
     * once, and a ready ad follows 1500 ms later; the show listener's callbacks do nothing.
     */
    private void showUnityInterstitialAd() {
        if (UnityAds.isReady(Config.UNITY_INTERSTITIAL_PLACEMENT_ID)) {
            if (typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                typeInterstitial = false;
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> UnityAds.show(this, Config.UNITY_INTERSTITIAL_PLACEMENT_ID,
                    new IUnityAdsShowListener() {
                        @Override
                        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

                        }

                        @Override
                        public void onUnityAdsShowStart(String s) {

                        }

                        @Override
                        public void onUnityAdsShowClick(String placementId) {

                        }

                        @Override
                        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

                        }
                    }), 1500);

        } else {
            if (typeInterstitial) {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.snack_bar_saved));
                typeInterstitial = false;
            } else {
                Tools.toastMessage(ActivityImageSlider.this, getResources().getString(R.string.msg_success));
            }
        }
    }

    /**
     * Being static, the task holds no reference to the activity. It fetches the given URL through
     * Tools.getJSONString off the main thread and parses the reply as a JSON object with a
     * "result" array.
     */
    private static class CounterTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return Tools.getJSONString(strings[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty reply is only logged. A reply without a "result" array raises
            // JSONException, whose stack trace is printed.
            if (result != null && result.length() != 0) {
                try {
                    JSONObject mainJson = new JSONObject(result);
                    JSONArray jsonArray = mainJson.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objJson = jsonArray.getJSONObject(i);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.d("TAG", "no data found!");
            }
        }
    }
}
