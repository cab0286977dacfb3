/*
 * Clips a bitmap into a rounded shape on a new transparent ARGB_8888 bitmap. An anti-aliased paint
 * draws the mask shape, then switches to SRC_IN and draws the source, so only pixels inside the
 * mask survive. The input bitmap is only read, and each call returns a new bitmap.
 */
package com.bridatix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 圆形、圆角图片
 */
public class BitmapUtil {

    /**
     * 从中间取正方形，裁成圆形
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the square on the source. For a 300x200 bitmap, size is 200 and src is
        // (50,0)-(250,200), so equal strips are cut from the left and right.
        Rect src = new Rect((width - size) / 2, (height - size) / 2,
                (width + size) / 2, (height + size) / 2);
        Rect dst = new Rect(0, 0, size, size);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * 圆角图片，radius 为圆角半径（像素）
     */
    public static Bitmap toSquareBitmap(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawARGB(0, 0, 0, 0);
        // The rounded mask covers the whole bitmap, so the output keeps the source size and only
        // the corners are rounded. A radius of 0 leaves plain corners.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
