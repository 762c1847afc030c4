package com.cmcm.multiaccount.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {

    /**
     * A size x size copy of the bitmap; null stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        // size must be positive. A bitmap already size x size may come back as the same object.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * Decodes the image that the app's assets hold at the path (an app's reserved icon, such as
     * "app_icon/whatsapp.png") at the given size, or null when it can't be read.
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        Bitmap bitmap = null;
        try {
            InputStream in = SystemUtils.getAppContext().getAssets().open(path);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null when the asset is missing or is no image. width and height must be positive.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * What the view shows now, drawn on a bitmap of its size.
     */
    public static Bitmap captureView(View view) {
        // The view must be laid out: zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
