/*
 * Shows one contact's profile and offers chat, nickname editing, moving the contact to another
 * group and removing it from the roster. onCreate runs findViews, initValues and bindEvent in that
 * order, so the views exist before initValues reads the intent extras, posts a Volley POST for the
 * profile and calls asyncCreateXMPPConnection. The success listener fills the views through
 * updateUserInfo and keeps the returned entity in card, which the chat button later reads for the
 * display name. Removal sends a roster IQ on a worker thread and reports the reply back to the UI
 * thread through myHandler.
 */
package com.talbetec.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.talbetec.base.BaseConnectActivity;
import com.talbetec.modle.UserEntity;
import com.talbetec.modle.UserEntityResponse;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;
import com.talbetec.view.EditDialog;
import com.talbetec.view.MenuPopView;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class FriendInfo extends BaseConnectActivity implements View.OnClickListener {
	private TextView view_title;
	public Button btn_item_title;
	private ImageButton fun_back, btn_chat, btn_fun_more;
	public ImageView menu_btn_right;
	private ImageView icon_user_sex, icon_user, user_avatar;
	private TextView user_name, user_age, user_sigin, user_real_name,
			user_school, user_class, user_interest_coursem, user_interest;
	private MenuPopView pop;
	private String TAG = LogUtils.makeLogTag(FriendInfo.class);
	private SharePreferenceUtil share;
	private String userId;
	/**
	 * Starts as an empty UserEntity so the chat button still has an object to read before the
	 * profile arrives; updateUserInfo replaces it with the server's entity.
	 */
	private UserEntity card;
	private String url;
	private RequestQueue mQueue;
	private String groupName;
	/**
	 * Set by onConnectionFinished when a non-null connection is delivered, and read by the removal
	 * thread, which fetches one from BaseXmpp itself if it is still null.
	 */
	private XMPPConnection conn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A local SharePreferenceUtil is used here only to pass the stored id and name to
		// CrittercismTool; initValues creates the field instance later.
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(this.getApplicationContext(),
				share.getId(), share.getName());

		setContentView(R.layout.friend_info_layout);
		Log.v(TAG, "onCreate---------");
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_chat = (ImageButton) findViewById(R.id.btn_chat);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_more);
		view_title = (TextView) findViewById(R.id.view_title);
		icon_user_sex = (ImageView) findViewById(R.id.icon_user_sex);
		icon_user = (ImageView) findViewById(R.id.icon_user);
		user_avatar = (ImageView) findViewById(R.id.user_avatar);
		user_name = (TextView) findViewById(R.id.user_name);
		user_age = (TextView) findViewById(R.id.user_age);
		user_sigin = (TextView) findViewById(R.id.user_sigin);
		user_real_name = (TextView) findViewById(R.id.user_real_name);
		user_school = (TextView) findViewById(R.id.user_school);
		user_class = (TextView) findViewById(R.id.user_class);
		user_interest_coursem = (TextView) findViewById(R.id.user_interest_coursem);
		user_interest = (TextView) findViewById(R.id.user_interest);
		btn_chat.setVisibility(View.VISIBLE);

	}

	@Override
	public void initValues() {
		Log.v(TAG, "initValues---------");
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		view_title.setText(getString(R.string.titile_friend_information));
		// userId is the contact's full address: loadUserInfo sends only its local part, while
		// removeFriend and the chat screen get it whole.
		userId = getIntent().getStringExtra("userId");
		groupName = getIntent().getStringExtra("groupName");
		card = new UserEntity();
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_person_info);
		// Both calls depend on userId, mQueue and url being set above, so they must stay after
		// those assignments.
		loadUserInfo();
		asyncCreateXMPPConnection();
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_chat.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
		// Any touch on the window closes an open menu; returning false lets the touch still reach
		// the views underneath.
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (pop != null && pop.isShowing()) {
					pop.dismissPopView();
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {// 触发动作的控件id
		case R.id.btn_fun_back:
			FriendInfo.this.finish();
			break;
		case R.id.btn_fun_more:
			// The menu is built once on the first press and reused afterwards; pressing again
			// while it shows closes it, so the button toggles the menu.
			if (pop == null) {
				pop = new MenuPopView(this, R.layout.pop_friend_more_fun,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pop.setItemOnClickListener(popClickListener);
			}
			if (pop != null && pop.isShowing()) {
				pop.dismissPopView();
			} else if (pop != null && !pop.isShowing()) {
				pop.showPopViewAsDropDown(v, -5, 5);
			}
			break;
		case R.id.btn_chat:
			Intent intent = new Intent(this, SingleChatActivity.class);
			// CLEAR_TOP together with SINGLE_TOP brings an existing chat screen on the back stack
			// to the front instead of stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("userId", userId);
			// Falls back to the account user name when card has no real name, for example when the
			// chat button is pressed before the profile has loaded.
			intent.putExtra("userName", card.getName() == null ? card
					.getUserName() : card.getName());
			this.startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Menu item 1 edits the displayed nickname, item 2 opens MoveFriend with the current group so
	 * it can be changed, and item 3 removes the contact; other ids do nothing.
	 */
	View.OnClickListener popClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {// 触发动作的控件id
			case R.id.btn_fun_1:
				showEditNickNameDialog();
				break;
			case R.id.btn_fun_2:
				Intent move = new Intent(FriendInfo.this, MoveFriend.class);
				move.putExtra("userId", userId);
				move.putExtra("groupName", groupName);
				FriendInfo.this.startActivity(move);
				break;
			case R.id.btn_fun_3:
				removeFriend(userId);
				break;

			}

		}
	};

	/** 加载用户信息 */
	private void loadUserInfo() {
		Map<String, String> params = new HashMap<String, String>();
		// username is the part of userId before the host, so u1@host is sent as u1.
		params.put("act", "110");
		params.put("username", StringUtils.parseName(userId));
		GsonRequest<UserEntityResponse> request = new GsonRequest<UserEntityResponse>(
				Request.Method.POST, url, params, UserEntityResponse.class,
				dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();

	}

	// 服务端请求成功后调用
	private Response.Listener<UserEntityResponse> dataSuccessListener() {
		return new Response.Listener<UserEntityResponse>() {
			@Override
			public void onResponse(UserEntityResponse response) {
				Log.v(TAG, "response =" + response);
				// A null body or one whose isSuccess is false shows the generic query error; only
				// a success is rendered.
				if (response != null && response.isSuccess()) {
					updateUserInfo(response.getUserEntity());
				} else {
					Toast.makeText(FriendInfo.this, R.string.query_info_error,
							Toast.LENGTH_SHORT).show();
				}

			}
		};
	}

	// 服务端请求出错后调用
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// Only network and timeout failures produce a toast; any other VolleyError type
				// shows nothing to the user.
				if (error instanceof NetworkError) {
					Toast.makeText(FriendInfo.this,
							R.string.server_cannot_connent, Toast.LENGTH_SHORT)
							.show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(FriendInfo.this, R.string.time_out,
							Toast.LENGTH_SHORT).show();
				}
			}

		};
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the UI thread, so the removal thread can post what=1 for a RESULT reply and
	 * what=2 for an ERROR reply and have the toast shown on the UI.
	 */
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(FriendInfo.this, "删除好友成功！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(FriendInfo.this, "删除好友失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 删除好友
	 * 
	 * @param jid
	 */
	private void removeFriend(final String jid) {
		// Returns early only when both groupName and jid are null; if either one is set the
		// removal goes ahead.
		if(groupName == null && jid == null){
			return;
		}
		new Thread() {
			public void run() {
				// Covers the case where onConnectionFinished has not delivered a connection yet.
				if (conn == null) {
					conn = BaseXmpp.getConnection(FriendInfo.this);
				}

				RosterPacket packet = new RosterPacket();
				packet.setType(IQ.Type.SET);
				// A roster item of type remove inside a SET IQ asks the server to delete that
				// contact; the display name is passed as null because removal needs only the
				// address.
				RosterPacket.Item item = new RosterPacket.Item(jid, null);
				item.setItemType(RosterPacket.ItemType.remove);
				packet.addRosterItem(item);
				// The collector is registered before sending and matches on this packet's ID, so
				// the server reply cannot arrive before something is listening for it.
				PacketCollector collector = conn
						.createPacketCollector(new PacketIDFilter(packet
								.getPacketID()));
				conn.sendPacket(packet);
				// Blocks this worker thread for at most Smack's reply timeout; cancel then
				// unregisters the collector whether or not a reply came.
				IQ status = (IQ) collector.nextResult(SmackConfiguration
						.getPacketReplyTimeout());
				collector.cancel();
				// If no reply arrives within the timeout, no message is posted and the user sees
				// no toast.
				if (status != null) {
					Log.v(TAG, "status=" + status.toXML());
					Log.v(TAG, "status=" + status.getType());
					if (status.getType().equals(IQ.Type.ERROR)) {
						myHandler.sendEmptyMessage(2);
					} else if (status.getType().equals(IQ.Type.RESULT)) {
						myHandler.sendEmptyMessage(1);
					}
				}

			}
		}.start();
	}

	/** 更新用户信息 */
	private void updateUserInfo(UserEntity card) {
		// Stores the entity for the chat button; the name view shows the JID when the entity has
		// no name.
		this.card = card;
		user_name.setText(card.getName() == null ? card.getJid() : card
				.getName());
		// 头像设置
		String url = new StringBuilder(getString(R.string.http_avatar_url))
				.append(card.getPortrait()).toString();
		if (ImageCacheManager.getInstance().getImageLoader() != null) {
			SquareImageListener listener = new SquareImageListener(user_avatar,
					this);
			listener.setDefaultImage(R.drawable.user_avatar_default);
			ImageCacheManager.getInstance().getImageLoader().get(url, listener);
		}
		// A sex value of "0" selects the boy icons; null or any other value selects the girl
		// icons.
		if (card.getSex() != null && card.getSex().equals("0")) {// 男
			icon_user_sex.setImageResource(R.drawable.icon_sex_boy);
			icon_user.setImageResource(R.drawable.boy);
		} else {// 女
			icon_user_sex.setImageResource(R.drawable.icon_sex_girl);
			icon_user.setImageResource(R.drawable.girl);
		}
		user_age.setText(card.getAge());
		user_sigin.setText(card.getSignature());
		user_real_name.setText(card.getName());
		user_school.setText(card.getSchoolname());
		user_interest_coursem.setText(card.getInterestNames());
		user_class.setText(card.getDeptName());
		user_interest.setText(card.getFocusStr());
	}

	/**
	 * 编辑备注名称
	 */
	private void showEditNickNameDialog() {
		final EditDialog.Builder customBuilder = new EditDialog.Builder(this);
		customBuilder.setTitle(R.string.edit_new_nickname);
		customBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		customBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The entered text only replaces the displayed real-name view; nothing in
						// this method sends it to the server or roster.
						user_real_name.setText(customBuilder.getInput());
						dialog.dismiss();
					}
				});
		customBuilder.create().show();
	}

	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		// A null result leaves any connection already held in conn unchanged.
		if (conn != null) {
			this.conn = conn;
		}
	}

}
