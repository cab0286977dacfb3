/*
 * Searches the XMPP roster for entries whose display name contains the typed text, and lists them.
 * afterTextChanged stores non-empty text in keyword and posts message 1, or posts 2 for an empty
 * box. mHandler then swaps between the result list and the empty-state text, and for message 1 it
 * runs the search directly on the UI thread. Names are compared exactly as typed, with no
 * conversion, and rows have no click handler in this class.
 */
package com.talbetec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.adapter.FriendSearchAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * 搜索单位界面
 * 
 */
public class SearchOrganization extends BaseActivity {

	private String LOGTAG = LogUtils.makeLogTag(SearchOrganization.class);
	private EditText searchEdit;
	private ListView resultList;
	private TextView resultText;
	/**
	 * Set only while the box is non-empty, so the search never sees null or empty text.
	 */
	private CharSequence keyword;
	/**
	 * One list is reused for every search: it is cleared, refilled and handed to the adapter
	 * again.
	 */
	private List<RosterEntry> result;
	private FriendSearchAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext() ,  share.getId() ,  share.getName());
		setContentView(R.layout.search_friend);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		searchEdit = (EditText) findViewById(R.id.search_box);
		resultList = (ListView) findViewById(R.id.searchpersonnel_list);
		resultText = (TextView) findViewById(R.id.searchpersonnel_nulltext);
	}

	@Override
	public void initValues() {
		result = new ArrayList<RosterEntry>();
		adapter = new FriendSearchAdapter(SearchOrganization.this);
		resultList.setAdapter(adapter);
	}

	@Override
	public void bindEvent() {
		searchEdit.addTextChangedListener(inputWatcher);
	}

	TextWatcher inputWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

			if (TextUtils.isEmpty(searchEdit.getText())) {
				mHandler.sendEmptyMessage(2);
			} else {
				// keyword is stored before posting, so the handler's search reads this edit's
				// text.
				keyword = searchEdit.getText().toString();
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// 开始模糊搜索
				resultText.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				searchFriendResult();
				break;
			case 2:
				// 显示文本
				resultList.setVisibility(View.GONE);
				resultText.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Runs synchronously inside handleMessage, so fetching the roster and the match loop block the
	 * UI thread until they finish. The roster is fetched again on every call. Null entries and
	 * entries without a name are skipped. The match is a case-sensitive substring test, so keyword
	 * "Li" matches "Li Ming" but not "li ming".
	 */
	private void searchFriendResult() {
		result.clear();
		Roster roster = BaseXmpp.getConnection(SearchOrganization.this).getRoster();
		List<RosterEntry> EntriesList = getAllEntries(roster);
		
		for (int i = 0; i < EntriesList.size(); i++) {
			if(EntriesList.get(i)!=null&&EntriesList.get(i).getName() !=null&&EntriesList.get(i).getName().contains(keyword)){
				result.add(EntriesList.get(i));
			}
		}
		// The adapter is given the same list object on every search.
		adapter.setResultData(result);
	}
	
	/**
	 * Copies the roster's entries into a new list in iteration order, so the search loop can index
	 * them.
	 */
	public List<RosterEntry> getAllEntries(Roster roster) {
		List<RosterEntry> EntriesList = new ArrayList<RosterEntry>();
		Collection<RosterEntry> rosterEntry = roster.getEntries();
		Iterator<RosterEntry> i = rosterEntry.iterator();
		while (i.hasNext()) {
			EntriesList.add(i.next());
		}
		return EntriesList;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event still reaches the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
