/*
 * Runs a photo editing screen over the picture in AppData.sourceBitmap. Four horizontal pickers
 * add sticker layers, set an overlay image and set a ghost image. On apply, the composed layer is
 * drawn to a PNG on external storage and the share screen opens. Sticker selection lives in
 * currentSticker and the stickers list, which every sticker's listener updates. stickerWidth and
 * stickerHeight stay 0 until the first layout pass sizes the content layers from the photo. When
 * an interstitial ad is loaded, saving waits until the ad is dismissed. Otherwise it starts at
 * once.
 */
package com.dordevex.pip.pipcamera.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import bb.ItemClickListener;
import bb.OverlayAdapter;
import bb.StickerAdapter;

import bc.StickerView;

import lunach.AppData;

import com.dordevex.pip.pipcamera.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Edit screen that holds the ad objects, the picker lists, the sticker layers and the state shared
 * between the UI thread and the save task.
 */
public class EditActivity extends AppCompatActivity {

    private TextView galleryTab;
    private TextView overlayTab;
    private TextView stickerTab;
    private TextView textStickerTab;
    /**
     * Receives the bitmap picked in the overlay list.
     */
    private ImageView overlayPhoto;
    /**
     * Receives the bitmap picked in the gallery list.
     */
    private ImageView ghostPhoto;
    private RecyclerView stickerRecycler;
    private RecyclerView galleryRecycler;
    private RecyclerView overlayRecycler;
    private RecyclerView textStickerRecycler;
    private LinearLayoutManager stickerLayoutManager;
    private LinearLayoutManager galleryLayoutManager;
    private LinearLayoutManager overlayLayoutManager;
    private LinearLayoutManager textStickerLayoutManager;
    RelativeLayout contentRoot;
    RelativeLayout contentRoot1;
    ImageView mainImage,photo;
    RelativeLayout mainLayout;

    /**
     * Size of the photo view after layout, used for every new sticker's layout params and for both
     * content layers. It is 0 before the layout listener in initViews runs.
     */
    int stickerWidth;
    int stickerHeight;

    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Set to ACTION_DOWNLOAD only when apply shows the interstitial, so the dismiss callback knows
     * to start saving.
     */
    private int pendingAction;
    AVLoadingIndicatorView saveLoader;
    private static final int ACTION_DOWNLOAD = 1;
    int defaultSize=25;
    String statusText="";

    // Draws the view into a bitmap sized by its layout params.
    public static Bitmap captureView(View v) {
        // Needs explicit positive layout sizes. MATCH_PARENT or WRAP_CONTENT are negative
        // constants, and createBitmap rejects them; the layout listener in initViews assigns real
        // pixel sizes to contentRoot1 for this reason.
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // Ads are requested before the views are wired. The banner needs the banner_container from
        // the layout set just above.
        initInterstitialAd();
        initBannerAd();

        initViews();
    }

    /**
     * The selection and sticker list of this editor; initViews creates the list.
     */
    private StickerView currentSticker;
    private ArrayList<View> stickers;

    /**
     * Keeps at most one sticker in edit mode: the previous one is switched off before the new one
     * is switched on.
     */
    private void selectSticker(StickerView sticker) {
        if (currentSticker != null) {
            currentSticker.setInEdit(false);
        }

        currentSticker = sticker;
        sticker.setInEdit(true);
    }

    private void initInterstitialAd() {

        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.interstital_facebook));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Saving runs here only when apply deferred it to the ad, so the ad closes before
                // the capture and the progress dialog start.
                if (pendingAction == ACTION_DOWNLOAD) {
                    clearSelection();
                    new SaveTask().execute();

                }

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    private void initBannerAd() {

        // The banner is added into the layout's banner container and then requested; onDestroy
        // releases it.
        bannerAd = new AdView(this, getResources().getString(R.string.fbbanner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();
    }

    // The layer drawn on the UI thread for the save task, and whether the task wrote it.
    private Bitmap capturedLayer;
    private boolean saved;

    private void clearSelection() {
        if (currentSticker != null) {
            currentSticker.setInEdit(false);
        }
    }

    private void saveImage() {

        // Runs on the AsyncTask background thread and reads only capturedLayer, which onPreExecute
        // drew on the UI thread.
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root, getResources().getString(R.string.app_name));

        myDir.mkdirs();
        // The millisecond timestamp gives each save its own name. Deleting an existing file of
        // that name starts the write from an empty file.
        String fname = "pic_"+System.currentTimeMillis()+".png";
        File file = new File(myDir, fname);
        // The path is published before writing, so it holds this file's path even when the write
        // fails.
        AppData.savedImagePath = file.getPath();
        if (file.exists())
            file.delete();
        // Reset first, so a thrown exception leaves saved false and onSaveFinished stays in the
        // editor.
        saved = false;
        try {
            if (!file.exists())
                file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            try {
                // compress returns false when the bitmap could not be written. That result becomes
                // the saved flag read by onSaveFinished.
                saved = capturedLayer.compress(Bitmap.CompressFormat.PNG, 10, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Asks the media scanner to index the new file. The broadcast is sent whether or not the
        // write succeeded.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(AppData.savedImagePath));
        mediaScanIntent.setData(uri);
        sendBroadcast(mediaScanIntent);

    }

    /**
     * Shows a blocking dialog while saving, then opens the share screen and closes this editor.
     * If the file could not be written, it stays in the editor instead.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... v) {
            saveImage();
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(EditActivity.this);
            progressDialog.setMessage("Please Wait....");
            progressDialog.show();
            // The layer is drawn here on the UI thread; only the file is written in the background.
            capturedLayer = captureView(contentRoot1);

        }

        @Override
        protected void onPostExecute(Void result) {
            onSaveFinished(result);
        }

        protected void onSaveFinished(Void v) {
            progressDialog.dismiss();
            // On success the share screen is started and this activity finishes. The share screen
            // is expected to find the image through AppData.savedImagePath.
            if (!saved) {
                Toast.makeText(EditActivity.this, "Could not save the picture", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(EditActivity.this, SoicalShareActivity.class);
            startActivity(intent);
           finish();


        }
    }


    public void addSticker(Bitmap bitmap) {
        Log.e("stickerview",""+bitmap);
        // Each sticker is a new view layered in contentRoot, sized to the photo through
        // stickerWidth and stickerHeight.
        final StickerView sticker1 = new StickerView(EditActivity.this);
        sticker1.setBitmap(bitmap);
        sticker1.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDelete() {
                stickers.remove(sticker1);
                contentRoot.removeView(sticker1);
            }

            @Override
            public void onSelect(StickerView sticker) {
                // Assumes a sticker is already selected, which holds once any sticker has been
                // added through selectSticker.
                currentSticker.setInEdit(false);
                currentSticker = sticker;
                currentSticker.setInEdit(true);
            }

            @Override
            public void onBringToFront(StickerView sticker) {
                // Moves the sticker to the end of the list
                int z1 = stickers.indexOf(sticker);
                // Changes only the list order, not the view order in contentRoot. Example: with
                // three stickers and z1 = 0, the sticker is removed and appended, so it ends at
                // index 2. Nothing changes when it is already last.
                if (z1 != stickers.size() - 1) {
                    StickerView sticker2 = (StickerView) stickers.remove(z1);
                    stickers.add(stickers.size(), sticker2);
                }
            }
        });

        // The view is added before selection, so selectSticker can switch on edit mode for an
        // attached view.
        contentRoot.addView(sticker1, new RelativeLayout.LayoutParams(stickerWidth, stickerHeight));
        stickers.add(sticker1);
        selectSticker(sticker1);
    }

    public void initViews() {


        mainLayout = findViewById(R.id.lout_main);
        // Shows the up arrow. onOptionsItemSelected routes it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        stickerTab = findViewById(R.id.iv_sticker);
        textStickerTab = findViewById(R.id.iv_textsticker);
        galleryTab = findViewById(R.id.iv_galte);
        overlayTab = findViewById(R.id.iv_ovrlay);
        overlayPhoto = findViewById(R.id.pho_ovrlay);
        ghostPhoto = findViewById(R.id.pho_ghlre);
        saveLoader = findViewById(R.id.img_save_loader);
        mainImage = findViewById(R.id.ivImage);
        contentRoot = findViewById(R.id.rl_content_root);
        contentRoot1 = findViewById(R.id.rl_content_root1);
        photo = findViewById(R.id.photo);
        mainImage = findViewById(R.id.ivImage);
        textStickerRecycler = findViewById(R.id.rv_textsticker);
        textStickerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        textStickerRecycler.setLayoutManager(textStickerLayoutManager);
        // Text stickers and image stickers both go through addSticker. They differ only in the
        // resource array the position indexes.
        textStickerRecycler.setAdapter(new StickerAdapter(this, AppData.textStickerIds, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With disk and memory caching off, each tap decodes the resource again. The
                // bitmap reaches addSticker asynchronously in onResourceReady.
                Glide.with(EditActivity.this)
                        .load(AppData.textStickerIds[position]).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                addSticker(resource);
                            }
                        });
            }
        }));

        overlayRecycler = findViewById(R.id.rv_overlay);
        overlayLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        overlayRecycler.setLayoutManager(overlayLayoutManager);
        overlayRecycler.setAdapter(new OverlayAdapter(this, AppData.overlayIds, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Uses the int overload, which takes 0 to 255, so 75 leaves the overlay partly
                // transparent.
                overlayPhoto.setAlpha(75);
                // Position 0 loads none_bg instead of overlayIds[0].
                if (position == 0) {
                    Glide.with(EditActivity.this)
                            .load(R.drawable.none_bg).asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                    overlayPhoto.setImageBitmap(resource);
                                }
                            });
                } else {
                    Glide.with(EditActivity.this)
                            .load(AppData.overlayIds[position]).asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                    overlayPhoto.setImageBitmap(resource);
                                }
                            });
                }
            }
        }));

        galleryRecycler = (RecyclerView) findViewById(R.id.rv_galte);
        galleryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        galleryRecycler.setLayoutManager(galleryLayoutManager);
        galleryRecycler.setAdapter(new OverlayAdapter(this, AppData.galleryIds, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // As with overlays, position 0 loads none_bg rather than the first entry of
                // galleryIds.
                if (position == 0) {
                    Glide.with(EditActivity.this)
                            .load(R.drawable.none_bg).asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                    ghostPhoto.setImageBitmap(resource);
                                }
                            });
                } else {
                    Glide.with(EditActivity.this)
                            .load(AppData.galleryIds[position]).asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                    ghostPhoto.setImageBitmap(resource);
                                }
                            });
                }
            }
        }));

        stickerRecycler = (RecyclerView) findViewById(R.id.rv_sticker);
        stickerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerRecycler.setLayoutManager(stickerLayoutManager);
        // Same flow as the text sticker list, indexed into AppData.stickerIds.
        stickerRecycler.setAdapter(new StickerAdapter(this, AppData.stickerIds, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Glide.with(EditActivity.this)
                        .load(AppData.stickerIds[position]).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                addSticker(resource);
                            }
                        });
            }
        }));


        stickerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab toggles its own list and hides the other three, so at most one picker
                // list is visible. The tab listeners below write it out per branch and reach the
                // same result.
                if (stickerRecycler.getVisibility() == View.VISIBLE)
                    stickerRecycler.setVisibility(View.INVISIBLE);
                else stickerRecycler.setVisibility(View.VISIBLE);
                galleryRecycler.setVisibility(View.INVISIBLE);
                overlayRecycler.setVisibility(View.INVISIBLE);
                textStickerRecycler.setVisibility(View.INVISIBLE);
            }
        });

        galleryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches also hide the sticker list. Only the gallery list's own state
                // flips.
                if (galleryRecycler.getVisibility() == View.VISIBLE) {
                    stickerRecycler.setVisibility(View.INVISIBLE);
                    galleryRecycler.setVisibility(View.INVISIBLE);
                } else {
                    stickerRecycler.setVisibility(View.INVISIBLE);
                    galleryRecycler.setVisibility(View.VISIBLE);
                }
                overlayRecycler.setVisibility(View.INVISIBLE);
                textStickerRecycler.setVisibility(View.INVISIBLE);
            }
        });

        overlayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (overlayRecycler.getVisibility() == View.VISIBLE) {
                    stickerRecycler.setVisibility(View.INVISIBLE);
                    galleryRecycler.setVisibility(View.INVISIBLE);
                    overlayRecycler.setVisibility(View.INVISIBLE);
                } else {
                    stickerRecycler.setVisibility(View.INVISIBLE);
                    galleryRecycler.setVisibility(View.INVISIBLE);
                    overlayRecycler.setVisibility(View.VISIBLE);
                }
                textStickerRecycler.setVisibility(View.INVISIBLE);
            }
        });

        textStickerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textStickerRecycler.getVisibility() == View.VISIBLE) {
                    stickerRecycler.setVisibility(View.INVISIBLE);
                    galleryRecycler.setVisibility(View.INVISIBLE);
                    overlayRecycler.setVisibility(View.INVISIBLE);
                    textStickerRecycler.setVisibility(View.INVISIBLE);
                } else {
                    textStickerRecycler.setVisibility(View.VISIBLE);
                    galleryRecycler.setVisibility(View.INVISIBLE);
                    overlayRecycler.setVisibility(View.INVISIBLE);
                    stickerRecycler.setVisibility(View.INVISIBLE);
                }
            }
        });


        // The photo is set before the layout listener is added, so the first layout pass measures
        // the photo with its bitmap.
        photo.setImageBitmap(AppData.sourceBitmap);

        // Size both content layers to the photo once it has been laid out
        ViewTreeObserver observer = photo.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a photo laid out at 1080 by 810 makes both content layers 1080 by 810
                // and every new sticker 1080 by 810.
                stickerWidth = photo.getWidth();
                stickerHeight = photo.getHeight();
                contentRoot.getLayoutParams().width = stickerWidth;
                contentRoot.getLayoutParams().height = stickerHeight;
                contentRoot1.getLayoutParams().width=stickerWidth;
                contentRoot1.getLayoutParams().height=stickerHeight;

                // Removed after the first pass, so later layouts do not resize the layers or
                // change the sticker size.
                photo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        contentRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSticker != null) {
                    currentSticker.setInEdit(false);
                    v.getVisibility();
                }
            }
        });

        // Created last. addSticker and the sticker listeners depend on it, and they are reached
        // only from clicks after onCreate returns.
        stickers = new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. Request 2 changes nothing, and request 1
        // passes RESULT_OK to this screen's caller and closes it.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 2) {
            return;
        }
        if (requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // Back always reports RESULT_OK with the refresh extra set to "0" for the caller to read.
        resultIntent.putExtra("refresh", "0");
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // onBackPressed finishes the activity. The apply check below still runs but cannot match
        // the home id.
        if (id == android.R.id.home) onBackPressed();

        if (id == R.id.iv_apply) {
            // With a loaded ad, saving is deferred to onInterstitialDismissed. Otherwise the
            // selection is cleared and saving starts at once, so the edit handles are not in the
            // capture.
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                pendingAction = ACTION_DOWNLOAD;
                interstitialAd.show();
            } else {
                clearSelection();
                new SaveTask().execute();

            }
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Both ad objects are released before the superclass teardown. The null checks cover the
        // case where onCreate stopped before creating them.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
}
