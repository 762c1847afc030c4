/*
 * Draws a filled rounded panel with a triangular arrow on its top edge and an optional blurred
 * shadow, and stacks its children in one column inside it. The constructor reads size, offset,
 * colour and shadow attributes into fields. onMeasure and onLayout reserve the arrow height at the
 * top and shadowSize at the right and bottom. dispatchDraw paints the panel, arrow and shadow,
 * then lets the base class draw the children on top. Children must carry MarginLayoutParams, which
 * the generateLayoutParams overrides supply.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.multiaccount.R;

public class ArrowRectangleView extends ViewGroup {

    /**
     * Arrow base width and height in pixels; these defaults hold until the matching XML attribute
     * overrides them.
     */
    private int arrowWidth = 40;
    private int arrowHeight = 20;
    /**
     * Corner radius in pixels, also used as vertical slack: onMeasure adds all of it, while
     * onLayout offsets the first child by only half of it.
     */
    private int cornerRadius = 18;
    private int backgroundColor = Color.WHITE;
    /**
     * Distance in pixels from the right end of the measured width back to the left end of the
     * arrow base; with the default 0 the arrow starts at the right edge.
     */
    private int arrowOffset = 0;
    private int shadowColor = Color.BLACK;
    /**
     * Blur radius and inset in pixels; 0 skips the shadow pass and reserves no extra space.
     */
    private int shadowSize = 0;

    public ArrowRectangleView(Context context) {
        this(context, null);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getIndex visits only attributes actually present, so unset ones keep the field defaults;
        // dimensions arrive as whole pixels.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ArrowRectangleView, defStyleAttr, 0);
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.ArrowRectangleView_arrow_width:
                    arrowWidth = typedArray.getDimensionPixelSize(attr, arrowWidth);
                    break;
                case R.styleable.ArrowRectangleView_arrow_height:
                    arrowHeight = typedArray.getDimensionPixelSize(attr, arrowHeight);
                    break;
                case R.styleable.ArrowRectangleView_arrow_offset:
                    arrowOffset = typedArray.getDimensionPixelSize(attr, arrowOffset);
                    break;
                case R.styleable.ArrowRectangleView_corner_radius:
                    cornerRadius = typedArray.getDimensionPixelSize(attr, cornerRadius);
                    break;
                case R.styleable.ArrowRectangleView_background_color:
                    backgroundColor = typedArray.getColor(attr, backgroundColor);
                    break;
                case R.styleable.ArrowRectangleView_shadow_color:
                    shadowColor = typedArray.getColor(attr, shadowColor);
                    break;
                case R.styleable.ArrowRectangleView_shadow_size:
                    shadowSize = typedArray.getDimensionPixelSize(attr, shadowSize);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        // Starting from the arrow plus a full corner radius makes the panel 38 pixels taller than
        // its stacked children with the defaults; onLayout puts half the radius above them,
        // leaving the other half below the last child.
        int height = arrowHeight + cornerRadius;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // The cast relies on checkLayoutParams and the generateLayoutParams overrides, which
            // make every child's params a MarginLayoutParams.
            MarginLayoutParams margin = (MarginLayoutParams) child.getLayoutParams();
            if (child.getVisibility() != View.GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                width = Math.max(width, child.getMeasuredWidth() + margin.leftMargin + margin.rightMargin);
                height = height + child.getMeasuredHeight() + margin.topMargin + margin.bottomMargin;
            }
        }
        // The measure specs are not consulted here; e.g. one 100x50 child with no margins or
        // padding and shadowSize 4 gives 104 by 92 (50 + 38 + 4).
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight() + shadowSize,
                height + getPaddingTop() + getPaddingBottom() + shadowSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Children start below the arrow plus half a corner radius; with the defaults that is
        // 20 + 9.
        int top = arrowHeight + cornerRadius / 2;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Each child is stacked below the previous visible one, including vertical margins;
            // GONE children are skipped.
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams margin = (MarginLayoutParams) child.getLayoutParams();
            int childTop = top + margin.topMargin;
            int childLeft = 0;
            int childBottom = childTop + child.getMeasuredHeight();
            // Children span from x 0 to the view width minus half the corner radius and the
            // shadow, whatever their measured width; e.g. width 200, defaults and shadowSize 4 put
            // the right edge at 187.
            int childRight = r - l - cornerRadius / 2 - shadowSize;
            child.layout(childLeft, childTop, childRight, childBottom);
            top = childBottom + margin.bottomMargin;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // BlurMaskFilter is not drawn under hardware acceleration, so the view moves to a software
        // layer before painting.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // DST_OVER paints each shape behind what is already on the canvas, so the arrow lands
        // under the body and the shadow under both.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        //draw main rect
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(0, arrowHeight, getMeasuredWidth() - shadowSize, getMeasuredHeight() - shadowSize), cornerRadius, cornerRadius, paint);

        //draw arrow
        Path pathArrow = new Path();
        // The triangle's base runs from x to x + arrowWidth on the body's top edge, with its apex
        // centred above at y 0; e.g. measured width 300, arrowOffset 60 and the defaults give a
        // base from 240 to 280 and an apex at 260.
        final int x = getMeasuredWidth() - arrowOffset;
        pathArrow.moveTo(x, arrowHeight);
        pathArrow.lineTo(x + arrowWidth, arrowHeight);
        pathArrow.lineTo(x + arrowWidth / 2, 0);
        pathArrow.close();
        canvas.drawPath(pathArrow, paint);

        if (shadowSize > 0) {
            // OUTER blur keeps only the halo outside the shape; this rectangle shares the body's
            // right and bottom edges, so the halo shows in the strip reserved there, while its
            // left and top halo stays under the body.
            paint.setMaskFilter(new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.OUTER));
            paint.setColor(shadowColor);
            canvas.drawRoundRect(new RectF(shadowSize, arrowHeight + shadowSize, getMeasuredWidth() - shadowSize, getMeasuredHeight() - shadowSize), cornerRadius, cornerRadius, paint);
        }
        // Children are drawn last with normal blending, so they sit on top of the painted
        // background.
        super.dispatchDraw(canvas);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
