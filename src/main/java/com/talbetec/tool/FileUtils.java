/*
 * Static file helpers. They build each user's emotion directory under Config.EXPRESSION_PATH and
 * list it, copy and create files, and read and format file sizes. getSlefEmotion relies on
 * getEmotionPath, so listing also creates the directory when it is missing.
 */
package com.talbetec.tool;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * True for null or "", but false for whitespace such as " ".
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 用户自定义表情的目录（以 "/" 结尾，不存在则创建）
	 */
	public static String getEmotionPath(String userId) {
		// userId is joined into the path unchecked, so a null id becomes the literal segment null.
		String path = Config.EXPRESSION_PATH + userId + "/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * 用户自定义表情的完整路径，按文件名（保存时间）排序
	 */
	public static List<String> getSlefEmotion(String userId) {
		List<String> list = new ArrayList<String>();
		File[] files = new File(getEmotionPath(userId)).listFiles();
		if (files != null) {
			// File compares by pathname, and all entries share one directory, so this orders them
			// by file name.
			Arrays.sort(files);
			for (File file : files) {
				// Subdirectories are skipped; only regular files are returned.
				if (file.isFile()) {
					list.add(file.getAbsolutePath());
				}
			}
		}
		return list;
	}

	public static void copyfile(String srcFile, String dstFile) throws IOException {
		FileInputStream fis = new FileInputStream(srcFile);
		FileOutputStream fos = new FileOutputStream(dstFile);
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, which ends the loop; each write copies only the len
		// bytes actually read.
		while ((len = fis.read(buf)) > 0) {
			fos.write(buf, 0, len);
		}
		fis.close();
		fos.close();
	}

	public static FileInputStream openFilePath(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/**
	 * 在目录 dir 下创建文件 name，目录不存在则创建
	 */
	public static File CreateFile(String dir, String name, Context context) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name);
		try {
			// createNewFile returns false if the file already exists; the existing file is
			// returned either way, and an IOException is only printed.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Throws FileNotFoundException for a missing path, instead of the 0 that File.length gives.
	 */
	public static long getFileSizes(File file) throws Exception {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		return file.length();
	}

	/**
	 * 文件大小转为 B、KB、MB、GB
	 */
	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Example: 1023 gives "1023B", 1536 gives "1.50KB" and 1048576 gives "1.00MB"; the byte
		// case has no decimals.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format((double) size / (1024 * 1024)) + "MB";
		} else {
			// 1024*1024*1024 is 1073741824, which still fits in an int, so the divisor does not
			// overflow.
			return df.format((double) size / (1024 * 1024 * 1024)) + "GB";
		}
	}
}
