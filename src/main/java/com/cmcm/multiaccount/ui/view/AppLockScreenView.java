package com.cmcm.multiaccount.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.HashUtils;

import java.util.ArrayList;

import mobi.multiaccount.app.R;

/**
 * The pattern lock: a line of prompt text over nine dots in a 3x3 grid, numbered 0 to 8 by rows.
 * In check mode a pattern drawn through the dots is compared with the stored one
 * (AppPreferences.getLockPattern, the MD5 of the dot numbers in drawing order); in reset mode a new
 * pattern of at least four dots is drawn twice and stored. Either way the OnUnlockListener hears
 * of the success.
 */
public class AppLockScreenView extends View {
    private static final int MIN_DOTS = 4;

    public interface OnUnlockListener {
        void onUnlock();
    }

    interface OnUnlockFailedListener {
        void onUnlockFailed();
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Integer> path = new ArrayList<Integer>();
    private OnUnlockListener unlockListener;
    private OnUnlockFailedListener failedListener;
    private boolean resetStatus;
    private boolean whiteBackground;
    // reset mode: the first drawing, waiting for the second one to confirm it
    private String newPattern;
    private int promptId;
    private float touchX;
    private float touchY;

    public AppLockScreenView(Context context) {
        this(context, null);
    }

    public AppLockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        prepare();
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        unlockListener = listener;
    }

    void setOnUnlockFailedListener(OnUnlockFailedListener listener) {
        failedListener = listener;
    }

    public void initialize() {
        prepare();
    }

    /**
     * Starts a fresh drawing: before the view is shown, or when its mode changes.
     */
    public void prepare() {
        path.clear();
        newPattern = null;
        promptId = resetStatus ? R.string.applock_new_pattern : R.string.applock_draw_pattern;
        invalidate();
    }

    public void release() {
        path.clear();
        newPattern = null;
    }

    public void pause() {
        path.clear();
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    public void setResetStatus(boolean reset) {
        resetStatus = reset;
        prepare();
    }

    public void setIsWhiteBackground(boolean white) {
        whiteBackground = white;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight() - gridTop()) / 3f;
    }

    private float gridTop() {
        return textPaint.getTextSize() * 3;
    }

    private float dotX(int dot) {
        return (getWidth() - cellSize() * 3) / 2 + cellSize() * (dot % 3 + 0.5f);
    }

    private float dotY(int dot) {
        return gridTop() + cellSize() * (dot / 3 + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.clear();
                // fall through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                for (int dot = 0; dot < 9; dot++) {
                    if (!path.contains(dot) && Math.hypot(touchX - dotX(dot), touchY - dotY(dot)) < cellSize() / 3) {
                        path.add(dot);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!path.isEmpty()) {
                    onPatternDrawn();
                }
                path.clear();
                break;
        }
        invalidate();
        return true;
    }

    private void onPatternDrawn() {
        StringBuilder sb = new StringBuilder();
        for (int dot : path) {
            sb.append(dot);
        }
        String pattern = HashUtils.md5(sb.toString());
        if (!resetStatus) {
            if (pattern.equals(AppPreferences.getLockPattern())) {
                promptId = R.string.applock_draw_pattern;
                if (unlockListener != null) {
                    unlockListener.onUnlock();
                }
            } else {
                promptId = R.string.applock_wrong_pattern;
                if (failedListener != null) {
                    failedListener.onUnlockFailed();
                }
            }
        } else if (newPattern == null) {
            if (path.size() >= MIN_DOTS) {
                newPattern = pattern;
                promptId = R.string.applock_confirm_pattern;
            }
        } else if (newPattern.equals(pattern)) {
            AppPreferences.setLockPattern(pattern);
            newPattern = null;
            if (unlockListener != null) {
                unlockListener.onUnlock();
            }
        } else {
            newPattern = null;
            promptId = R.string.applock_pattern_mismatch;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = whiteBackground ? getResources().getColor(R.color.title_bar) : Color.WHITE;
        if (whiteBackground) {
            canvas.drawColor(Color.WHITE);
        }
        textPaint.setColor(whiteBackground ? getResources().getColor(R.color.about_text_black_color) : Color.WHITE);
        canvas.drawText(getResources().getString(promptId), getWidth() / 2f, textPaint.getTextSize() * 2, textPaint);
        linePaint.setColor(color);
        dotPaint.setColor(color);
        boolean showPath = resetStatus || !AppPreferences.isInvisiblePatternPath();
        for (int i = 0; showPath && i < path.size(); i++) {
            float x = dotX(path.get(i));
            float y = dotY(path.get(i));
            if (i + 1 < path.size()) {
                canvas.drawLine(x, y, dotX(path.get(i + 1)), dotY(path.get(i + 1)), linePaint);
            } else {
                canvas.drawLine(x, y, touchX, touchY, linePaint);
            }
        }
        for (int dot = 0; dot < 9; dot++) {
            boolean chosen = showPath && path.contains(dot);
            canvas.drawCircle(dotX(dot), dotY(dot), cellSize() / (chosen ? 6 : 10), dotPaint);
        }
    }
}
