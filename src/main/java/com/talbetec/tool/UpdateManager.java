/*
 * Checks a server for a newer build of the installed app, downloads its package and hands the
 * saved file to the system installer. The constructor loads the check and download base URLs into
 * static fields and records the installed version code. checkUpdate must succeed first, because it
 * fills the static package name and path that downloadPackage and update rely on. Both network
 * methods run on their own threads and report back only by posting codes to updateHandler.
 * updateHandler then calls the UpdateCallback on the thread that created this object.
 */
package com.talbetec.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talbetec.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Check the updates from server <br>
 * Downloading the new package <br>
 * Install the new package after being download completely.
 * 
 */
public class UpdateManager {
	private final static String TAG = LogUtils.makeLogTag(UpdateManager.class);

	/**
	 * Message codes that worker threads post to updateHandler; each one maps to exactly one
	 * UpdateCallback method.
	 */
	private static final int UPDATE_CHECKCOMPLETED = 1;
	// 正在下载
	private static final int UPDATE_DOWNLOADING = 2;
	// 下载出错
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	// 下载完成
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	// 下载已取消
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	// 连接超时
	private static final int UPDATE_TIME_OUT = 6;

	/**
	 * Static, so every new UpdateManager overwrites the URLs for all instances.
	 */
	public static String UPDATE_CHECKURL;

	public static String UPDATE_DOWNURL;

	/**
	 * Filled from the server's "name" field by checkUpdate, and used as the file name inside
	 * Config.DOWNLOAD_FILE by both downloadPackage and update.
	 */
	public static String updateApkName = "";

	/**
	 * Filled from the server's "path" field and appended to UPDATE_DOWNURL to build the download
	 * URL.
	 */
	public static String updateApkPath = "";

	private String newVersion;
	private String curVersion;
	private int newVersionCode;
	private int curVersionCode;
	private Context ctx;
	/**
	 * Written by cancelDownload on the caller's thread and polled by the download thread after
	 * each chunk.
	 */
	private Boolean canceled;
	private Boolean hasNewVersion;
	/**
	 * Written by the download thread and read only when UPDATE_DOWNLOADING is handled, so the
	 * callback may see a value newer than the one current when the message was posted.
	 */
	private int progress;

	private UpdateCallback callback;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, which
	 * is where every callback method runs.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 检查完成
			case UPDATE_CHECKCOMPLETED:
			    callback.checkUpdateCompleted(hasNewVersion, newVersion);
				break;

			case UPDATE_DOWNLOADING:
			    callback.downloadProgressChanged(progress);
				break;

			case UPDATE_DOWNLOAD_ERROR:
			    // For errors, msg.obj holds the exception message attached in downloadPackage.
			    callback.downloadCompleted(false, msg.obj.toString());
				break;

			case UPDATE_DOWNLOAD_COMPLETED:
			    callback.downloadCompleted(true, "");
				break;

			case UPDATE_DOWNLOAD_CANCELED:
			    callback.downloadCanceled();
				break;
			case UPDATE_TIME_OUT:
			    callback.checkUpdatTimeOut();
				break;
			}
		}
	};

	public static interface UpdateCallback {
        void checkUpdateCompleted(Boolean hasNewVersion, CharSequence newVersion);
        void downloadProgressChanged(int progress);
        void downloadCompleted(Boolean success, CharSequence message);
        void downloadCanceled();
        void checkUpdatTimeOut();
	}

	/**
	 * Initialize the Updater
	 * 
	 * @param context
	 * @param callback
	 */
	public UpdateManager(Context context, UpdateCallback callback) {
		this.ctx = context;
		this.callback = callback;
		// Both URLs are read once here; later resource changes need a new instance.
		UPDATE_CHECKURL = ctx.getString(R.string.http_check_update);
		UPDATE_DOWNURL = ctx.getString(R.string.http_download_update);
		this.canceled = false;
		// Runs before any check so that curVersionCode is ready for the comparison in checkUpdate.
		getCurVersion();
	}

	public String getNewVersionName() {
		return this.newVersion;
	}

	/**
	 * Get the current version of the software.
	 */
	private void getCurVersion() {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			this.curVersion = pInfo.versionName;
			this.curVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
			this.curVersion = "1.0";
			this.curVersionCode = 1;
		}
	}

	/**
	 * Check new version <br>
	 * If it is not the newes,notice the user for update it
	 * 
	 */
	public void checkUpdate() {
		// Reset before the thread starts, so a true left over from an earlier check is never
		// reported for this one.
		hasNewVersion = false;
		new Thread() {
			@Override
			public void run() {
			    try {
			        String verjson = NetHelper.httpStringGet(UPDATE_CHECKURL);
			        JSONObject result = new JSONObject(verjson);
			        // "success" is read as a string and passed to parseBoolean, so only "true" in
			        // any case counts; a missing field gives an empty string, which parses as
			        // false.
			        if (Boolean.parseBoolean(result.optString("success"))) {
			            try {
			                JSONObject obj = new JSONObject(result.optString("info"));
			                // A non-numeric versionCode throws here before name and path are read,
			                // so those static fields keep their earlier values and hasNewVersion
			                // stays false.
			                newVersionCode = Integer.parseInt(obj.optString("versionCode"));
			                newVersion = obj.optString("versionName");
			                updateApkName = obj.optString("name");
			                updateApkPath = obj.optString("path");
			                // Only a strictly higher code counts: installed 5 and server 6 gives
			                // true, while equal codes give false.
			                if (newVersionCode > curVersionCode) {
			                    hasNewVersion = true;
                            }
			            } catch (Exception e) {
			                newVersionCode = -1;
			                newVersion = "";
			            }
			        } else {
			            Message msg = new Message();
			            msg.what = UPDATE_TIME_OUT;
			            msg.obj = "Failed";
			            // Any time-out still queued is dropped first, so at most one is pending.
			            if (updateHandler.hasMessages(UPDATE_TIME_OUT)) {
			                updateHandler.removeMessages(UPDATE_TIME_OUT);
                        }
	                    updateHandler.sendMessage(msg);
                    }
			    } catch (Exception e) {
		            Log.d(TAG, "checkUpdate ="+e.getMessage());
		            Message msg = new Message();
                    msg.what = UPDATE_TIME_OUT;
                    msg.obj = ctx.getString(R.string.connected_timeout);
		            if (updateHandler.hasMessages(UPDATE_TIME_OUT)) {
                        updateHandler.removeMessages(UPDATE_TIME_OUT);
                    }
		            updateHandler.sendMessage(msg);
		        }

				// Posted on every path, including both time-out paths, so after a failure the
				// callback gets checkUpdatTimeOut and then checkUpdateCompleted with false.
				updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
			}
		}.start();
	}

	/**
	 * Install the downloaded package.
	 * 
	 */
	public void update() {
		// The file name comes from the last check; if it resolves outside the download directory,
		// the method logs and returns without starting the installer.
		File apkFile;
		try {
			apkFile = resolveApkFile(new File(Config.DOWNLOAD_FILE), updateApkName);
		} catch (IOException e) {
			Log.e(TAG, "update =" + e.getMessage());
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// Needed because ctx may be a non-Activity context, and starting an activity from one
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Downloaded the new package from server
	 * 
	 */
	public void downloadPackage() {
		// A cancel belongs to the download it stopped, not to this one.
		canceled = false;
		new Thread() {
			@Override
			public void run() {
				try {
					// The full URL is the download base plus the path from the last successful
					// check.
					URL url = new URL(UPDATE_DOWNURL + updateApkPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File root = new File(Config.DOWNLOAD_FILE);
					if (!root.exists()) {
						root.mkdirs();
					}
					File apkFile = resolveApkFile(root, updateApkName);
					// Any earlier file with the same name is removed before writing starts.
					if (apkFile.exists()) {
						apkFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(apkFile);

					int count = 0;
					byte buf[] = new byte[512];

					// Reads up to 512 bytes per pass, posts a progress update on every pass, and
					// ends when read returns no bytes or when canceled becomes true.
					do {
						int numread = is.read(buf);
						count += numread;
						// Percent of the reported content length, truncated: 1000 of 3000 bytes
						// gives 33.
						progress = (int) (((float) count / length) * 100);
						updateHandler
								.sendMessage(updateHandler
										.obtainMessage(UPDATE_DOWNLOADING));
						// The end-of-stream read posts completion before breaking, so a finished
						// download never also reports cancel.
						if (numread <= 0) {
							updateHandler
									.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
							break;
						} else {
							fos.write(buf, 0, numread);
						}
					} while (!canceled);// 点击取消就停止下载.

					// A cancel leaves the partly written file on disk; only the callback is told.
					if (canceled) {
						if (updateHandler
								.hasMessages(UPDATE_DOWNLOAD_CANCELED)) {
							updateHandler
									.removeMessages(UPDATE_DOWNLOAD_CANCELED);
						}
						updateHandler
								.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
					}

					fos.close();
					is.close();
				} catch (MalformedURLException e) {
					Log.v(TAG, "MalformedURLException =" + e.getMessage());
					// Clears any pending error so the callback sees just the latest one.
					if (updateHandler.hasMessages(UPDATE_DOWNLOAD_ERROR)) {
						updateHandler.removeMessages(UPDATE_DOWNLOAD_ERROR);
					}
					updateHandler
							.sendMessage(updateHandler.obtainMessage(
									UPDATE_DOWNLOAD_ERROR, e.getMessage()));

				} catch (IOException e) {
					Log.v(TAG, "IOException =" + e.getMessage());
					if (updateHandler.hasMessages(UPDATE_DOWNLOAD_ERROR)) {
						updateHandler.removeMessages(UPDATE_DOWNLOAD_ERROR);
					}
					updateHandler
							.sendMessage(updateHandler.obtainMessage(
									UPDATE_DOWNLOAD_ERROR, e.getMessage()));
				}
			}
		}.start();
	}

	/**
	 * Cancel the download
	 * 
	 */
	public void cancelDownload() {
		// Takes effect only at the download loop's next check.
		this.canceled = true;
	}

	/**
	 * Builds root/name and rejects it unless its canonical path lies inside root's canonical path;
	 * the trailing separator in the prefix keeps a sibling such as "/dl2/a.apk" from matching a
	 * root of "/dl", and a name such as "../a.apk" canonicalizes outside the root and throws.
	 */
	private static File resolveApkFile(File root, String name) throws IOException {
		File file = new File(root, name);
		String rootPath = root.getCanonicalPath();
		String prefix = rootPath.endsWith(File.separator) ? rootPath
				: rootPath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid package name: " + name);
		}
		return file;
	}
}
