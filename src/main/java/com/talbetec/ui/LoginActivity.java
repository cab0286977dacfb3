/*
 * Logs a user in over XMPP after filling the form with the last stored id and password and
 * fetching that user's profile to show the avatar. onCreate runs findViews, initValues and
 * bindEvent in turn, and initValues fills the fields and posts the profile request; its callback
 * stores the role and loads the avatar. Tapping login checks the fields and starts LoginTask,
 * which shows a progress dialog, logs in off the main thread and turns the outcome into a code.
 * Code 0 calls loginSuccess; codes 1 and 2 send handler messages 4 and 3, which close the dialog
 * and show a toast.
 */
package com.talbetec.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.UserEntityResponse;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Log tag built from the class, used when a login attempt throws.
	 */
	private String TAG = LogUtils.makeLogTag(LoginActivity.class);
	private SharePreferenceUtil share;
	private ProgressDialog process_dialog = null;
	private ImageView user_avatar;
	protected LinearLayout more;
	private Button btn_login;
	private RelativeLayout btn_regist;
	protected EditText account_input;
	protected EditText password_input;
	private String url;
	private RequestQueue mQueue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(com.talbetec.R.layout.login);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		user_avatar = (ImageView) this.findViewById(R.id.user_avatar);
		more = (LinearLayout) this.findViewById(R.id.moremenu);
		btn_login = (Button) this.findViewById(R.id.login);
		btn_regist = (RelativeLayout) this.findViewById(R.id.btn_regist);
		account_input = (EditText) this.findViewById(R.id.login_edit_account);
		password_input = (EditText) this.findViewById(R.id.password);
	}

	@Override
	public void initValues() {
		// share must be set first, because initLoginData and loadUserInfo both read the stored id
		// from it.
		share = SharePreferenceUtil.getInstance(this);
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_person_info);
		initLoginData();
		loadUserInfo();
	}

	@Override
	public void bindEvent() {
		btn_login.setOnClickListener(clickListener);
		btn_regist.setOnClickListener(clickListener);
	}

	/**
	 * 初始化时设置上次用户名和密码
	 */
	private void initLoginData() {
		String account = share.getId();
		String pwd = share.getPasswd();
		// The form is filled only when both values are stored; with only one stored, both fields
		// are left untouched.
		if ((account != null) && (pwd != null)) {
			account_input.setText(account);
			password_input.setText(pwd);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the queue's dispatchers; loadUserInfo starts the queue again each time it adds a
		// request.
		mQueue.stop();
	}

	/**
	 * 登录成功的操作处理
	 * 
	 * @param id
	 * @param password
	 */
	private void loginSuccess(String id, String password) {
		// Opens the main screen, stores the id and password that worked so the next launch fills
		// the form with them, marks the user as logged in, posts message 2 to close the dialog and
		// finishes this screen.
		Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
		LoginActivity.this.startActivity(mainIntent);
		share.setId(id);
		share.setPasswd(password);
		share.setLogined(true);
		handler.sendEmptyMessage(2);
		finish();

	}

	/**
	 * 过滤账户和密码合法性
	 * 
	 * @param id
	 * @param passwd
	 * @return boolean
	 */
	private boolean filterAccount(String id, String passwd) {
		boolean valid = true;
		// Only the first problem is reported: with both fields empty, only the missing-name
		// message is shown.
		if ((id == null) || (id.length() <= 0)) {
			makeTextShort(getString(R.string.error_name_null));
			valid = false;
		} else if ((passwd == null) || (passwd.length() <= 0)) {
			makeTextShort(getString(R.string.error_pwd_null));
			valid = false;
		}
		return valid;
	}

	/**
	 * 获取个人信息
	 */
	public void loadUserInfo() {
		// 获取个人信息
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "110");
		// The profile is requested for the stored id, not for what is typed in the form.
		params.put("username", share.getId());
		GsonRequest<UserEntityResponse> request = new GsonRequest<UserEntityResponse>(
				Request.Method.POST, url, params, UserEntityResponse.class,
				dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * 获取个人信息成功回调
	 */
	private Response.Listener<UserEntityResponse> dataSuccessListener() {
		return new Response.Listener<UserEntityResponse>() {

			@Override
			public void onResponse(UserEntityResponse response) {
				// A null response, or one not flagged as success, shows the query error toast; a
				// success with no user entity does nothing.
				if (response != null && response.isSuccess()) {
					if (response.getUserEntity() != null) {
						share.setRole(response.getUserEntity().getRole());
						// The avatar address is the configured avatar prefix followed by the
						// portrait value from the profile.
						String url = getString(R.string.http_avatar_url) + response.getUserEntity().getPortrait();
						// The image is only requested when the cache manager has a loader.
						if (ImageCacheManager.getInstance().getImageLoader() != null) {
							// The listener gets user_avatar as its target and the login
							// placeholder drawable as its default image.
							SquareImageListener listener= new SquareImageListener(user_avatar,LoginActivity.this);
							listener.setDefaultImage(R.drawable.user_avatar_login);
							ImageCacheManager.getInstance().getImageLoader().get(url, listener);
						}
					}
				} else {
					Toast.makeText(LoginActivity.this,
							R.string.query_info_error, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	/**
	 * 获取个人信息失败回调
	 */
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Only network and timeout failures show a toast; any other VolleyError passes
				// without a message.
				if (error instanceof NetworkError) {
					Toast.makeText(LoginActivity.this,
							R.string.server_cannot_connent, Toast.LENGTH_SHORT)
							.show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(LoginActivity.this, R.string.time_out,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 显示登录进度对话框
	 */
	private void showProcessDialog() {
		// The dialog is built once and kept in process_dialog; the last argument lets the user
		// cancel it.
		if (process_dialog == null) {
			process_dialog = ProgressDialog.show(this, "",
					getString(R.string.logining), true, true);
		}
	}

	/**
	 * 消除登录进度对话框
	 */
	private void closedProcessDialog() {
		// Checks isShowing, so a dialog that is absent or already dismissed is left alone.
		if ((process_dialog != null) && (process_dialog.isShowing())) {
			process_dialog.dismiss();
		}
	}

	/**
	 * 登陆
	 */
	private void login() {
		String account;
		String pwd;
		// 获取用户输入的账号和密码
		account = account_input.getText().toString();
		pwd = password_input.getText().toString();
		if (filterAccount(account, pwd)) {
			new LoginTask(account, pwd).execute();
		}
	}

	/**
	 * Runs one XMPP login attempt; onPreExecute and onPostExecute run on the main thread around
	 * doInBackground. Result codes: 0 means logged in, 1 means the login call threw, and 2 means
	 * no connected connection was available. connect is kept so onPostExecute can read the
	 * logged-in user's JID.
	 */
	class LoginTask extends AsyncTask<Void, Void, Integer> {
		String account;
		String pwd;
		XMPPConnection connect;

		public LoginTask(String account, String pwd) {
			this.account = account;
			this.pwd = pwd;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProcessDialog();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int loginResult;
			connect = BaseXmpp.getConnection(LoginActivity.this);
			if ((connect != null) && (connect.isConnected())) {
				try {
					// Waits up to 10000 ms for each server reply during the login.
					SmackConfiguration.setPacketReplyTimeout(10000);
					connect.login(account, pwd);
					loginResult = 0;// 用户名和密码都正确
				} catch (XMPPException e) {
					Log.v(TAG, "XMPPException " + e.getMessage());
					// A failed attempt closes the connection held by BaseXmpp; any exception, not
					// only a rejection, ends with code 1 and the wrong-name-or-password toast.
					BaseXmpp.closeConnection();
					loginResult = 1;// 用户名和密码不正确
				} catch (Exception e) {
					Log.v(TAG, "Exception " + e.getMessage());
					BaseXmpp.closeConnection();
					loginResult = 1;// 用户名和密码不正确
				}
			} else {
				loginResult = 2;
			}
			return loginResult;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:// 用户名和密码都正确
				// The JID reported by the connection is stored, when present, before loginSuccess
				// stores the id and password.
				if (connect != null && connect.getUser() != null) {
					share.setJid(connect.getUser());
				}
				loginSuccess(account, pwd);
				break;
			case 1:// 用户名和密码不正确
				handler.sendEmptyMessage(4);
				break;
			case 2:// 无网络连接
				handler.sendEmptyMessage(3);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Message codes: 1 shows the progress dialog, 2 closes it, 3 closes it and reports that the
	 * server cannot be reached, and 4 closes it and reports a wrong name or password.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 显示等待进度对话框
				showProcessDialog();
				break;
			case 2:// 取消等待进度对话框
				closedProcessDialog();
				break;
			case 3:
				closedProcessDialog();
				Toast.makeText(LoginActivity.this,
						R.string.server_cannot_connent, Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				closedProcessDialog();
				Toast.makeText(LoginActivity.this,
						R.string.user_name_pwd_error, Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * One listener serves both controls and switches on the view id: login starts a login attempt,
	 * and the register row opens Register on top of this screen.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login:
				login();
				break;
			case R.id.btn_regist:
				Intent regist = new Intent(LoginActivity.this, Register.class);
				startActivity(regist);
				break;

			default:
				break;
			}
		}
	};

}
