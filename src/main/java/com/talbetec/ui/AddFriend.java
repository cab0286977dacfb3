/*
 * Sends a friend request to the user passed in the intent extra "User", and lets the person pick
 * or create a roster group first. initValues shows the name part of that user's JID and loads the
 * group list from the XMPP roster. Tapping a row stores its name in groupName, which the OK button
 * hands to addFriend. addFriend adds a roster entry and sends a subscribe presence, and every path
 * through it finishes the activity.
 */
package com.talbetec.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.adapter.GroupListAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.chat.manager.ContacterManager;
import com.talbetec.modle.UserEntity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.EditDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class AddFriend extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private String TAG = LogUtils.makeLogTag(AddFriend.class);
	private EditText nickNameView;
	private TextView user_name;
	private UserEntity user;
	private ImageButton btn_add_group;
	private Button btn_cancel, btn_ok;
	private ListView group_list;
	private List<String> groups = new ArrayList<String>();
	private GroupListAdapter adapter;
	private TextView view_title;
	/**
	 * Stays empty until a group row is tapped; while it is empty, addFriend creates the entry with
	 * no group.
	 */
	private String groupName = "";
	/**
	 * Kept across calls to addFriend; each call that has a group appends to it before it is turned
	 * into the array given to createEntry.
	 */
	private final List<String> groupNames = new ArrayList<String>();
	private static final int REFLSH_GROUP_SPINNER = 0;	

	/**
	 * Centres the window 20 pixels below the middle, at 90% of the display width and 80% of its
	 * height; for example, a 1080x1920 display gives 972x1536.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		View view = getWindow().getDecorView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();

		lp.gravity = Gravity.CENTER;
		lp.x = 0;
		lp.y = 20;

		lp.width = (int) (dm.widthPixels * 0.9);
		lp.height = (int) (dm.heightPixels * 0.8);
		getWindowManager().updateViewLayout(view, lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册Crash错误跟踪
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.add_friend);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		btn_add_group = (ImageButton) findViewById(R.id.btn_add_group);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		view_title = (TextView) findViewById(R.id.view_title);
		user_name = (TextView) findViewById(R.id.user_name);
		group_list = (ListView) findViewById(R.id.group_list);
		nickNameView = (EditText) findViewById(R.id.nickName);
	}

	@Override
	public void initValues() {
		view_title.setText(R.string.add_friend);
		Intent intent = getIntent();
		user = (UserEntity) intent.getParcelableExtra("User");
		if (user != null) {
			Log.v(TAG, "user ="+user.getJid());
			// parseName keeps the part of the JID before '@', so name@host/res shows as name.
			user_name.setText(StringUtils.parseName(user.getJid()));
		}
		adapter = new GroupListAdapter(this);
		group_list.setAdapter(adapter);
		loadGroupData();

	}

	@Override
	public void bindEvent() {
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		btn_add_group.setOnClickListener(this);
		group_list.setOnItemClickListener(this);
	}

	/**
	 * Index 0 is always the local "my friends" label, followed by each roster group in the order
	 * ContacterManager returns them; choosing row 0 therefore passes that label to addFriend as
	 * the group name.
	 */
	private void loadGroupData() {
		XMPPConnection connection = BaseXmpp.getConnection(this);
		List<RosterGroup> groupsList = ContacterManager.getGroups(connection.getRoster());
		groups.add(getString(R.string.my_friends));
		for (int i = 0; i < groupsList.size(); i++) {
			groups.add(groupsList.get(i).getName());
		}
		// The adapter refresh is posted to myHandler, which was created with the activity on the
		// main thread, so the update runs there.
		myHandler.sendEmptyMessage(REFLSH_GROUP_SPINNER);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_group:
			showCreateGroupDialog();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			addFriend(user, groupName.toString());
			break;

		}
	}

	/**
	 * Returns true only when the JID was not yet in the roster and both createEntry and the
	 * subscribe presence succeeded. An exception is shown as a toast and yields false, and a JID
	 * that is already a contact shows its own toast.
	 */
	public boolean addFriend(UserEntity user, String group) {
		boolean state = false;
		XMPPConnection connection = BaseXmpp.getConnection(this);
		Roster roster = connection.getRoster();
		String jid = user.getJid();
		Log.v(TAG, "jid =="+jid);
		if (!roster.contains(jid)) {
			try {
				// A non-empty group is appended to groupNames and passed as the group array;
				// otherwise the entry is created with a null group array.
				if (group != null &&group.length()>0) {
					groupNames.add(group);
					roster.createEntry(jid, user.getName(), groupNames.toArray(new String[groupNames.size()]));
				} else {
					roster.createEntry(jid, user.getName(), null);
					roster.getEntry(jid);
				}
				// An explicit subscribe presence is sent so that the contact receives the request.
				Presence subscribe = new Presence(Presence.Type.subscribe);
				subscribe.setTo(jid);
				connection.sendPacket(subscribe);
				Toast.makeText(this, R.string.send_friend_request, Toast.LENGTH_SHORT).show();
				finish();
				state = true;
			} catch (Exception e) {
				 Toast.makeText(this, R.string.add_friend_failed, Toast.LENGTH_SHORT).show();
				 Log.v(TAG, "Exception ="+e.getMessage());
				 finish();
				
			}
			
		}else {
			Toast.makeText(this, R.string.friend_existed, Toast.LENGTH_SHORT).show();
			finish();
		}
		return state;
	}

	public void createContact(String account, String jid, String alias, Collection<String> groups) {
		RosterPacket rosterPacket = new RosterPacket();
		rosterPacket.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(jid, alias);
		// Groups that are blank after trimming are left off the item.
		for (String group : groups) {
			if (group.trim().length() > 0)
				item.addGroupName(group);
		}
		rosterPacket.addRosterItem(item);
	}

	private void showCreateGroupDialog() {
		final EditDialog.Builder customBuilder = new EditDialog.Builder(this);
		customBuilder.setTitle(R.string.create_group);
		customBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Updates the local list and the adapter first, then creates the group on the server
		// through NewGroup.
		customBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				groups.add(customBuilder.getInput());
				group_list.setSelection(groups.size() - 1);
				adapter.setGroupList(groups);
				NewGroup(customBuilder.getInput());
				dialog.dismiss();
			}
		});
		customBuilder.create().show();
	}

	/**
	 * Does nothing without a connection; it creates the roster group only when no group with that
	 * name exists, and otherwise shows a toast.
	 */
	private void NewGroup(String groupName) {
		XMPPConnection connection = BaseXmpp.getConnection(this);
		if (connection != null) {
			if (connection.getRoster().getGroup(groupName) == null) {
				connection.getRoster().createGroup(groupName);
			} else {
				Toast.makeText(this, R.string.group_existed, Toast.LENGTH_SHORT).show();
	
			}
		}
	}
	
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 这里用于通知更新界面
				case REFLSH_GROUP_SPINNER:
					adapter.setGroupList(groups);
					break;
			}
		}
	};
	

	/**
	 * Calls adapter.init, then marks the tapped position in the adapter's static isSelected map
	 * and redraws the list, so groupName follows the tapped row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.init();
		GroupListAdapter.isSelected.put(position, true);
		adapter.notifyDataSetChanged();
		groupName = groups.get(position);
	}

}
