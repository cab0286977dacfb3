/*
 * Runs one upload per start command: it reads the path, title and introduction from the Intent
 * extras, builds a multipart request with the saved user id and adds it to the shared Volley
 * queue. The response and error callbacks show the outcome as a Toast and stop the service for
 * that start id, so the service lives only while uploads are pending.
 */
package com.talbetec.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.MultiPartRequest;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * 上传视频：视频文件、标题、简介和当前用户以 multipart 表单发到学习空间（act 430），完成后提示并结束
 */
public class UpLoadVideoService extends Service {
	private static final String TAG = LogUtils.makeLogTag(UpLoadVideoService.class);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// With no Intent there is nothing to upload, so this start ends at once.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The three extras are read without checks; a missing videoPath makes new File below throw
		// NullPointerException.
		String videoPath = intent.getStringExtra("videoPath");
		String videoName = intent.getStringExtra("videoName");
		String videoIntroduce = intent.getStringExtra("videoIntroduce");
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);

		MultiPartRequest request = new MultiPartRequest(
				getString(R.string.http_study_space),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						// optBoolean gives false when success is missing or not a boolean, and
						// that is shown as a failure.
						if (response.optBoolean("success")) {
							Toast.makeText(UpLoadVideoService.this,
									R.string.upload_video_success,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(UpLoadVideoService.this,
									R.string.upload_video_failed,
									Toast.LENGTH_SHORT).show();
						}
						// stopSelf(startId) stops the service only if no later start has come in,
						// so an earlier upload finishing does not end a later one.
						stopSelf(startId);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "upload error " + error);
						Toast.makeText(UpLoadVideoService.this,
								R.string.upload_video_failed, Toast.LENGTH_SHORT)
								.show();
						stopSelf(startId);
					}
				});

		// UTF-8 is given for the free-text fields so Chinese titles and introductions keep their
		// characters; act and username use StringBody's default charset.
		Charset utf8 = Charset.forName("UTF-8");
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart("act", new StringBody("430"));
			entity.addPart("username", new StringBody(share.getId()));
			entity.addPart("sourceName", new StringBody(videoName, utf8));
			entity.addPart("introduce", new StringBody(videoIntroduce, utf8));
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "UnsupportedEncodingException " + e.getMessage());
		}
		entity.addPart("file", new FileBody(new File(videoPath), "video/*"));
		request.setParams(entity);
		// 视频较大，给 60 秒，不重试（重试会重复上传）
		request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
		// The request is sent on the queue's worker threads, so onStartCommand returns without
		// waiting for the upload.
		RequestQueue queue = RequestManager.getRequestQueue();
		queue.add(request);
		queue.start();
		// If the process is killed mid-upload, the service is not restarted and that upload is not
		// retried.
		return START_NOT_STICKY;
	}
}
