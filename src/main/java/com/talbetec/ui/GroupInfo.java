/*
 * Shows one multi-user chat room's name, subject and description, using the room JID passed in the
 * intent. onCreate binds the views, reads the extras and asks the base activity for an XMPP
 * connection. The connection comes back through onConnectionFinished, which stores it and runs
 * loadRoomInfo, or shows a toast when there is none. A header button toggles a drop-down menu. Its
 * first item opens the member page for the same room, and any touch on the window closes the menu.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.base.BaseConnectActivity;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.MenuPopView;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * 群聊详细信息页面
 * */
public class GroupInfo extends BaseConnectActivity implements
	View.OnClickListener {

	private String TAG = GroupInfo.class.getSimpleName();
	/**
	 * Created lazily on the first "more" click, so it stays null until then; the touch listener
	 * and closePopMenu check for that.
	 */
	private MenuPopView pop;
	private PopupWindow mPopupWindow = null;
	private TextView view_title;
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private TextView room_name;
	private TextView room_subject;
	private TextView room_description;
	
	/**
	 * These defaults are overwritten in initValues by getStringExtra, which returns null when the
	 * extra is absent.
	 */
	private String roomId = "";
	private String roomName = "";
	/**
	 * Set only in onConnectionFinished; loadRoomInfo runs after it is assigned.
	 */
	private XMPPConnection conn = null;
	private RoomInfo roomInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this,Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		// The layout must be set before findViews, since findViewById searches the inflated
		// content.
		setContentView(R.layout.group_info);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_more);
		view_title = (TextView) findViewById(R.id.view_title);
		
		room_name = (TextView) findViewById(R.id.room_name);
		room_subject= (TextView) findViewById(R.id.room_subject);
		room_description= (TextView) findViewById(R.id.room_description);
		
	}

	@Override
	public void initValues() {
		view_title.setText(R.string.group_info);
		
		roomId = getIntent().getStringExtra("roomId");
		roomName = getIntent().getStringExtra("roomName");
		
		// The result arrives later in onConnectionFinished, after findViews has already filled the
		// text view fields.
		asyncCreateXMPPConnection();
	}
	
	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
		
		// Any touch on the window closes an open menu. Returning false leaves the event
		// unconsumed, so normal touch handling continues.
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
	
	/**
	 * 获取群聊信息
	 * */
	private void loadRoomInfo(){
		try {
			// A null or empty room id skips the query, and the text views keep their layout text.
			if (roomId != null && roomId.length() > 0) {
				// Sends a service-discovery info query to the room and blocks the calling thread
				// until the reply arrives or times out.
				roomInfo = MultiUserChat.getRoomInfo(conn, roomId);
				room_name.setText(StringUtils.parseName(roomId));
				room_subject.setText(roomInfo.getSubject());
				room_description.setText(roomInfo.getDescription());
			}
		} catch (XMPPException e) {
			Log.v(TAG, "XMPPException " + e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_more:
			// The menu is built once, at wrap-content size, and its item listener is attached at
			// that time.
			if (pop == null) {
				pop = new MenuPopView(this, R.layout.group_info_headmenu,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pop.setItemOnClickListener(popClickListener);
			}
			// A second click on the same button closes the menu instead of opening it again.
			if (pop.isShowing()) {
				pop.dismissPopView();
			} else {
				pop.showPopViewAsDropDown(v, -5, 5);
			}
			break;
		}
	}
	
	/**
	 * 弹出菜单项点击事件
	 **/
	View.OnClickListener popClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The menu is closed before leaving. The member page receives only roomId, which it
			// treats as its target room.
			case R.id.btn_fun_1://查看成员
				closePopMenu();
				Intent toSetFun = new Intent(GroupInfo.this, GroupMenbers.class);
				toSetFun.putExtra("roomId", roomId);
				startActivity(toSetFun);
				break;
			case R.id.btn_fun_2:
				closePopMenu();
				// Only shows a short message; nothing is sent to the server here.
				makeTextShort("入群成功");
				break;
			}
		}

	};
	
	/**
	 * 关闭弹出Menu
	 * */
	private void closePopMenu() {
		// Does nothing when the menu was never created or is already hidden.
		if (pop != null && pop.isShowing()) {
			pop.dismissPopView();
		}
	}
	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		// A null connection means none could be obtained; the room fields are left untouched.
		if (conn != null) {
			this.conn = conn;
			loadRoomInfo();
		} else {
			Toast.makeText(
					GroupInfo.this,
					R.string.error_login_server_not_connected,
					Toast.LENGTH_SHORT).show();
		}
	}

}
