/*
 * Keeps the sticker's place as one rectangle, bounds, in the view's own coordinates. onSizeChanged
 * sets it on first layout, touches move or rescale it, and onDraw stretches the whole bitmap into
 * it. Touch handling is a small state machine: ACTION_DOWN picks a mode from where it lands, each
 * ACTION_MOVE applies the change since the previous event, and any other action ends the gesture.
 * setBitmap must come before first layout and setOperationListener before the first touch.
 */
package bc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker on the sticker layer: its bitmap, first centred and scaled to half the view's smaller
 * side. In edit mode it also shows a frame with a delete handle at the top-left corner and a resize
 * handle at the bottom-right one. Touches move it, resize it about its centre or delete it; a touch
 * that meets neither the bitmap nor a handle is left to the views beneath.
 */
public class StickerView extends View {
    private static final int NONE = 0, DRAG = 1, SCALE = 2;

    private Bitmap bitmap;
    private final RectF bounds = new RectF();
    private boolean inEdit;
    private OperationListener operationListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Handle circle radius, 12 dp converted to pixels; it is also the hit radius and the letter
     * size.
     */
    private final float handleRadius;
    private int mode = NONE;
    /**
     * Coordinates of the previous event; drag and scale both work from the change since then.
     */
    private float lastX, lastY;

    public interface OperationListener {
        void onDelete();

        void onSelect(StickerView sticker);

        void onBringToFront(StickerView sticker);
    }

    public StickerView(Context context) {
        super(context);
        handleRadius = 12 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(handleRadius);
        paint.setStrokeWidth(2);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first layout places the sticker, so a later size change leaves a moved or
        // scaled sticker where it is.
        if (oldw == 0 && oldh == 0) {
            // Fits the bitmap's larger side to half the view's smaller side and keeps the aspect
            // ratio. For example, a 100x50 bitmap in a 400x600 view gets scale 2, so its bounds
            // are 100..300 across and 250..350 down.
            float scale = Math.min(w, h) / 2f / Math.max(bitmap.getWidth(), bitmap.getHeight());
            placeAround(w / 2f, h / 2f, bitmap.getWidth() * scale / 2, bitmap.getHeight() * scale / 2);
        }
    }

    private void placeAround(float centerX, float centerY, float halfWidth, float halfHeight) {
        bounds.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, bounds, null);
        if (inEdit) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(bounds, paint);
            paint.setStyle(Paint.Style.FILL);
            drawHandle(canvas, bounds.left, bounds.top, Color.RED, "X");
            drawHandle(canvas, bounds.right, bounds.bottom, Color.BLUE, "R");
        }
    }

    private void drawHandle(Canvas canvas, float x, float y, int color, String word) {
        paint.setColor(color);
        canvas.drawCircle(x, y, handleRadius, paint);
        paint.setColor(Color.WHITE);
        // Lowering the baseline by a third of the radius puts the horizontally centred letter near
        // the circle's middle.
        canvas.drawText(word, x, y + handleRadius / 3, paint);
    }

    private boolean onHandle(float x, float y, float handleX, float handleY) {
        // Handles work only in edit mode, and a hit is any point inside the circle, half of which
        // lies outside bounds.
        return inEdit && Math.hypot(x - handleX, y - handleY) <= handleRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The delete handle is tested first, so a tap on that corner deletes rather than
                // drags; it returns before mode or lastX change.
                if (onHandle(x, y, bounds.left, bounds.top)) {
                    operationListener.onDelete();
                    return true;
                } else if (onHandle(x, y, bounds.right, bounds.bottom)) {
                    mode = SCALE;
                } else if (bounds.contains(x, y)) {
                    mode = DRAG;
                    operationListener.onSelect(this);
                    operationListener.onBringToFront(this);
                } else {
                    // Declining ACTION_DOWN lets the parent offer the touch to views beneath, and
                    // this view then gets no more events of that gesture.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    bounds.offset(x - lastX, y - lastY);
                } else if (mode == SCALE) {
                    float centerX = bounds.centerX(), centerY = bounds.centerY();
                    // Ratio of the touch's distance from the centre now to its distance at the
                    // last event. With centre (200,300), last (300,350) and now (320,360), the
                    // ratio is about 134.2/111.8 = 1.2, so half-extents 100x50 become 120x60.
                    float factor = (float) (Math.hypot(x - centerX, y - centerY) / Math.hypot(lastX - centerX, lastY - centerY));
                    placeAround(centerX, centerY, bounds.width() / 2 * factor, bounds.height() / 2 * factor);
                }
                invalidate();
                break;
            default:
                // ACTION_UP, ACTION_CANCEL and every other action end the gesture.
                mode = NONE;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
