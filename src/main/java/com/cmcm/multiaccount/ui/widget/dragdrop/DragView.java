package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

/**
 * The picture of the dragged view that follows the finger over the DragLayer. A drop target tints
 * it while the drag is over the target, and enlarges it a little.
 */
public class DragView extends View {

    private final Bitmap bitmap;
    private final Paint paint = new Paint();

    public DragView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    /**
     * Tints the picture with the colour; 0 (transparent) removes the tint.
     */
    public void setShaderColor(int color) {
        // SRC_ATOP paints the colour only where the picture is opaque, so its outline stays.
        paint.setColorFilter(color == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    /**
     * Scales 10% around the view's pivot, which is its centre unless set otherwise.
     */
    public void setEnterDrop(boolean enter) {
        setScaleX(enter ? 1.1F : 1.0F);
        setScaleY(enter ? 1.1F : 1.0F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
}
