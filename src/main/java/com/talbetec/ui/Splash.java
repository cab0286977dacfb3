/*
 * Decides where the app goes at launch. With no network it warns and closes after five seconds;
 * otherwise it asks UpdateManager for a newer version and then connects to the XMPP server. The
 * update flow runs through updateCallBack: a dialog that cannot be cancelled offers the download,
 * a progress dialog follows it, and a failed download can be retried or skipped. Declining,
 * cancelling, timing out, failing or having no update all lead on to connectServer. Its result
 * goes to myHandler, which opens the guide, login or main screen, or shows a toast, and then
 * finishes this activity.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.tool.SmackAndroid;
import com.talbetec.tool.UpdateManager;
import com.talbetec.view.ConfirmDialog;
import com.talbetec.view.CustomDialog;

import org.jivesoftware.smack.XMPPConnection;

/**
 * splash，用来检测更新，自动登录
 * 
 */
public class Splash extends Activity {

	// 应用程序更新相关定义
	private UpdateManager updateMan;

	private SharePreferenceUtil share;
	/**
	 * Message codes for myHandler. connectServer sends the first three after the server attempt,
	 * and CONNECTED_ERROR is also posted with a delay when there is no network.
	 */
	private static final int ENTER_LOGIN = 1;
	private static final int ENTER_HOME = 2;
	private static final int CONNECTED_ERROR = 3;
	private static final int NETWORK_ERROR = 4;

	/**
	 * Created only when the user accepts the update; the download callbacks check it for null and
	 * isShowing before touching it.
	 */
	private ProgressDialog updateProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);

		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		// Resets the pull-sound and in-chat flags on every launch, before any later screen reads
		// them.
		share.setPullSound(false);
		share.setIsChat(false);

		CrittercismTool.initCrittercism(this, share.getId(), share.getName());

		// With no usable network, the update check and the connection are both skipped. The toast
		// shows, and five seconds later CONNECTED_ERROR shows its own toast and finishes this
		// screen.
		if (!this.hasNetWork(Splash.this)) {
			Toast.makeText(Splash.this, R.string.no_network_exiting,
					Toast.LENGTH_LONG).show();
			myHandler.sendEmptyMessageDelayed(CONNECTED_ERROR, 5000);
		} else {
			// 自动升级，检查是否有新版本
			updateMan = new UpdateManager(this, updateCallBack);
			updateMan.checkUpdate();
		}
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails, so a failed lookup
	 * compares as 0 in ENTER_LOGIN.
	 */
	private int getVersionCode() {
		int versionCode = 0;
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	@Override
	protected void onPause() {
		// SmackAndroid.exit runs on every pause, so it also runs when this screen hands over to
		// the next one and finishes.
		super.onPause();
		// 强制退出
		SmackAndroid.exit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void connectServer() {
		// The lock only covers building and starting the task; a second call still starts a second
		// connection task, and each one posts its own result.
		synchronized (this) {
			AsyncTask<Void, Void, XMPPConnection> connectServerTask = new AsyncTask<Void, Void, XMPPConnection>() {

				@Override
				protected XMPPConnection doInBackground(Void... arg0) {
					// Runs off the main thread. A null connection stands for failure and is mapped
					// to CONNECTED_ERROR below.
					return BaseXmpp.getConnection(Splash.this);
				}

				@Override
				protected void onPostExecute(XMPPConnection result) {
					super.onPostExecute(result);

					// Runs on the main thread. An authenticated connection goes to the main
					// screen, a connected but unauthenticated one goes to login, and null goes to
					// the error toast. Any pending message with the same code is removed first, so
					// only one is queued.
					if (result != null) {
						if (result.isAuthenticated()) {
							if (myHandler.hasMessages(ENTER_HOME)) {
								myHandler.removeMessages(ENTER_HOME);
							}
							myHandler.sendEmptyMessage(ENTER_HOME);
						} else {
							if (myHandler.hasMessages(ENTER_LOGIN)) {
								myHandler.removeMessages(ENTER_LOGIN);
							}
							myHandler.sendEmptyMessage(ENTER_LOGIN);
						}
					} else {
						if (myHandler.hasMessages(CONNECTED_ERROR)) {
							myHandler.removeMessages(CONNECTED_ERROR);
						}
						myHandler.sendEmptyMessage(CONNECTED_ERROR);
					}
				}
			};
			connectServerTask.execute();
		}
	}

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ENTER_LOGIN:
				int nowVersion = getVersionCode();
				Intent mainIntent = new Intent();
				// The guide page is chosen only when there is no saved user id, the first-run flag
				// is set, and the installed versionCode is above the stored one, e.g. stored 3 and
				// installed 4. The first-run flag is then cleared, so the next launch goes to
				// login; any other case opens LoginActivity.
				if (share.getId() == null && share.getisFirst()
						&& nowVersion > share.getVersionCode()) {
					// 判断程序与第几次运行，如果是第一次运行则跳转到引导界面
					share.setIsFirst(false);
					mainIntent.setClass(Splash.this, GuidePage.class);
				} else {
					mainIntent = new Intent(Splash.this, LoginActivity.class);
				}

				Splash.this.startActivity(mainIntent);
				Splash.this.finish();
				break;
			case ENTER_HOME:
				Intent main_activity = new Intent(Splash.this, MainActivity.class);
				Splash.this.startActivity(main_activity);
				Splash.this.finish();
				break;
			// Reached both after a failed connection and, five seconds later, in the no-network
			// case; it toasts and finishes.
			case CONNECTED_ERROR:
				Toast.makeText(Splash.this, R.string.server_cannot_connent,
						Toast.LENGTH_LONG).show();
				Splash.this.finish();
				break;
			// Finishes without a toast.
			case NETWORK_ERROR:
				Splash.this.finish();
				break;
			}
		}
	};

	UpdateManager.UpdateCallback updateCallBack = new UpdateManager.UpdateCallback() {
		// 检测更新的回调方法区域
		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence updateInfo) {
			// The dialog cannot be cancelled, so the user must choose. The negative button goes on
			// to connectServer; the positive one opens a progress dialog on a 0 to 100 scale and
			// calls downloadPackage.
			if (hasUpdate) {
				ConfirmDialog.Builder customBuilder = new ConfirmDialog.Builder(
						Splash.this);
				customBuilder.setTitle(R.string.dialog_update_title);
				customBuilder.setMessage(
						getText(R.string.dialog_update_msg).toString()
								+ updateInfo
								+ getText(R.string.dialog_update_msg2)
										.toString());
				customBuilder.setNegativeButton(R.string.dialog_update_btnnext,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								connectServer();
								dialog.dismiss();
							}
						});
				customBuilder.setPositiveButton(R.string.dialog_update_btnupdate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								updateProgressDialog = new ProgressDialog(
										Splash.this);
								// 注意：如果要设为true，取消事件等于返回键，设为false，则按返回键无效
								updateProgressDialog
										.setMessage(getText(R.string.dialog_downloading_msg));
								updateProgressDialog
										.setProgressDrawable(getResources()
												.getDrawable(
														R.drawable.progress_horizontal_holo_light));
								updateProgressDialog
										.setIndeterminateDrawable(getResources()
												.getDrawable(
														R.drawable.progress_indeterminate_horizontal_holo_light));
								updateProgressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								updateProgressDialog
										.setIndeterminate(false);
								updateProgressDialog.setMax(100);
								updateProgressDialog.setProgress(0);
								updateProgressDialog
										.setCancelable(false);
								updateProgressDialog.show();
								updateMan.downloadPackage();
								dialog.dismiss();
							}
						});
				CustomDialog dialog = customBuilder.create();
				dialog.setCancelable(false);
				dialog.show();
			} else {
				connectServer();
			}
		}

		// 下载应用程序的回调方法区域
		public void downloadProgressChanged(int progress) {
			// Progress is applied only while the dialog is showing.
			if (updateProgressDialog != null
					&& updateProgressDialog.isShowing()) {
				updateProgressDialog.setProgress(progress);
			}
		}

		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if (updateProgressDialog != null
					&& updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			// On success the package is handed to update() and this screen finishes without
			// connecting. On failure, a dialog that cannot be cancelled lets the user go on to
			// connectServer or call downloadPackage again.
			if (sucess) {
				updateMan.update();
				finish();
			} else {
				ConfirmDialog.Builder customBuilder = new ConfirmDialog.Builder(
						Splash.this);
				customBuilder.setTitle(R.string.dialog_error_title);
				customBuilder.setMessage(
						getText(R.string.dialog_downfailed_msg)
								.toString());
				customBuilder.setNegativeButton(R.string.dialog_downfailed_btnnext,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								connectServer();
							}
						});
				customBuilder.setPositiveButton(R.string.dialog_downfailed_btndown,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								updateMan.downloadPackage();
							}
						});
				CustomDialog dialog = customBuilder.create();
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		// Cancelling the download still continues into the normal start-up.
		public void downloadCanceled() {
			connectServer();
		}

		@Override
		public void checkUpdatTimeOut() {
			Toast.makeText(Splash.this, R.string.connected_timeout,
					Toast.LENGTH_SHORT).show();
			connectServer();
		}

	};

	/**
	 * Returns false when there is no active network or it is not available; nothing beyond that is
	 * checked.
	 */
	public boolean hasNetWork(Context con) {
		boolean result = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			result = false;
		}
		return result;
	}
}
