// Stand-in for the Android Image Cropper's CropImageView (not served by any registry here): shows
// the image with a crop frame over it that the user moves (drag inside) and resizes (drag a
// corner); getCroppedImage returns the bitmap's pixels inside the frame.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final float MIN_FRAME = 16f;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final float cornerSlop;
    private Bitmap bitmap;
    /** The crop frame, in the bitmap's pixels. */
    private final RectF frame = new RectF();
    private final RectF shown = new RectF();
    private float scale = 1f;
    private float lastX;
    private float lastY;
    /** What a drag changes: 0 nothing, 1 the whole frame, else the corner's edges (LEFT|TOP ...). */
    private int dragging;
    private static final int MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
        cornerSlop = 24 * getResources().getDisplayMetrics().density;
    }

    /** Shows the bitmap with the frame over its middle, a tenth of each side inside its edges. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        frame.set(w / 10, h / 10, w - w / 10, h - h / 10);
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.round(frame.left), top = Math.round(frame.top);
        int width = Math.max(1, Math.min(Math.round(frame.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(frame.height()), bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** Where the bitmap is drawn: scaled to fit the view, centred. */
    private void layoutImage() {
        scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        shown.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        layoutImage();
        canvas.drawBitmap(bitmap, null, shown, null);
        float l = shown.left + frame.left * scale, t = shown.top + frame.top * scale;
        float r = shown.left + frame.right * scale, b = shown.top + frame.bottom * scale;
        canvas.drawRect(shown.left, shown.top, shown.right, t, shadePaint);
        canvas.drawRect(shown.left, b, shown.right, shown.bottom, shadePaint);
        canvas.drawRect(shown.left, t, l, b, shadePaint);
        canvas.drawRect(r, t, shown.right, b, shadePaint);
        canvas.drawRect(l, t, r, b, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        layoutImage();
        float x = (event.getX() - shown.left) / scale, y = (event.getY() - shown.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float slop = cornerSlop / scale;
                int edges = 0;
                if (Math.abs(x - frame.left) < slop) edges |= LEFT;
                else if (Math.abs(x - frame.right) < slop) edges |= RIGHT;
                if (Math.abs(y - frame.top) < slop) edges |= TOP;
                else if (Math.abs(y - frame.bottom) < slop) edges |= BOTTOM;
                if ((edges & (LEFT | RIGHT)) != 0 && (edges & (TOP | BOTTOM)) != 0) {
                    dragging = edges;
                } else if (frame.contains(x, y)) {
                    dragging = MOVE;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    float dx = Math.max(-frame.left, Math.min(x - lastX, bitmap.getWidth() - frame.right));
                    float dy = Math.max(-frame.top, Math.min(y - lastY, bitmap.getHeight() - frame.bottom));
                    frame.offset(dx, dy);
                } else if (dragging != 0) {
                    resize(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void resize(float x, float y) {
        if ((dragging & LEFT) != 0) frame.left = Math.max(0, Math.min(x, frame.right - MIN_FRAME));
        if ((dragging & RIGHT) != 0) frame.right = Math.min(bitmap.getWidth(), Math.max(x, frame.left + MIN_FRAME));
        if ((dragging & TOP) != 0) frame.top = Math.max(0, Math.min(y, frame.bottom - MIN_FRAME));
        if ((dragging & BOTTOM) != 0) frame.bottom = Math.min(bitmap.getHeight(), Math.max(y, frame.top + MIN_FRAME));
    }
}
