/*
 * A media store with one video for the upload tests: video() writes a small file into the cache
 * directory and registers this provider under the media authority. query then answers URI with a
 * row whose DATA column is that file's path; the other operations change nothing.
 */
package com.talbetec.study;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's media store, as the video picker's answer points into it: one video file on disk. */
public class FakeMedia extends ContentProvider {
	static final Uri URI = Uri.parse("content://media/external/video/media/7");
	static File file;

	/** Puts a small video on the device and the media store that lists it. */
	static File video() throws Exception {
		file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "VID_" + System.nanoTime() + ".mp4");
		Files.write(file.toPath(), ("video " + file.getName()).getBytes("UTF-8"));
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		return file;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA });
		// Only URI, id 7, gets a row; any other id, such as the upload test's 8, yields an empty
		// cursor. video() must run first to set file.
		if (uri.equals(URI)) {
			c.addRow(new Object[] { 7, file.getPath() });
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "video/mp4";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
