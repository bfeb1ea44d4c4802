/*
 * The preview and the share button both read AppData.savedImagePath, so it must hold the saved
 * file's path before this screen is created.
 */
package com.dordevex.pip.pipcamera.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import lunach.AppData;

import com.dordevex.pip.pipcamera.R;

import java.io.File;

/**
 * Shows the picture the editor saved last and shares it through a chooser.
 */
public class SoicalShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ImageView savedImage = findViewById(R.id.iv_saved);
        // decodeFile returns null for a file it cannot decode, which leaves the preview empty.
        savedImage.setImageBitmap(BitmapFactory.decodeFile(AppData.savedImagePath));
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(AppData.savedImagePath)));
                // The chooser makes the user pick the receiving app each time and is titled with
                // the share string.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        });
    }
}
