package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cmcm.multiaccount.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of texts: the selected one sits in the middle, its neighbours above and below.
 * A drag turns the wheel one item per item height; the release picks the item in the middle.
 */
public class WheelView extends View {

    public interface OnSelectListener {
        /**
         * The wheel came to rest on the item with this index.
         */
        void onSelect(int id, String text);

        /**
         * The item with this index passed the middle while dragging.
         */
        void onScroll(int id, String text);
    }

    private List<String> data = new ArrayList<String>();
    private int selected;
    /**
     * Finger travel not yet turned into a change of selection. While there are items left to move
     * to, it stays within half an item either way.
     */
    private float dragOffset;
    private float lastY;
    private OnSelectListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = DisplayUtils.dpToPx(context, 36.0F);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DisplayUtils.dpToPx(context, 18.0F));
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
        // A shorter list (fewer days in a month) keeps the selection on its last item.
        selected = Math.max(0, Math.min(selected, data.size() - 1));
        invalidate();
    }

    /**
     * An index outside the list is ignored and the selection is kept.
     */
    public void setDefault(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
            dragOffset = 0;
            invalidate();
        }
    }

    public int getSelected() {
        return selected;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2.0F + dragOffset;
        // Half the sum of ascent and descent, which is negative; subtracting it centres the text
        // on y. Example: ascent -14 and descent 4 give -5, so the baseline is drawn 5 below y.
        float baseline = (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < data.size(); i++) {
            float y = centerY + (i - selected) * itemHeight;
            // Skips items more than one item height outside the view.
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            paint.setColor(i == selected ? Color.parseColor("#00AAB8") : Color.LTGRAY);
            canvas.drawText(data.get(i), getWidth() / 2.0F, y - baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the previous items to the middle.
                while (dragOffset > itemHeight / 2.0F && selected > 0) {
                    dragOffset -= itemHeight;
                    selected--;
                    notifyScroll();
                }
                // At either end of the list the loop stops, so the offset keeps growing and the
                // text keeps following the finger.
                while (dragOffset < -itemHeight / 2.0F && selected < data.size() - 1) {
                    dragOffset += itemHeight;
                    selected++;
                    notifyScroll();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps the selected item back to the middle.
                dragOffset = 0;
                invalidate();
                // Guards an empty list, where selected is 0 and there is no item to report.
                if (listener != null && selected < data.size()) {
                    listener.onSelect(selected, data.get(selected));
                }
                break;
        }
        return true;
    }

    private void notifyScroll() {
        if (listener != null) {
            listener.onScroll(selected, data.get(selected));
        }
    }
}
