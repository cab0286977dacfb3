package com.talbetec.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.adapter.FriendGroupAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.chat.manager.ContacterManager;
import com.talbetec.modle.VCard;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;

/**
 * Moves one roster entry (userId) from its current group (groupName) to a group picked from the
 * list. Both values come from the launching intent.
 */
public class MoveFriend extends BaseActivity implements View.OnClickListener {
	private String TAG = "MoveFriend";

	private ImageButton fun_back, fun_next;
	private TextView view_title;
	private FriendGroupAdapter adapter;
	private ListView group_list;
	private List<RosterGroup> groupsList;
	private String userId;
	Roster roster;
	private String groupName;// 移动好友的原始分组
	private RosterGroup groupDes;
	/**
	 * Defaults to 0, so the first group is the target if "next" is pressed before any row is
	 * tapped.
	 */
	private int selectIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this,Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),share.getId(),share.getName());
		setContentView(R.layout.move_friend);
		findViews();
		initValues();
		bindEvent();
	}

	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		group_list = (ListView) findViewById(R.id.group_list);
	}

	public void initValues() {
		groupName = this.getIntent().getStringExtra("groupName");
		view_title.setText(R.string.titile_move_friend);
		userId = this.getIntent().getStringExtra("userId");
		adapter = new FriendGroupAdapter(this);
		groupsList = new ArrayList<RosterGroup>();
		// loadGroupData replaces groupsList with the roster's groups, so the empty list created
		// above is discarded before setList runs again.
		loadGroupData();
		adapter.setList(groupsList);
		group_list.setAdapter(adapter);
	}

	public void bindEvent() {
		fun_back.setOnClickListener(this);
		fun_next.setOnClickListener(this);
		group_list.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			moveFriends();
			break;
		}
	}

	/**
	 * 加载好友组群
	 */
	private void loadGroupData() {
		// The roster is read once here and kept for moveFriends.
		roster = BaseXmpp.getConnection(this).getRoster();
		groupsList = ContacterManager.getGroups(roster);
		adapter.setList(groupsList);
		adapter.setRoster(roster);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			selectIndex = position;
			adapter.setSelectIndex(selectIndex);
		}
	};
	
	/**
	 * 移动好友
	 */
	private void moveFriends() {
		// The entry is removed from the old group before it is added to the new one. If the
		// removal throws, the add is skipped and the entry stays in its old group; a step that throws
		// is told as a failed move. When the intent names no group of the roster (a profile opened
		// from a recent contact, or a friend in no group, listed under the default label), the entry
		// leaves the groups it is in.
		groupDes = groupsList.get(selectIndex);
		RosterGroup groupPre = groupName == null ? null : roster.getGroup(groupName);
		RosterEntry entry = roster.getEntry(userId);
		try {
			for (RosterGroup old : groupPre != null ? Collections.singletonList(groupPre) : entry.getGroups()) {
				old.removeEntry(entry);
				// addEntry copies the entry's groups: wait for the roster push that removes the old one
				while (old.contains(entry)) {
					Thread.sleep(50);
				}
			}
			groupDes.addEntry(entry);
			this.makeTextShort("移动好友成功！");
		} catch (XMPPException e) {
			e.printStackTrace();
			this.makeTextShort("移动好友失败！");
		} catch (Exception e) {
			e.printStackTrace();
			Log.v(TAG, "moveFriends Exception=" + e.getMessage());
			this.makeTextShort("移动好友失败！");
		}
	}

	public void getUserInfo() {
		VCard vcard = new VCard();
		try {
			vcard.load(BaseXmpp.getConnection(this), userId);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
}
