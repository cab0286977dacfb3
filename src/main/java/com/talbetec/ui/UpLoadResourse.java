/*
 * Lets the user pick a video from the device's media, shows its size and a small thumbnail, and
 * hands its path, title and introduction to UpLoadVideoService. The add button opens a chooser.
 * onActivityResult turns the returned content Uri into a file path through MediaStore and stores
 * it in videoPath, which the upload button checks before starting the service and closing the
 * screen. A failed pick clears videoPath, so upload is refused until a readable video is chosen.
 * Helpers for copying a file to external storage and naming timestamped media files sit alongside.
 */
package com.talbetec.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.service.UpLoadVideoService;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.FileUtils;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpLoadResourse extends BaseActivity implements View.OnClickListener {

	/**
	 * Set by a successful pick and cleared when reading a pick fails; null means there is nothing
	 * to upload.
	 */
	private String videoPath;
	private static final int GET_VIDIO = 1;
	private ImageButton fun_back;
	private ImageButton fun_upload;
	private TextView view_title;
	private Button add_video;
	private EditText video_title;
	private EditText video_introduce;
	private ImageView video_thumbnail;
	private TextView video_size;
	private LinearLayout video_info;
	private String TAG = LogUtils.makeLogTag(UpLoadResourse.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharePreferenceUtil share = new SharePreferenceUtil(this,
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),
				share.getId(), share.getName());

		// findViews must run first, because initValues and bindEvent use the views it looks up.
		setContentView(R.layout.upload_resourse);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		fun_upload = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		add_video = (Button) findViewById(R.id.add_video);
		video_title = (EditText) findViewById(R.id.video_title);
		video_introduce = (EditText) findViewById(R.id.video_introduce);
		video_thumbnail = (ImageView) findViewById(R.id.video_thumbnail);
		video_size = (TextView) findViewById(R.id.video_size);
		video_info = (LinearLayout) findViewById(R.id.video_info);
	}

	@Override
	public void initValues() {
		view_title.setText(R.string.upload_vedio_title);
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		fun_upload.setOnClickListener(this);
		add_video.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One listener serves all three buttons, told apart by view id.
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			uploadVideo();
			break;
		case R.id.add_video:
			addVedio();
			break;
		default:
			break;
		}
	}

	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

	// 添加视频：从系统视频库中选择视频。
	private void addVedio() {
		// Any app that can return video content may answer; the result comes back to
		// onActivityResult under GET_VIDIO.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, GET_VIDIO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are ignored, so an earlier selection stays in
		// place.
		if (requestCode == GET_VIDIO && resultCode == RESULT_OK
				&& data != null) {
			try {
				Uri vid = data.getData();
				// Size and upload both need a file path, so the content Uri is resolved through
				// the MediaStore DATA column.
				videoPath = getRealPathFromURI(vid);
				String size = FileUtils.FormetFileSize(FileUtils
						.getFileSizes(new File(videoPath)));

				ContentResolver mContentResolver = this.getContentResolver();
				// ContentUris.parseId reads the numeric id at the end of the Uri; a Uri without
				// one throws and falls into the catch below.
				Bitmap miniThumb = MediaStore.Video.Thumbnails.getThumbnail(
						mContentResolver, ContentUris.parseId(vid),
						MediaStore.Video.Thumbnails.MINI_KIND, null);
				video_info.setVisibility(View.VISIBLE);
				video_thumbnail.setImageBitmap(miniThumb);
				Log.v(TAG, "size =" + size);
				video_size.setText(size);
			} catch (Exception e) {
				// A video that cannot be read is not kept, and the user is told.
				videoPath = null;
				video_info.setVisibility(View.GONE);
				Toast.makeText(this, R.string.choose_video_failed, Toast.LENGTH_SHORT).show();
				Log.v(TAG, "Exception ==" + e.getMessage());
			}
		}
	}

	/**
	 * Copies the file in 1 KB chunks to VideoFile.mp4 in the external storage root.
	 * FileOutputStream truncates that file, so each call replaces the last copy.
	 */
	private void saveVidio(String videoPath) {
		try {
			FileInputStream fis = FileUtils.openFilePath(videoPath);
			File tmpFile = new File(
					Environment.getExternalStorageDirectory(), "VideoFile"
							+ ".mp4");
			FileOutputStream fos = new FileOutputStream(tmpFile);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = (fis.read(buf))) > 0) {
				fos.write(buf, 0, len);
			}

			fis.close();
			fos.close();
		} catch (IOException e) {
		}
	}

	/**
	 * 
	 * @param contentUri
	 * @return 获取视频的uri后调用该方法获取视频的真实路径。
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Video.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle. Only the DATA column is
		// requested and the first row is read; a null cursor or an empty result throws, which
		// onActivityResult catches.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * 上传视频到服务器
	 */
	private void uploadVideo() {

		// Title and introduction may be empty; only the path is required.
		if (videoPath == null) {
			Toast.makeText(UpLoadResourse.this, "请先选择视频!",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent upLoadService = new Intent(this, UpLoadVideoService.class);
			upLoadService.putExtra("videoPath", videoPath);
			upLoadService.putExtra("videoName", video_title.getText()
					.toString());
			upLoadService.putExtra("videoIntroduce", video_introduce.getText()
					.toString());
			startService(upLoadService);
			// The upload goes on in the service after this screen closes.
			finish();
		}

	}

	// 媒体类型
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Type codes accepted by getOutputMediaFile.
	 */
	public static final int MEDIA_TYPE_VIDEO = 2;

	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// Returns null when Pictures/MyCameraApp is missing and cannot be created.
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile;
		// Names are IMG_ or VID_ plus a yyyyMMdd_HHmmss local timestamp, so two calls in the same
		// second give the same name. Any type other than the two constants returns null.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}
}
