/*
 * Drives EditActivity under Robolectric with native graphics, so views really draw and their
 * pixels can be read back. Each test starts from a fresh activity whose photo is a solid 40x30
 * bitmap. tap, touch and drag act on the tabs, lists and sticker layer, and idleUntil runs the
 * main looper until a condition holds. pixel and shown sample single pixels whose colours tell
 * which image or handle is drawn. The last tests chain Done, the saved file and the share screen,
 * passing the saved path through AppData.
 */
package com.dordevex.pip.pipcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bc.StickerView;

import com.dordevex.pip.pipcamera.R;
import com.facebook.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import lunach.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    /**
     * Each colour is compared with a sampled pixel, so it must equal the solid colour of the photo
     * or of the drawable it names.
     */
    private static final int PHOTO = 0xFF336699, OVERLAY_1 = Color.YELLOW, GALLERY_1 = Color.MAGENTA, NONE_BG = 0xFFEFEFEF;
    /**
     * The handle colours are the ones StickerView.drawHandle fills its delete and resize circles
     * with.
     */
    private static final int STICKER_1 = 0xFF795548, DELETE_HANDLE = Color.RED, RESIZE_HANDLE = Color.BLUE;

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and photo.
     */
    private final EditActivity activity = start();
    private final ShadowActivity shadow = shadowOf(activity);
    private final ViewGroup layer = activity.findViewById(R.id.rl_content_root);

    /**
     * The photo is set before the build because the editor shows this exact bitmap, as the first
     * test checks. setup() carries the activity through create, start and resume.
     */
    private static EditActivity start() {
        AppData.sourceBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        AppData.sourceBitmap.eraseColor(PHOTO);
        return Robolectric.buildActivity(EditActivity.class).setup().get();
    }

    /**
     * Polls for up to 10 seconds, running queued main-looper tasks and sleeping 10 ms between
     * checks so that results posted from other threads can arrive. Passing the deadline fails the
     * test with "timed out".
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Opens the tab first so its list is showing. findViewHolderForAdapterPosition returns null
     * for a position with no laid-out row, so the position must be on screen.
     */
    private void tap(int tab, int list, int position) {
        activity.findViewById(tab).performClick();
        RecyclerView recycler = activity.findViewById(list);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Draws the view into a bitmap of its own size and reads one pixel at the truncated
     * coordinates; 0 means nothing drew there. The sticker tests pass layer coordinates, which
     * presumes each sticker spans the whole layer.
     */
    private static int pixel(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }

    /**
     * Pixel (1,1) stands for the whole image, which works when each drawable is one colour.
     * Returning 0 while no bitmap drawable is set keeps idleUntil waiting.
     */
    private static int shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) : 0;
    }

    /**
     * Sends a single-pointer event to the layer, which offers it to its children from the topmost
     * down until one accepts. The looper then runs whatever the touch queued.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single MOVE carries the whole offset, which StickerView applies in one step before UP ends
     * the gesture.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void editorShowsPhotoBannerUpAndDone() {
        assertSame(AppData.sourceBitmap, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable()).getBitmap());
        assertTrue(((ViewGroup) activity.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is masked rather than
        // compared.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        TextView done = activity.getWindow().getDecorView().findViewById(R.id.iv_apply);
        assertEquals("Done", done.getText().toString());

        // Up leaves as Back does.
        shadow.clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("0", shadow.getResultIntent().getStringExtra("refresh"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyAnOkResultForRequestOneClosesTheEditor() {
        // Neither a different request code nor a cancelled result for request 1 may close the
        // editor.
        shadow.callOnActivityResult(2, Activity.RESULT_OK, null);
        shadow.callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // Only request 1 with RESULT_OK passes the result on and finishes.
        shadow.callOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachTabShowsItsListAndHidesTheOthers() {
        int[] tabs = {R.id.iv_sticker, R.id.iv_textsticker, R.id.iv_galte, R.id.iv_ovrlay};
        int[] lists = {R.id.rv_sticker, R.id.rv_textsticker, R.id.rv_galte, R.id.rv_overlay};
        for (int tab = 0; tab < tabs.length; tab++) {
            activity.findViewById(tabs[tab]).performClick();
            for (int list = 0; list < lists.length; list++) {
                // For each tab, its own list is the only one of the four that is visible.
                assertEquals(list == tab, activity.findViewById(lists[list]).getVisibility() == View.VISIBLE);
            }
        }
        // The loop leaves the overlay list showing, so tapping its tab again hides it as INVISIBLE
        // rather than GONE.
        activity.findViewById(R.id.iv_ovrlay).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rv_overlay).getVisibility());
    }

    @Test
    public void overlayItemsFillOverlayLayer() throws Exception {
        final ImageView overlay = activity.findViewById(R.id.pho_ovrlay);
        // Position 1 is overlay_1, because AppData puts the "none" entry at position 0.
        tap(R.id.iv_ovrlay, R.id.rv_overlay, 1);
        // The image may arrive only after later looper turns, so the test waits for it instead of
        // asserting at once.
        idleUntil(() -> shown(overlay) == OVERLAY_1);
        // The overlay is drawn at alpha 75 out of 255, so the photo shows through it.
        assertEquals(75, overlay.getImageAlpha());
        tap(R.id.iv_ovrlay, R.id.rv_overlay, 0);
        // Picking "none" shows the none_bg drawable rather than clearing the view.
        idleUntil(() -> shown(overlay) == NONE_BG);
    }

    @Test
    public void galleryItemsFillBackgroundLayer() throws Exception {
        final ImageView background = activity.findViewById(R.id.pho_ghlre);
        // The gallery list fills the background layer the same way, and position 0 is again the
        // "none" entry.
        tap(R.id.iv_galte, R.id.rv_galte, 1);
        idleUntil(() -> shown(background) == GALLERY_1);
        tap(R.id.iv_galte, R.id.rv_galte, 0);
        idleUntil(() -> shown(background) == NONE_BG);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void stickersAreAddedSelectedMovedResizedAndDeleted() throws Exception {
        // Each pick adds one StickerView to the layer; the text sticker comes second, so it is the
        // later and topmost child.
        tap(R.id.iv_sticker, R.id.rv_sticker, 0);
        idleUntil(() -> layer.getChildCount() == 1);
        tap(R.id.iv_textsticker, R.id.rv_textsticker, 0);
        idleUntil(() -> layer.getChildCount() == 2);
        StickerView first = (StickerView) layer.getChildAt(0), text = (StickerView) layer.getChildAt(1);
        // The first sticker is a square of half the layer's smaller side in its middle, its delete
        // handle at the top-left corner and its resize handle at the bottom-right one; the text
        // sticker is a thinner bar over its middle.
        float cx = layer.getWidth() / 2f, cy = layer.getHeight() / 2f, half = Math.min(cx, cy) / 2;
        // A point 8 dp left of a corner lies inside the 12 dp handle circle but outside the
        // bitmap, so the pixel there shows either a handle or nothing. With a 480x640 layer,
        // cx=240, cy=320 and half=120, so the first sticker spans (120,200) to (360,440).
        float handleOffset = 8 * activity.getResources().getDisplayMetrics().density;
        assertEquals(STICKER_1, pixel(first, cx, cy - half + 4));
        // Only the newest sticker is in edit mode: the text sticker, whose top edge is half/4
        // above the centre line, shows its handle, while the first sticker shows nothing.
        assertEquals(DELETE_HANDLE, pixel(text, cx - half - handleOffset, cy - half / 4));
        assertEquals(0, pixel(first, cx - half - handleOffset, cy - half));

        // This point lies above the text bar, so the text sticker declines it and the first
        // sticker takes it as a drag, which selects it and brings it to front.
        touch(MotionEvent.ACTION_DOWN, cx, cy - half + 4);
        // Selecting the first sticker moves the frame to it and removes the frame from the text
        // sticker.
        assertEquals(DELETE_HANDLE, pixel(first, cx - half - handleOffset, cy - half));
        assertEquals(0, pixel(text, cx - half - handleOffset, cy - half / 4));
        // The editor's private stickers list is read by reflection; bringing the first sticker to
        // front moved it to index 1, the end of the list.
        Field field = EditActivity.class.getDeclaredField("stickers");
        field.setAccessible(true);
        List<View> stickers = (List<View>) field.get(activity);
        assertSame(first, stickers.get(1));

        // Moved by (20, 10), then its corner dragged out by (20, 20): its half side grows by 20.
        drag(cx, cy - half + 4, cx + 20, cy - half + 14);
        assertEquals(DELETE_HANDLE, pixel(first, cx - half + 20 - handleOffset, cy - half + 10));
        drag(cx + half + 20, cy + half + 10, cx + half + 40, cy + half + 30);
        assertEquals(RESIZE_HANDLE, pixel(first, cx + half + 40 + handleOffset, cy + half + 30));

        // A tap at (1,1) misses both stickers, and afterwards the first sticker's frame is
        // expected to be gone.
        drag(1, 1, 1, 1);
        // After the move and resize, the first sticker's top-left corner is at (cx-half,
        // cy-half-10), so this pixel is 8 dp left of that corner.
        assertEquals(0, pixel(first, cx - half - handleOffset, cy - half - 10));
        // Touching inside the first sticker selects it again and brings back its handles. The next
        // touch lands on the centre of its delete handle.
        touch(MotionEvent.ACTION_DOWN, cx, cy - half + 14);
        touch(MotionEvent.ACTION_DOWN, cx - half, cy - half - 10);
        // Deletion removes the view from the layer and drops it from the stickers list.
        assertEquals(1, layer.getChildCount());
        assertFalse(stickers.contains(first));
    }

    /** Adds a sticker, taps Done and returns the intent that opens the share screen. */
    private Intent saveWithSticker() throws Exception {
        tap(R.id.iv_sticker, R.id.rv_sticker, 0);
        idleUntil(() -> layer.getChildCount() == 1);
        // Done is looked up from the whole window's decor view rather than from the content view.
        activity.getWindow().getDecorView().findViewById(R.id.iv_apply).performClick();
        // Saving ends with the editor finishing, which may take several looper turns.
        idleUntil(activity::isFinishing);
        // The next started activity is the share screen's intent.
        return shadow.getNextStartedActivity();
    }

    @Test
    public void doneSavesTheLayerAndOpensShareScreen() throws Exception {
        Intent share = saveWithSticker();
        assertEquals(SoicalShareActivity.class.getName(), share.getComponent().getClassName());
        File file = new File(AppData.savedImagePath);
        // The picture goes to a "PIP Camera" folder in external storage, named pic_ plus digits
        // with a .png suffix.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "PIP Camera"), file.getParentFile());
        assertTrue(file.getName().matches("pic_\\d+\\.png"));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        View content = activity.findViewById(R.id.rl_content_root1);
        // The saved picture has the size of rl_content_root1.
        assertEquals(content.getWidth(), saved.getWidth());
        assertEquals(content.getHeight(), saved.getHeight());
        // The photo, the sticker in the middle, and no handle: the sticker left edit mode first.
        float cx = saved.getWidth() / 2f, cy = saved.getHeight() / 2f, half = Math.min(cx, cy) / 2;
        // An eighth of the width is left of the sticker, whose left edge is at w/2 - min(w,h)/4,
        // which is at least w/4.
        assertEquals(PHOTO, saved.getPixel(saved.getWidth() / 8, (int) cy));
        assertEquals(STICKER_1, saved.getPixel((int) cx, (int) cy));
        assertEquals(PHOTO, saved.getPixel((int) (cx - half - 8), (int) (cy - half)));

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast asks the media scanner to index the saved file, given by its file
        // Uri.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void shareScreenShowsTheSavedPictureAndSendsIt() throws Exception {
        // The share screen is built from the intent that Done started, and it reads the saved path
        // from AppData.
        SoicalShareActivity share = Robolectric.buildActivity(SoicalShareActivity.class, saveWithSticker()).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_saved)).getDrawable()).getBitmap();
        // A photo-coloured pixel outside the sticker shows that the decoded saved file is
        // displayed.
        assertEquals(PHOTO, shown.getPixel(shown.getWidth() / 8, shown.getHeight() / 2));

        share.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(new File(AppData.savedImagePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
