/*
 * Shows a locally stored image in a crop view and lets the user apply the cropped region as the
 * home-screen wallpaper, the lock-screen wallpaper or both, then runs an interstitial ad step. On
 * creation it reads the image path from the launching intent, loads the file with Glide into the
 * crop view, and preloads an AdMob or AppLovin interstitial or creates a StartApp ad object,
 * depending on the configured ad network. After a wallpaper is applied, a two-second delayed step
 * hides the progress bar and calls the show method for the configured network. Each show method
 * either displays the ad or calls closeApp, which returns to MainActivity with a success toast.
 * For AdMob and AppLovin, closeApp also runs once the ad is dismissed or hidden.
 */
package com.valmemex.videos.activities;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valmemex.videos.R;
import com.valmemex.videos.utilities.Config;
import com.valmemex.videos.utilities.Tools;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.startapp.sdk.adsbase.StartAppAd;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ActivitySetAsWallpaper extends AppCompatActivity {

    /**
     * File URI string taken from the intent extra; only its path part is used, to build a File for
     * Glide.
     */
    String imagePath;
    /**
     * Holds the full decoded image once Glide finishes, then is overwritten with the cropped
     * region just before any wallpaper is set.
     */
    Bitmap bitmap = null;
    private CropImageView mCropImageView;

    Button btn_set_wallpaper;
    ProgressBar progressBar;

    /**
     * Stays null unless the configured network is StartApp; showStartAppInterstitialAd uses that
     * null to fall back to closeApp.
     */
    private StartAppAd startAppAd;
    /**
     * Number of AppLovin load failures in a row; it sets the retry backoff and resets to zero on a
     * successful load.
     */
    private int retryAttempt;
    /**
     * Non-null only between a successful load and the moment the ad is shown, so a shown ad is
     * never shown again.
     */
    private InterstitialAd adMobInterstitialAd;
    private MaxInterstitialAd maxInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(ActivitySetAsWallpaper.this);
        setContentView(R.layout.activity_set_as_wallpaper);

        imagePath   = getIntent().getStringExtra("WALLPAPER_IMAGE_URL");
        mCropImageView  = findViewById(R.id.CropImageView);
        loadWallpaper();

        btn_set_wallpaper = findViewById(R.id.btn_set_wallpaper);
        progressBar = findViewById(R.id.lyt_progress);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Ads are preloaded only when both the wallpaper-interstitial switch and the global ad
        // status allow it; otherwise the later show step finds nothing loaded and goes straight to
        // closeApp.
        if (Config.INTERSTITIAL_ON_SET_WALLPAPER && Config.AD_STATUS.equals("on")) {
            if (Config.AD_TYPE.equals("admob")) {
                loadInterstitialAd();
            } else if (Config.AD_TYPE.equals("applovin")) {
                loadInterstitialAdApplovin();
            } else if (Config.AD_TYPE.equals("startapp")) {
                startAppAd = new StartAppAd(this);
            }
        }

        btn_set_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the home or lock wallpaper on its own needs the WallpaperManager flag
                // overload added in Android 7.0 (API 24), so older devices get the simpler confirm
                // dialog that sets both together.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    dialogSetWallpaperOption();
                }
                else
                {
                    dialogSetWallpaper();
                }
            }
        });
    }

    public void loadWallpaper() {
        // The URI string is parsed only to pull out its file path, so the image is read from local
        // storage rather than fetched over the network.
        Glide.with(ActivitySetAsWallpaper.this)
                .load(new File(Uri.parse(imagePath).getPath()))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // The drawable is cast to BitmapDrawable so the raw bitmap can be handed
                        // to the crop view, which works on bitmaps.
                        bitmap = ((BitmapDrawable) resource).getBitmap();
                        mCropImageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // A failed load leaves the crop view empty and shows only a generic error
                        // toast.
                        Tools.toastMessage(ActivitySetAsWallpaper.this, "error");
                    }
                });
    }

    public void dialogSetWallpaperOption()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ActivitySetAsWallpaper.this);
        View dialogView = getLayoutInflater().inflate(R.layout.setwallpaper, null);
        dialog.setView(dialogView);
        // show() both builds and displays the dialog; the returned instance is kept so each
        // option's click can dismiss it.
        final AlertDialog alert = dialog.show();
        // Transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout home = dialogView.findViewById(R.id.Home);
        RelativeLayout lock = dialogView.findViewById(R.id.Lock);
        RelativeLayout both = dialogView.findViewById(R.id.Both);
        RelativeLayout crop = dialogView.findViewById(R.id.crop);

        RelativeLayout otherApp = dialogView.findViewById(R.id.Otherapp);
        // Only the Home, Lock and Both rows are offered; the other-app and crop rows in the shared
        // layout are hidden here.
        otherApp.setVisibility(View.GONE);
        crop.setVisibility(View.GONE);


        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                alert.dismiss();

                progressBar.setVisibility(View.VISIBLE);
                // Reads the region the user currently has selected in the crop view, so the
                // wallpaper matches the visible crop rather than the full image.
                bitmap = mCropImageView.getCroppedImage();
                WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());

                // The handler is bound to the main thread's looper, so the posted runnable cannot
                // run until this click handler returns, after the synchronous setBitmap below has
                // finished or failed.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (Config.AD_TYPE.equals("admob")) {
                            showInterstitialAd();
                        } else if (Config.AD_TYPE.equals("applovin")) {
                            showInterstitialApplovinAd();
                        } else if (Config.AD_TYPE.equals("startapp")) {
                            showStartAppInterstitialAd();
                        } else {
                            showUnityInterstitialAd();
                        }
                    }
                }, 2 * 1000);

                try {
                    // A null crop hint applies the whole bitmap, true allows it to be backed up,
                    // and FLAG_SYSTEM limits the change to the home screen.
                    wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // The failed set cancels the queued ad step, which would report success.
                    handler.removeCallbacksAndMessages(null);
                    // Hides the spinner at once, because the cancelled runnable was the only other
                    // place that would hide it.
                    progressBar.setVisibility(View.GONE);
                    Tools.toastMessage(ActivitySetAsWallpaper.this,getResources().getString(R.string.msg_failed));
                }
            }
        });

        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                alert.dismiss();

                progressBar.setVisibility(View.VISIBLE);
                // Same sequence as the home option, differing only in the target flag passed to
                // setBitmap.
                bitmap = mCropImageView.getCroppedImage();
                WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (Config.AD_TYPE.equals("admob")) {
                            showInterstitialAd();
                        } else if (Config.AD_TYPE.equals("applovin")) {
                            showInterstitialApplovinAd();
                        } else if (Config.AD_TYPE.equals("startapp")) {
                            showStartAppInterstitialAd();
                        } else {
                            showUnityInterstitialAd();
                        }
                    }
                }, 2 * 1000);

                try {
                    // FLAG_LOCK changes only the lock-screen wallpaper and leaves the home screen
                    // as it was.
                    wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // The failed set cancels the queued ad step, which would report success.
                    handler.removeCallbacksAndMessages(null);
                    progressBar.setVisibility(View.GONE);
                    Tools.toastMessage(ActivitySetAsWallpaper.this,getResources().getString(R.string.msg_failed));
                }
            }
        });

        both.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                alert.dismiss();

                progressBar.setVisibility(View.VISIBLE);
                bitmap = mCropImageView.getCroppedImage();
                WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (Config.AD_TYPE.equals("admob")) {
                            showInterstitialAd();
                        } else if (Config.AD_TYPE.equals("applovin")) {
                            showInterstitialApplovinAd();
                        } else if (Config.AD_TYPE.equals("startapp")) {
                            showStartAppInterstitialAd();
                        } else {
                            showUnityInterstitialAd();
                        }
                    }
                }, 2 * 1000);

                try {
                    // The single-argument setBitmap applies the image to both the home and lock
                    // screens.
                    wm.setBitmap(bitmap);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // The failed set cancels the queued ad step, which would report success.
                    handler.removeCallbacksAndMessages(null);
                    alert.dismiss();
                    progressBar.setVisibility(View.GONE);
                    Tools.toastMessage(ActivitySetAsWallpaper.this,getResources().getString(R.string.msg_failed));
                }
            }
        });
    }

    /**
     * Fallback path for devices before Android 7.0, where only the combined wallpaper can be set.
     */
    public void dialogSetWallpaper() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ActivitySetAsWallpaper.this);
        builder.setMessage(R.string.msg_title_set_wallpaper)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.option_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            // Everything inside the try runs in order, so the delayed ad step is
                            // posted only after setBitmap returns; a failure skips it and shows
                            // only the failure toast.
                            bitmap = mCropImageView.getCroppedImage();
                            WallpaperManager myWallpaperManager
                                    = WallpaperManager.getInstance(getApplicationContext());
                            myWallpaperManager.setBitmap(bitmap);
                            ProgressDialog loading = new ProgressDialog(ActivitySetAsWallpaper.this);
                            loading.setMessage(getResources().getString(R.string.msg_apply_wallpaper));

                            // No progress bar is shown on this path; the 2000 ms delay only
                            // separates the wallpaper change from the ad step.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Config.AD_TYPE.equals("admob")) {
                                        showInterstitialAd();
                                    } else if (Config.AD_TYPE.equals("applovin")) {
                                        showInterstitialApplovinAd();
                                    } else if (Config.AD_TYPE.equals("startapp")) {
                                        showStartAppInterstitialAd();
                                    } else {
                                        // Any AD_TYPE other than the three named networks falls
                                        // through to the Unity path.
                                        showUnityInterstitialAd();
                                    }
                                }
                            }, 2 * 1000);

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Tools.toastMessage(ActivitySetAsWallpaper.this,getResources().getString(R.string.msg_failed));
                        }
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)
            {
                Uri resultUri = result.getUri();
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                Exception error = result.getError();
            }
        }
    }

    /**
     * Success exit for every path that does not finish the activity itself: CLEAR_TOP with
     * SINGLE_TOP brings an existing MainActivity to the front and drops the activities above it,
     * rather than stacking a new copy.
     */
    private void closeApp() {
        Intent intent = new Intent(ActivitySetAsWallpaper.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        Tools.toastMessage(ActivitySetAsWallpaper.this, getResources().getString(R.string.msg_success));
    }

    private void loadInterstitialAd() {
        // Loads asynchronously; if the user applies a wallpaper before this callback fires,
        // showInterstitialAd sees a null field and calls closeApp.
        InterstitialAd.load(this, Config.ADMOB_INTERSTITIAL_UNIT_ID, Tools.getAdRequest(this), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                adMobInterstitialAd = interstitialAd;
                adMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Returning to MainActivity is delayed until the user closes the ad, so
                        // the success toast shows after the ad.
                        closeApp();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // A show failure only logs here; no closeApp call is made from this
                        // callback.
                        Log.d("Interstitial", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad appears, because an AdMob interstitial object
                        // can be shown only once.
                        adMobInterstitialAd = null;
                        Log.d("Interstitial", "The ad was shown.");
                    }
                });
                Log.i("Interstitial", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Interstitial", loadAdError.getMessage());
                adMobInterstitialAd = null;
                Log.d("Interstitial", "Failed load AdMob Interstitial Ad");
            }
        });
    }

    /**
     * Gated on AD_STATUS again because this method is reached from the wallpaper click handlers
     * whatever the preload settings were.
     */
    private void showInterstitialAd() {
        if (Config.AD_STATUS.equals("on")) {
            if (adMobInterstitialAd != null) {
                adMobInterstitialAd.show(ActivitySetAsWallpaper.this);
            } else {
                closeApp();
            }
        } else {
            closeApp();
        }
    }

    private void loadInterstitialAdApplovin() {
        // Created only when AppLovin is the configured network; showInterstitialApplovinAd relies
        // on the null check for other networks.
        maxInterstitialAd = new MaxInterstitialAd(Config.APPLOVIN_INTERSTITIAL_UNIT_ID, ActivitySetAsWallpaper.this);
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Resets the backoff, so a later failure starts again from a 2-second wait.
                retryAttempt = 0;
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                closeApp();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Exponential backoff between retries, capped at 64 seconds
                retryAttempt++;
                // 2 raised to min(6, retryAttempt) seconds: failure 1 waits 2 s, failure 3 waits 8
                // s, and failure 6 and all later ones wait 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
                new Handler().postDelayed(() -> maxInterstitialAd.loadAd(), delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // After a display failure the listener only starts a fresh load, without calling
                // closeApp.
                maxInterstitialAd.loadAd();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }
        });
        maxInterstitialAd.loadAd();
    }

    private void showInterstitialApplovinAd() {
        // isReady guards against an ad that is still loading or already used; either case goes to
        // closeApp at once.
        if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
            maxInterstitialAd.showAd();
        } else {
            closeApp();
        }
    }

    private void showStartAppInterstitialAd(){
        if (startAppAd != null) {
            // The activity is finished before the StartApp ad is shown, so this path leaves
            // without closeApp's navigation or success toast.
            finish();
            startAppAd.showAd();
        } else {
            closeApp();
        }
    }

    private void showUnityInterstitialAd() {
        // Ready state is checked per placement ID; when that placement has no ad ready, the method
        // calls closeApp instead.
        if (UnityAds.isReady(Config.UNITY_INTERSTITIAL_PLACEMENT_ID)) {
            // As with StartApp, the activity finishes first, and the empty show listener means
            // nothing runs when the ad completes.
            finish();
            UnityAds.show(ActivitySetAsWallpaper.this, Config.UNITY_INTERSTITIAL_PLACEMENT_ID, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                }
            });
        } else {
            closeApp();
        }
    }
}
