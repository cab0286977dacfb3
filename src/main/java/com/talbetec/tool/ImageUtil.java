/*
 * Crops a bitmap to the largest centred square, for use as an avatar.
 */
package com.talbetec.tool;

import android.graphics.Bitmap;

/**
 * 图片工具
 */
public class ImageUtil {

	/**
	 * 从中间裁出正方形头像
	 */
	public static Bitmap CropAvatar(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		// Example: 400x300 gives size 300, x offset (400-300)/2 = 50 and y offset 0, so the crop
		// is 300x300 starting at (50,0).
		return Bitmap.createBitmap(bitmap, (width - size) / 2,
				(height - size) / 2, size, size);
	}
}
