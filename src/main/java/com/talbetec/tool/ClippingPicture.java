/*
 * Prepares chat images in three steps: filetoBitmap decodes a file, Resize shrinks the bitmap so
 * its longer side is at most MAX_SIZE, and saveTalkBitmap writes it as a JPEG under
 * Config.IMAGE_FILE. Resize passes a null decode result straight through. saveTalkBitmap also
 * records the path it wrote in the static talkPicName, which all callers share.
 */
package com.talbetec.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 聊天收到的图片：读取、缩小、保存到 Config.IMAGE_FILE
 */
public class ClippingPicture {
	private static final String TAG = LogUtils.makeLogTag(ClippingPicture.class);
	// 缩小后长边最大像素
	private static final int MAX_SIZE = 480;
	// 最近一次保存的图片完整路径
	public static String talkPicName;

	/**
	 * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded; Resize
	 * accepts that null and returns it unchanged.
	 */
	public static Bitmap filetoBitmap(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * 按比例缩小到长边不超过 MAX_SIZE
	 */
	public static Bitmap Resize(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int max = Math.max(width, height);
		// A bitmap that is already small enough is returned as the same instance, not as a copy.
		if (max <= MAX_SIZE) {
			return bitmap;
		}
		// Example: for 1920x1080, max is 1920 and scale is 0.25, so the copy is 480x270. The float
		// cast keeps 480/1920 from truncating to 0.
		float scale = (float) MAX_SIZE / max;
		return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale),
				Math.round(height * scale), true);
	}

	/**
	 * 保存为 jpg，文件名为当前时间，返回完整路径
	 */
	public static String saveTalkBitmap(Bitmap bitmap) {
		File dir = new File(Config.IMAGE_FILE);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The milliseconds in the name keep saves made within the same second apart, for example
		// 20240101_120000_123.jpg.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		String path = Config.IMAGE_FILE + sdf.format(new Date()) + ".jpg";
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(path));
			// Quality 80 on the 0 to 100 JPEG scale; compress writes through the buffered stream,
			// so the flush and close that follow push the bytes to the file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			Log.v(TAG, "saveTalkBitmap IOException " + e.getMessage());
		}
		// Static and overwritten on every save, so it always holds the path from the most recent
		// call.
		talkPicName = path;
		return path;
	}
}
