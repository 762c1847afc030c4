/*
 * Paints a blurred, vignetted backdrop behind a host view and animates it. setBackgroundImage
 * builds a radial vignette from a colour taken from the image, then a blurred bitmap, and posts to
 * the view's thread to swap in the new drawable and start a fade-in driven by the handler. The
 * vignette centre, the drawing bounds and the blur variant all read the screen sides and mode that
 * updateScreenSize and setDialogMode store, so those should run first. draw layers the vignette,
 * the blurred drawable at the current alpha and an optional dialog overlay; release cancels
 * pending handler messages and recycles the bitmap.
 */
package com.cmcm.multiaccount.ui.widget.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.utils.BitmapBlur;
import com.cmcm.multiaccount.utils.PaletteUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import mobi.multiaccount.app.R;

public class BlurBackground {

    /**
     * Fraction of each screen side that the bounds may slide either way from their origin; a 1080
     * px short side allows ±270 px horizontally.
     */
    private static float edgeRatio = 0.25f;
    /**
     * Per-tick fractions of targetWidth and targetHeight applied by message 1; they sum to 1.0, so
     * all six ticks move the bounds by about the full target distance, less int truncation and any
     * clamping in slideBy.
     */
    private static final float[] slideSteps = new float[] {0.1f, 0.15f, 0.15f, 0.3f, 0.2f, 0.1f};

    /**
     * Set in computeLayout as origin ± edgeRatio of each side and enforced by slideBy.
     */
    private int minLeft, maxLeft, minTop, maxTop; // limits for sliding the bounds

    private Context context = null;
    private View targetView = null;
    private BitmapDrawable blurredDrawable = null;
    private Paint vignettePaint = null;
    private Rect bounds;
    private int originX, originY;
    private int targetWidth, targetHeight;

    /**
     * Pixel size from a dimension resource; passed to the blur and, outside dialog mode, divides
     * the long side to get the layout offset.
     */
    private final int blurBound;
    private final boolean shaking;
    private View animatedView = null;
    /**
     * Multiples of shakeDistance added to the animated view's left, one per message 3 tick,
     * indexed by shakeIndex; after the last one the left is reset to 0.
     */
    private static float[] shakeOffsets = new float[] {0.25f, 0.75f, 1.0f, 0.0f, -1.5f, -2.0f, -1.0f, 1.0f};
    private static int shakeCount = shakeOffsets.length;
    private static int shakeDistance = 8;

    private int shortSide = 0;
    private int longSide = 0;
    private int blurSize = 0;

    /**
     * Index into slideSteps for the next slide tick; sliding stops once it equals the array
     * length.
     */
    private int slideStep = 0;
    /**
     * Alpha of the blurred drawable, 0 to 255, reset to 0 on each new bitmap and raised by message
     * 2.
     */
    private int alpha = 0;

    /**
     * Derived in buildVignette and passed to the blur in buildBlur, so the vignette has to be
     * built first.
     */
    private int shadowColor = 0;

    /**
     * Non-null only in dialog mode; drawn over everything else.
     */
    private Paint edgePaint = null;

    private boolean dialogMode = false;

    public BlurBackground(Context context, View target) {
        this.context = context;
        this.targetView = target;
        this.blurBound = (int) this.context.getResources().getDimension(R.dimen.blur_bound_size);
        this.shaking = true;
    }

    /**
     * Stores the sides by length rather than by axis, so 1920x1080 and 1080x1920 both give
     * longSide 1920 and shortSide 1080, and the layout does not depend on orientation.
     */
    public void updateScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        if (dm.widthPixels < dm.heightPixels) {
            longSide = dm.heightPixels;
            shortSide = dm.widthPixels;
        } else {
            shortSide = dm.heightPixels;
            longSide = dm.widthPixels;
        }
        computeLayout();
    }

    /**
     * Recomputes the layout for the new mode. The gradient runs from y 0 to y 1 with CLAMP, so
     * every row below the first takes the end colour and the paint acts as a near-uniform overlay;
     * blueTheme only picks the stronger pair.
     */
    public void setDialogMode(boolean dialog, boolean blueTheme) {
        this.dialogMode = dialog;
        computeLayout();
        if (dialog) {
            LinearGradient grad;
            if (!blueTheme) {
                grad = new LinearGradient(0.0f, 0.0f, 0.0f, 1.0f, 0x99000000, 0x33000000, Shader.TileMode.CLAMP);
            } else {
                grad = new LinearGradient(0.0f, 0.0f, 0.0f, 1.0f, 0xBB000000, 0x55000000, Shader.TileMode.CLAMP);
            }
            edgePaint = new Paint();
            edgePaint.setDither(true);
            edgePaint.setShader(grad);
        } else {
            edgePaint = null;
        }
    }

    /**
     * Always yields a square of side blurSize. In dialog mode it is centred on the screen:
     * longSide 1920 and shortSide 1080 give blurSize 2649, originX -784, originY -364.
     */
    private void computeLayout() {
        int tempBlurBound = 0;
        int bottom = 0;
        int right = 0;

        if (dialogMode) {
            blurSize = (int) (longSide * 1.2f * 1.15f);
            originX = (shortSide - blurSize) / 2;
            originY = (longSide - blurSize) / 2;

            right = originX + blurSize;
            bottom = originY + blurSize;
        } else {
            // Outside dialog mode the square is anchored so its bottom sits tempBlurBound below
            // 5/7 of the long side; if blurBound were 30, longSide 1920 would give tempBlurBound
            // 480 and bottom 1851, and originY is chosen so bottom minus top equals blurSize.
            tempBlurBound = longSide * 15 / (blurBound + 30);
            blurSize = (int) (longSide * 1.2f);
            originX = -tempBlurBound;
            originY = -(blurSize - longSide * 5 / 7 - tempBlurBound);

            right = originX + blurSize;
            bottom = tempBlurBound + longSide * 5 / 7;
        }

        minLeft = (int) (originX - shortSide * edgeRatio);
        maxLeft = (int) (originX + shortSide * edgeRatio);
        minTop = (int) (originY - longSide * edgeRatio);
        maxTop = (int) (originY + longSide * edgeRatio);

        // A fresh Rect, so any offset slideBy applied earlier is dropped on each layout change.
        bounds = new Rect(originX, originY, right, bottom);

    }

    public void setBackgroundImage(final String path, final Drawable bitmap) {
        // Order matters: buildVignette sets shadowColor, which buildBlur then reads.
        buildVignette(path, bitmap);
        buildBlur(bitmap);
    }

    public void draw(Canvas canvas) {
        if (vignettePaint != null) {
            canvas.drawPaint(vignettePaint);
        }
        if (blurredDrawable != null) {
            // Bounds and alpha are re-applied on every frame so slide and fade changes show up on
            // the next invalidate.
            blurredDrawable.setBounds(bounds);
            blurredDrawable.setAlpha(alpha);
            blurredDrawable.draw(canvas);
        }

        if (edgePaint != null) {
            canvas.drawPaint(edgePaint);
        }
    }

    /**
     * Cancels pending slide, fade and shake messages so no later tick reschedules itself or
     * touches the released drawable.
     */
    public void release() {
        handler.removeMessages(2);
        handler.removeMessages(1);
        handler.removeMessages(3);
        vignettePaint = null;

        recycleBlur();

        animatedView = null;

    }

    private synchronized void buildVignette(final String path, final Drawable bitmap) {
        int primaryColor = PaletteUtils.extractPrimaryColor(path, bitmap);
        shadowColor = PaletteUtils.deriveShadowColor(primaryColor);

        // Centred at (shortSide, longSide), the bottom-right corner of a portrait screen, with
        // radius shortSide, shading from the primary colour to the shadow colour and clamping
        // beyond.
        RadialGradient grad = new RadialGradient(shortSide, longSide, shortSide, primaryColor, shadowColor, Shader.TileMode.CLAMP);

        vignettePaint = new Paint();
        vignettePaint.setDither(true);
        vignettePaint.setShader(grad);

        // Posting the invalidate lets this method be called from a thread other than the view's.
        targetView.post(new Runnable() {
            public void run() {
                targetView.invalidate();
            }
        });
    }

    private synchronized void buildBlur(final Drawable bitmap) {
        try {
            final Bitmap blurred;
            if (dialogMode) {
                blurred = BitmapBlur.createBlurredBitmap(bitmap, 30, blurBound, shadowColor, 7.0f, 7.0f, 4.0f);
            } else {
                blurred = BitmapBlur.createBlurredBitmap(bitmap, 30, blurBound, shadowColor);
            }
            // The swap runs on the view's thread: the previous bitmap is recycled, the new one
            // installed and the fade restarted from alpha 0; if blurring throws, the trace is
            // printed and the old drawable stays.
            targetView.post(new Runnable() {
                public void run() {
                    recycleBlur();
                    blurredDrawable = new BitmapDrawable(blurred);
                    alpha = 0;
                    // fade in
                    handler.sendEmptyMessageDelayed(2, 10);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Message 1 slides the bounds, 2 fades in the blur, 3 shakes animatedView; each case reposts
     * itself until its sequence ends. Built with the no-argument constructor, it runs on the
     * Looper of the thread that creates this object.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // slide the bounds step by step
                if (slideStep != slideSteps.length) {
                    // Step i moves the bounds by slideSteps[i] of the target size, e.g. step 3
                    // moves 0.3 of targetWidth.
                    slideBy((int) (slideSteps[slideStep] * targetWidth), (int) (slideSteps[slideStep] * targetHeight));
                    slideStep++;
                    handler.sendEmptyMessageDelayed(1, 10);
                }
                break;
            case 2:
                // increase blur alpha
                if (alpha < 255) {
                    alpha += 15;
                    handler.sendEmptyMessageDelayed(2, 10);
                } else {
                    alpha = 255;
                }
                targetView.postInvalidate();
                break;
            case 3:
                // for shaking animation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if ((animatedView != null)) {
                        // After all eight offsets the view's left goes back to 0 and animatedView
                        // is cleared, which ends the chain.
                        if (shakeIndex == shakeCount) {
                            setViewLeft(animatedView, 0);
                            animatedView = null;
                        } else {
                            setViewLeft(animatedView, (int) (animatedView.getLeft() + shakeOffsets[shakeIndex++] * shakeDistance));

                            if (shaking) {
                                handler.sendEmptyMessageDelayed(3, 5);
                                targetView.postInvalidate();
                            } else {
                                handler.sendEmptyMessageDelayed(3, 20);
                            }
                        }
                    }
                }
                break;
            }
        }
    };

    private int shakeIndex = 0;

    // return true to continue
    private boolean slideBy(int xOffset, int yOffset) {
        boolean keepGoing = false;
        boolean insideX = true;

        bounds.left += xOffset;
        bounds.right += xOffset;
        bounds.top += yOffset;
        bounds.bottom += yOffset;

        if (bounds.left < minLeft) {
            bounds.left = minLeft;
            bounds.right = bounds.left + blurSize;
            insideX = false;
        } else if (bounds.left > maxLeft) {
            bounds.left = maxLeft;
            bounds.right = bounds.left + blurSize;
            insideX = false;
        }
        if (bounds.top < minTop) {
            bounds.top = minTop;
            bounds.bottom = bounds.top + blurSize;
        } else if (bounds.top > maxTop) {
            bounds.top = maxTop;
            bounds.bottom = bounds.top + blurSize;
        } else {
            keepGoing = insideX;
        }

        targetView.post(new Runnable() {
            public void run() {
                targetView.invalidate();
            }
        });

        return keepGoing;
    }

    // calls View.setLeft through reflection
    private void setViewLeft(final View view, int left) {
        try {
            Method method = View.class.getDeclaredMethod("setLeft", new Class[] {int.class});
            method.invoke(view, left);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles the bitmap and nulls the drawable so draw skips it; safe to call again when already
     * empty.
     */
    private void recycleBlur() {
        if (blurredDrawable != null) {
            if (blurredDrawable.getBitmap() != null) {
                blurredDrawable.getBitmap().recycle();
            }
            blurredDrawable = null;
        }
    }

}
