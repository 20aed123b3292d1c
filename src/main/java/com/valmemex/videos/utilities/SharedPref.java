package com.valmemex.videos.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private final SharedPreferences preferences;

    public SharedPref(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Whether a wallpaper is first cropped to the screen's size; on unless stored off. */
    public boolean getIsFullScreen() {
        return preferences.getBoolean("full_screen", true);
    }
}
