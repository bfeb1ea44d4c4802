package lunach;

import android.graphics.Bitmap;

import com.dordevex.pip.pipcamera.R;

/**
 * The app's shared state: the photo being edited, the last saved picture, and the drawables of the
 * four picker lists. Entry 0 of the overlay and gallery lists is the "none" entry.
 */
public class AppData {
    public static Bitmap sourceBitmap;
    public static String savedImagePath;

    public static int[] stickerIds = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3};
    public static int[] textStickerIds = {R.drawable.text_1, R.drawable.text_2};
    public static int[] overlayIds = {R.drawable.none_bg, R.drawable.overlay_1, R.drawable.overlay_2};
    public static int[] galleryIds = {R.drawable.none_bg, R.drawable.gallery_1, R.drawable.gallery_2};
}
