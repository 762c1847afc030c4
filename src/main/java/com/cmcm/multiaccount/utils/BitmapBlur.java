/*
 * Produces a blurred square bitmap of a drawable on a solid background. Each blur pass reads rows
 * and writes them transposed: input row y becomes output column y. So two passes in a row blur
 * along both axes and restore the orientation. This works because every call passes a square whose
 * side is width plus height. blurHorizontal is a sliding box blur and blurVertical a three-tap
 * weighted blur.
 */
package com.cmcm.multiaccount.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BitmapBlur {

    /**
     * Default radii for the four-argument overload, which also uses four loop rounds.
     */
    private static float radiusX = 5.0f;//横向模糊半径
    private static float radiusY = 5.0f;//纵向模糊半径

    public static Bitmap createBlurredBitmap(Drawable mContentDrawable,int width, int height,int color){
        return createBlurredBitmap(mContentDrawable,width, height,color,radiusX, radiusY,4);
    }

    public static Bitmap createBlurredBitmap(Drawable mContentDrawable,int width, int height,int color,float radiusX, float radiusY,float loopNum){
        // The bitmap side is width + height. For example, width 20 and height 60 give an 80-pixel
        // square, with the drawable filling the square from (10,10) to (70,70).
        Bitmap bitmap = Bitmap.createBitmap(width + height , width + height, Bitmap.Config.ARGB_8888);
        Canvas mcc = new Canvas(bitmap);
        // The alpha of color is forced to 255, so the background is opaque.
        mcc.drawColor(Color.argb(255, Color.red(color),
                Color.green(color), Color.blue(color)));

        mContentDrawable.setBounds(new Rect(width/2, width/2, width/2+height, width/2+height));
        //设置抗锯齿属性
        mContentDrawable.setFilterBitmap(true);
        mContentDrawable.setDither(true);
        mContentDrawable.draw(mcc);
        //根据Canvas获取原始数据
        int[] argb = new int[(width + height) * (width + height)];
        bitmap.getPixels(argb, 0, (width + height), 0, 0, (width + height),
                (width + height));
        //模糊后的数据
        int[] values = new int[(width + height) * (width + height)];
        // Each round blurs rows and transposes, then blurs the former columns and transposes back.
        // With loopNum 4 this gives eight box passes.
        for(int i=0;i<loopNum;i++){
            //横向模糊之后的数据存储在values中
            blurHorizontal(argb, values,(width + height), (width + height),radiusX);
            //纵向模糊后的数据存储在argb中
            blurHorizontal(values, argb,(width + height), (width + height),radiusY);
        }
        //纵向模糊后的数据存储在values中
        blurVertical(argb, values,(width + height), (width + height),radiusX);
        //横向模糊后的数据存储在argb中
        blurVertical(values, argb,(width + height), (width + height),radiusY);

        bitmap.setPixels(argb, 0, (width + height), 0, 0, (width + height),
                (width + height));

        return bitmap;
    }
    /*** 横向模糊 */
    public static void blurHorizontal(int[] in, int[] out, int width, int height,float radius) {
        int widthMinus1 = width - 1;
        int r = (int) radius;
        int tableSize = 2 * r + 1;
        // Lookup table for sum divided by tableSize; a window sum is at most 255 times tableSize,
        // which fits the table. For radius 5, tableSize is 11, and an all-white window sums to
        // 2805, giving 255.
        int divide[] = new int[256 * tableSize];
        for (int i = 0; i < 256 * tableSize; i++)
            divide[i] = i / tableSize;

        int inIndex = 0;
        //从每行进入
        for (int y = 0; y < height; y++) {
            int outIndex = y;
            int ta = 0, tr = 0, tg = 0, tb = 0;
            // 拿到最近的像素数值总和
            for (int i = -r; i <= r; i++) {
                int rgb = in[inIndex + clamp(i, 0, width - 1)];
                ta += (rgb >> 24) & 0xff;
                tr += (rgb >> 16) & 0xff;
                tg += (rgb >> 8) & 0xff;
                tb += rgb & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[outIndex] = (divide[ta] << 24) | (divide[tr] << 16)
                        | (divide[tg] << 8) | divide[tb];
                // Slides the window by adding the pixel entering at x+r+1 and dropping the one
                // leaving at x-r, both clamped to the row.
                int i1 = x + r + 1;
                if (i1 > widthMinus1)
                    i1 = widthMinus1;
                int i2 = x - r;
                if (i2 < 0)
                    i2 = 0;
                int rgb1 = in[inIndex + i1];
                int rgb2 = in[inIndex + i2];
                ta += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
                // Masking before subtracting keeps each channel in place, and shifting the signed
                // difference gives the correct change to the sum.
                tr += (((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16);
                tg += (((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8);
                tb += (rgb1 & 0xff) - (rgb2 & 0xff);
                outIndex += height;
            }

            inIndex += width;
        }
    }

    /*** 纵向模糊*/
    public static void blurVertical(int[] in, int[] out, int width,int height, float radius) {
        // Only the fractional part of the radius sets the weight f of the two neighbours; the
        // centre keeps weight 1, and ir divides by the total 1+2f. For radius 5.5, f is 0.5 and
        // each output is (centre + 0.5 × neighbours) / 2.
        int iradius = (int) radius;
        // 取半径的小数部分
        float f = radius - iradius;
        // 权重归一化系数
        float ir = 1.0f / (1 + 2 * f);

        int inIndex = 0;
        for (int y = 0; y < height; y++) {
            int outIndex = y;
            // The first and last pixels of each row lack a neighbour on one side, so they are
            // copied without blending.
            out[outIndex] = in[inIndex];
            outIndex += height;

            for (int x = 1; x < width - 1; x++) {
                int a0 = in[inIndex + x - 1];
                int a1 = in[inIndex + x];
                int a2 = in[inIndex + x + 1];
                int ta = ((a1 >> 24) & 0xff) + (int) (f * (((a0 >> 24) & 0xff) + ((a2 >> 24) & 0xff)));
                ta = (int) (ta * ir);
                int tr = ((a1 >> 16) & 0xff) + (int) (f * (((a0 >> 16) & 0xff) + ((a2 >> 16) & 0xff)));
                tr = (int) (tr * ir);
                int tg = ((a1 >> 8) & 0xff) + (int) (f * (((a0 >> 8) & 0xff) + ((a2 >> 8) & 0xff)));
                tg = (int) (tg * ir);
                int tb = (a1 & 0xff) + (int) (f * ((a0 & 0xff) + (a2 & 0xff)));
                tb = (int) (tb * ir);
                out[outIndex] = (ta << 24) | (tr << 16) | (tg << 8) | tb;
                outIndex += height;
            }
            out[outIndex] = in[inIndex + width - 1];
            inIndex += width;
        }
    }

    /** 将x限制在[a, b]范围内*/
    public static int clamp(int x, int a, int b) {
        // For example, clamp(-3, 0, 9) gives 0 and clamp(12, 0, 9) gives 9.
        return (x < a) ? a : (x > b) ? b : x;
    }
}
