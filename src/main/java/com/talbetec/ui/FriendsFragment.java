/*
 * Shows the user's roster as an expandable list of groups and contacts and keeps it current.
 * onResume and every roster broadcast run loadFriends, which reads the groups from the XMPP roster
 * on a background task and passes them to FriendAdapter on the UI thread. The broadcast receiver
 * is registered in onCreate and unregistered in onDestroy, so it covers the fragment's whole
 * lifetime and dispatches to the IFriendList callbacks. Tapping a contact opens a chat with it,
 * and tapping the search box opens a search screen.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.adapter.FriendAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.base.IFriendList;
import com.talbetec.chat.manager.ContacterManager;
import com.talbetec.modle.MyRosterGroup;
import com.talbetec.modle.UserEntity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.tool.SoundNotification;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class FriendsFragment extends BaseFragment implements View.OnClickListener,
		ExpandableListView.OnChildClickListener,IFriendList {
	private String TAG = LogUtils.makeLogTag(FriendsFragment.class);
	protected LinearLayout loadView;
	protected ExpandableListView friends;
	protected FriendAdapter friendAdapter;
	private EditText btn_search;
	private View mContentView;
	/**
	 * Assigned on the background thread in loadFriends; the UI side uses the list passed to
	 * onPostExecute instead.
	 */
	private List<MyRosterGroup> groupsList;
	protected Resources mRes;
	/**
	 * Holds the contact most recently tapped in the list.
	 */
	UserEntity child;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),
				share.getId(), share.getName());

		// These four actions are the only ones the receiver gets, which is what its final branch
		// relies on.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.ROSTER_ADDED);
		filter.addAction(Config.ROSTER_UPDATED);
		filter.addAction(Config.ROSTER_DELETED);
		filter.addAction(Config.ROSTER_PRESENCE_CHANGED);
		getActivity().registerReceiver(rosterReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.friends_layout, null);

		findViews();
		initValues();
		bindEvent();
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadFriends();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(rosterReceiver);
	}

	/**
	 * IMContactService的花名册和状态广播，交给IFriendList回调
	 */
	private BroadcastReceiver rosterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The user extra may be absent; the add and update handlers ignore it,
			// deleteUserReceive checks it for null, and the presence branch runs only when it is
			// present.
			UserEntity user = intent.getParcelableExtra("yun_user");
			if (Config.ROSTER_ADDED.equals(intent.getAction())) {
				addUserReceive(user);
			} else if (Config.ROSTER_UPDATED.equals(intent.getAction())) {
				updateUserReceive(user);
			} else if (Config.ROSTER_DELETED.equals(intent.getAction())) {
				deleteUserReceive(user);
			} else if (user != null) {
				changePresenceReceive(user);
			}
		}
	};

	@Override
	public void findViews() {
		friends = (ExpandableListView) mContentView
				.findViewById(R.id.friendlist);
		btn_search = (EditText) mContentView.findViewById(R.id.search_box);
		loadView = (LinearLayout) mContentView.findViewById(R.id.loading);

	}

	@Override
	public void initValues() {
		mRes = getResources();

		friendAdapter = new FriendAdapter(getActivity());
		friends.setAdapter(friendAdapter);
	}

	@Override
	public void bindEvent() {
		friends.setOnChildClickListener(this);

		btn_search.setOnClickListener(this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		child = friendAdapter.getChild(groupPosition, childPosition);
		Intent chat = new Intent(this.getActivity(), SingleChatActivity.class);
		chat.putExtra("userId", child.getJid());
		chat.putExtra("groupName", friendAdapter.getGroup(groupPosition).getGroupName());
		// Uses the contact's name as the chat title when it is non-empty, otherwise the JID;
		// returning false leaves the click unconsumed.
		if (child.getName() != null && child.getName().length() > 0) {
			chat.putExtra("userName", child.getName());
		} else {
			chat.putExtra("userName", child.getJid());
		}
		this.startActivity(chat);

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {// 触发动作的控件id
		case R.id.user_avatar:
			Intent personInfo = new Intent(getActivity(),
					PersonalInfomation.class);
			this.startActivity(personInfo);
			break;
		// The search box acts as a button here: a tap opens SearchFriend with type Friends.
		case R.id.search_box:
			Intent searchFriend = new Intent(getActivity(), SearchFriend.class);
			searchFriend.putExtra("type", "Friends");
			startActivity(searchFriend);
			break;
		default:
			break;
		}

	}

	public void loadFriends() {

		new AsyncTask<Void, Void, List<MyRosterGroup>>() {

			@Override
			protected List<MyRosterGroup> doInBackground(Void... params) {
				// Stays null when there is no connection or an exception is thrown, which
				// onPostExecute reports as a server connection error.
				List<MyRosterGroup> group = null;
				try {
					XMPPConnection conn = BaseXmpp
							.getConnection(getActivity());
					if (conn != null) {
						// ContacterManager is initialized with the connection before the groups
						// are read from its roster.
						ContacterManager.init(conn);
						groupsList = ContacterManager.getGroupsDefault(conn
								.getRoster());
						group = groupsList;
					}
				} catch (Exception e) {
					Log.v(TAG, "Exception =" + e.getMessage());
				}
				return group;
			}

			@Override
			protected void onPostExecute(List<MyRosterGroup> result) {
				// The loading view is hidden once a load finishes, whether or not it produced
				// data.
				loadView.setVisibility(View.GONE);
				if (result != null) {
					friendAdapter.updateData(result);
				} else {
					Toast.makeText(getActivity(),
							R.string.error_login_server_not_connected,
							Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();

	}

	@Override
	public void addUserReceive(UserEntity user) {
		refreshList();
	}

	@Override
	public void deleteUserReceive(UserEntity user) {
		// With no name the toast shows the JID alone, otherwise the name plus the deletion text; a
		// null user skips both the toast and the refresh.
		if (user != null) {
			Toast.makeText(getActivity(),
					user.getName() == null ? user.getJid() : (user.getName()
							+ "被删除了"), Toast.LENGTH_SHORT).show();
			refreshList();
		}
	}

	@Override
	public void changePresenceReceive(UserEntity user) {
		// The incoming user is compared with the entry ContacterManager.contacters holds for the
		// same JID: an unavailable incoming user whose stored entry is available plays online with
		// the first text, and an available one whose stored entry is unavailable plays outgoing
		// with the second. A JID with no stored entry gets no sound or toast.
		if (!user.isAvailable()) {
			if (ContacterManager.contacters.get(user.getJid()) != null
					&& ContacterManager.contacters.get(user.getJid())
							.isAvailable()) {
				SoundNotification.playSound(getActivity(), R.raw.online);
				Toast.makeText(
						getActivity(),
						user.getName() == null ? user.getJid() : user
								.getName() + "上线了", Toast.LENGTH_SHORT).show();
			}
		}
		if (user.isAvailable()) {
			if (ContacterManager.contacters.get(user.getJid()) != null
					&& !ContacterManager.contacters.get(user.getJid())
							.isAvailable()) {
				SoundNotification.playSound(getActivity(), R.raw.outgoing);
				Toast.makeText(
						getActivity(),
						user.getName() == null ? user.getJid() : user.getName()
								+ "下线了", Toast.LENGTH_SHORT).show();
			}
		}

		// The list is reloaded on every presence event, whether or not a sound played.
		refreshList();
	}

	@Override
	public void updateUserReceive(UserEntity user) {
		Log.v(TAG, "updateUserReceive-------------->");
		refreshList();
	}

	/**
	 * Builds a user carrying the requester's name but only logs and shows a long toast; the entity
	 * is not used afterwards.
	 */
	@Override
	public void subscripUserReceive(String subFrom) {
		UserEntity user = new UserEntity();
		user.setName(subFrom);
		Log.v(TAG, "接收到一個添加好友請求-------------->");
		Toast.makeText(getActivity(), "接收到一個添加好友請求", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Each roster event reloads the whole roster through loadFriends rather than updating single
	 * adapter entries.
	 */
	private void refreshList() {
		loadFriends();
	}
}
