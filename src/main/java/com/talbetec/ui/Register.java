/*
 * Account registration screen that sends an XMPP registration IQ and, if it succeeds, logs in with
 * the same credentials. doRegister checks the three fields, shows the progress dialog, and on a
 * worker thread builds a MyRegistration IQ, adds myListener filtered by that packet's id, then
 * sends the IQ. myListener turns the reply into handler messages: a RESULT saves the credentials
 * and posts 2, and an ERROR is parsed with dom4j for its error code. Message 2 starts login on
 * another thread, which sends available presence and posts 5 to open GuidePage. UI work is routed
 * through handler because the listener and threads run off the main thread.
 */
package com.talbetec.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.base.BaseConnectActivity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.xmpp.iq.MyRegistration;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class Register extends BaseConnectActivity implements View.OnClickListener {
	private String TAG = "Register";
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private EditText user_name;
	private EditText user_pwd;
	private EditText user_real_name;
	private TextView view_title;
	private RadioGroup user_role;
	/**
	 * Holds the value for the selected role radio button. It starts at "1", the value that
	 * roleCheckListener gives radio_student.
	 */
	private String role = "1";
	/**
	 * Preference keys under which the account and password are stored after a successful
	 * registration.
	 */
	protected final String db_name = "name";
	protected final String db_password = "password";
	/**
	 * Created on first use by showProcessDialog and dismissed on every reply handled through
	 * handler.
	 */
	private ProgressDialog process_dialog = null;
	private SharePreferenceUtil share;
	
	/**
	 * Set by onConnectionFinished and replaced again inside login.
	 */
	private XMPPConnection conn;
	private String account;// 用户帐号
	private String pwd;// 用户密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local shadows the share field and is used only to set up crash reporting. The field
		// is assigned in initValues.
		SharePreferenceUtil share=new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),
				share.getId(), share.getName());
		setContentView(R.layout.register_layout);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		user_name = (EditText) findViewById(R.id.user_name);
		user_pwd = (EditText) findViewById(R.id.user_pwd);
		user_real_name = (EditText) findViewById(R.id.user_real_name);
		user_role = (RadioGroup) findViewById(R.id.user_role);

	}

	@Override
	public void initValues() {
		view_title.setText(R.string.title_register);
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);

	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
		user_role.setOnCheckedChangeListener(roleCheckListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks for a connection each time the screen resumes.
		asyncCreateXMPPConnection();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			doRegister();
			break;
		}
	}

	private void doRegister() {
		Log.v(TAG, "----------doRegister---------");
		account = user_name.getText().toString();
		pwd = user_pwd.getText().toString();
		final String realName = user_real_name.getText().toString();
		// Returns false on the first empty field, and only that field's toast is shown.
		if (filterAccount(account, pwd, realName)) {
			// Message 4 shows the progress dialog on the main thread before the worker thread
			// starts.
			handler.sendEmptyMessage(4);
			new Thread(new Runnable() {
				@Override
				public void run() {
					MyRegistration reg = new MyRegistration();
					reg.setType(IQ.Type.SET);
					// The registration is addressed to the service name of the connection returned
					// by BaseXmpp.
					reg.setTo(BaseXmpp.getConnection(Register.this)
							.getServiceName());
					reg.setUsername(account);
					reg.setPassword(pwd);
					reg.setName(realName);
					reg.setRole(role);

					Log.v(TAG, "reg:" + reg.getPacketID());
					// Matches only IQ packets carrying reg's packet id, so myListener sees the
					// reply to this request and no other traffic.
					PacketFilter filter = new AndFilter(new PacketIDFilter(reg
							.getPacketID()), new PacketTypeFilter(IQ.class));
					try {
						// The listener is added before sending, so a fast reply cannot arrive
						// before anything is listening for it.
						BaseXmpp.getConnection(Register.this).addPacketListener(
								myListener, filter);
						BaseXmpp.getConnection(Register.this).sendPacket(reg);
					} catch (Exception e) {
						Log.v(TAG, "Exception ==" + e.getMessage());
						// Any failure while getting the connection or sending posts 3, which
						// closes the dialog and shows the connection error.
						handler.sendEmptyMessage(3);
					}
				}
			}).start();
		}
	}

	private void showProcessDialog() {
		if (process_dialog == null) {
			process_dialog = ProgressDialog.show(Register.this, "",
					getString(R.string.registing), true, true);
		}
	}

	private void closedProcessDialog() {
		// Safe to call when the dialog was never created or is already hidden.
		if (process_dialog != null && process_dialog.isShowing()) {
			process_dialog.dismiss();
		}
	}

	/**
	 * Runs on the connection's thread, so it only posts handler messages and saves preferences.
	 */
	PacketListener myListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			if (packet instanceof IQ) {
				IQ iq = (IQ) packet;
				Log.v(TAG, "RESULT =" + packet.toXML());
				if (iq.getType().equals(IQ.Type.RESULT)) {
					// 注册成功自动登录
					Log.v(TAG, "ID=" + share.getId());
					// The credentials are saved after message 2 is posted. Login reads account and
					// pwd from the fields, not from share.
					handler.sendEmptyMessage(2);
					share.setId(account);
					share.setPasswd(pwd);
					share.putString(db_name, account);
					share.putString(db_password, pwd);
				} else if (iq.getType().equals(IQ.Type.ERROR)) {
					try {
						// Re-parses the IQ's XML and walks the root's child elements looking for
						// an error element, then reads that element's code attribute.
						Document document = DocumentHelper.parseText(iq.toXML());
						Element root = document.getRootElement();
						Iterator<?> i = root.elementIterator();
						while (i.hasNext()) {
							Element element = (Element) i.next();
							Log.v(TAG,
									"element.getName() =" + element.getName());
							if (element.getName().equals("error")) {
								Iterator<?> att = element
										.attributeIterator();
								while (att.hasNext()) {
									Attribute attribute = (Attribute) att
											.next();
									if (attribute.getName().equals("code")) {
										// Code 409 posts 0 (user-exists toast) and 400 posts 1
										// (parameter-error toast). Any other code posts nothing.
										if (attribute.getValue().equals("409")) {
											handler
													.sendEmptyMessage(0);
										} else if (attribute.getValue()
												.equals("400")) {
											handler
													.sendEmptyMessage(1);
										} else if (attribute.getValue()
												.equals("-1")) {
											// 没有旧式错误码时看错误条件
											if (element.element("conflict") != null) {
												// A conflict child is handled like 409.
												handler.sendEmptyMessage(0);
											} else if (element.element("not-acceptable") != null
													|| element.element("bad-request") != null) {
												// A not-acceptable or bad-request child is handled
												// like 400.
												handler.sendEmptyMessage(1);
											}
										}
									}
									Log.v(TAG, "attribute ="
											+ attribute.getName());
								}
							}
						}

					} catch (DocumentException e) {
						// A parse failure is only logged. No handler message is posted.
						Log.v(TAG,
								"DocumentException =" + e.getMessage());
					}
				}
			}
		}
	};
	/**
	 * Created while the activity is being constructed and serves as the single route from
	 * background threads to the UI. Messages 0 to 3 close the dialog and show a toast, 4 opens the
	 * dialog, and 5 leaves for GuidePage.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				closedProcessDialog();
				Toast.makeText(Register.this, R.string.user_exit,
						Toast.LENGTH_SHORT).show();
				break;
			case 1: // 注册参数错误
				closedProcessDialog();
				Toast.makeText(Register.this,
						R.string.register_params_error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				closedProcessDialog();
				Toast.makeText(Register.this, R.string.register_success,
						Toast.LENGTH_SHORT).show();
				// Logs in with the account and password held in the fields that doRegister filled.
				login();
				break;
			case 3: // 连接失败
				closedProcessDialog();
				Toast.makeText(Register.this, R.string.server_cannot_connent,
						Toast.LENGTH_SHORT).show();
				break;
			case 4: // 显示状态框
				showProcessDialog();
				break;
			case 5: // 登录成功
				// Reached only after login succeeds. Registration is finished, so the activity
				// closes.
				Intent in = new Intent(Register.this, GuidePage.class);
				startActivity(in);
				finish();
				break;
			}
		}

	};
	RadioGroup.OnCheckedChangeListener roleCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Log.v(TAG, "checkedId =" + checkedId);
			// Maps the buttons to role values: student gives "1", teacher "2", parents "3". Any
			// other id leaves role unchanged.
			switch (checkedId) {
			case R.id.radio_student:
				role = "1";
				break;
			case R.id.radio_teacher:
				role = "2";
				break;
			case R.id.radio_parents:
				role = "3";
				break;
			}
		}
	};

	/**
	 * Checks the fields in order: account, password, real name. If both account and password are
	 * empty, only the name error is shown.
	 */
	private boolean filterAccount(String account, String pwd, String realName) {
		boolean flag = true;

		if (account == null || account.length() <= 0) {
			makeTextShort(getString(R.string.error_name_null));
			flag = false;
		} else if (pwd == null || pwd.length() <= 0) {
			makeTextShort(getString(R.string.error_pwd_null));
			flag = false;
		} else if (realName == null || realName.length() <= 0) {
			makeTextShort(getString(R.string.real_name_pwd_null));
			flag = false;
		}

		return flag;
	}

	private void login() {
		new Thread(new Runnable() {
			@Override
			public void run() {
		try {
			// 用注册时的连接，打开界面时可能还没连上
			conn = BaseXmpp.getConnection(Register.this);
			// Logs in with the credentials just registered, on a worker thread because it blocks
			// on the network.
			conn.login(account, pwd);// 登陆

			// Announces the user as available, then marks the stored state as logged in with the
			// full jid that the connection reports.
			Presence presence = new Presence(Presence.Type.available);
			presence.setFrom(conn.getUser());
			presence.setMode(Presence.Mode.available);
			conn.sendPacket(presence);
			share.setLogined(true);
			share.setJid(conn.getUser());

			// 进入主页面
			handler.sendEmptyMessage(5);
		} catch (Exception ex) {
			// A login failure is only logged. The dialog is already closed, so the user stays on
			// this screen.
			Log.v(TAG, "Exception login=" + ex.getMessage());
		}
			}
		}).start();
	}

	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		// A null connection only shows a toast. A non-null one is kept in conn.
		if (conn != null) {
			this.conn = conn;
		} else {
			Toast.makeText(this, R.string.error_login_server_not_connected,
					Toast.LENGTH_SHORT).show();
		}
	}
}
