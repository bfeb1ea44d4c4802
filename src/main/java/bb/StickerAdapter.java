package bb;

import android.content.Context;

/** The sticker and text-sticker pickers: the same thumbnails and taps as the overlay picker. */
public class StickerAdapter extends OverlayAdapter {

    public StickerAdapter(Context context, int[] ids, ItemClickListener listener) {
        super(context, ids, listener);
    }
}
