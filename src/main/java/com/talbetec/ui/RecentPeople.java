/*
 * Fragment that lists recent contacts from RecentContactDao through a RecentPeopleAdapter. Through
 * addFriend, it also adds a message row stamped with the current time. onCreateView inflates the
 * layout, builds the adapter in findViews and fills it once in initValues via loadData.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talbetec.R;
import com.talbetec.adapter.RecentPeopleAdapter;
import com.talbetec.base.AddFriendListener;
import com.talbetec.db.RecentContactDao;
import com.talbetec.modle.RecentContact;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.Calendar;

public class RecentPeople extends Fragment implements View.OnClickListener, AddFriendListener {

	private View mContentView;
	private RecentPeopleAdapter adapter;
	private ListView session_list;
	private RecentContactDao db;
	private String TAG = LogUtils.makeLogTag(RecentPeople.class);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new RecentContactDao(getActivity());
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		// init Crittercism service
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.recent_people_layout, null);
		findViews();
		bindEvent();
		initValues();
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "------onResume ---------");

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void findViews() {
		session_list = (ListView) mContentView.findViewById(R.id.session_list);
		// The adapter is created here because initValues runs after this and loadData adds rows to
		// it.
		adapter = new RecentPeopleAdapter(getActivity());
		session_list.setAdapter(adapter);
	}

	public void initValues() {
		loadData();
	}

	public void bindEvent() {

	}

	@Override
	public void onClick(View v) {

	}

	public void loadData() {
		// A new RecentContactDao replaces the one made in onCreate on every load.
		db = new RecentContactDao(getActivity());
		adapter.addContactList(db.queryRecentContact());
	}

	private void addMessage(String msg) {
		Log.v(TAG, "addMessage =");
		RecentContact message = new RecentContact();
		message.setMsgContent(msg);
		message.setViewType(RecentPeopleAdapter.TYPE_MESSAGE);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Hour and minute are not zero-padded, so 9:05 becomes "9:5".
		message.setMsgTime(cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
		Log.v(TAG, "message =" + message);
		adapter.addMessage(message);
	}

	@Override
	public void addFriend(String from) {
		// The sender string becomes the content of the new message row.
		Log.v(TAG, "addFriend =" + from);
		addMessage(from);
	}

}
