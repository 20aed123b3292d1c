package com.valmemex.videos.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valmemex.videos.utilities.Tools;

import java.io.File;

/** Shows the image file named by the "fullscreen" extra, filling the screen; back closes it. */
public class FullScreenImageView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(image);
        Glide.with(this).load(new File(getIntent().getStringExtra("fullscreen"))).into(image);
    }
}
