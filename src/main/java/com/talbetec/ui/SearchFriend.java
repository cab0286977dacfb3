/*
 * Lets the user filter their XMPP roster by typing a name, then open a chat with a match. Each
 * edit stores the text in keyword, and afterTextChanged posts message 1 (non-empty box) or 2
 * (empty box) to mHandler. The handler swaps between the result list and the empty-state text, and
 * for message 1 it starts a background search that matches on pinyin. The search result becomes
 * both resultData and the adapter's data, so a tapped row position indexes resultData to pick the
 * contact for SingleChatActivity. The roster is read only when the launching intent's "type" extra
 * is "Friends", ignoring case.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.adapter.FriendSearchAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.ChineseToPinyin;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * 搜索好友界面
 * 
 */
public class SearchFriend extends BaseActivity implements
		OnItemClickListener {

	private String LOGTAG = "SearchFriend";
	private EditText searchEdit;
	private ListView resultList;
	private TextView resultText;
	/**
	 * Written on the UI thread by onTextChanged and read later by the background search, which
	 * uses whatever text is current when it runs.
	 */
	private CharSequence keyword;
	private List<RosterEntry> resultData;
	private FriendSearchAdapter adapter;
	/**
	 * Only the value "Friends", in any case, makes the search read the roster. Any other value
	 * leaves the candidate list empty, so every search returns no rows.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext() ,  share.getId() ,  share.getName());
		// The layout must be set before findViews, and initValues needs the resultList that
		// findViews assigns, so these calls must keep this order.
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
		type  = getIntent().getStringExtra("type");
		resultData = new ArrayList<RosterEntry>();
		adapter = new FriendSearchAdapter(SearchFriend.this);
		resultList.setAdapter(adapter);
	}

	@Override
	public void bindEvent() {
		searchEdit.addTextChangedListener(inputWatcher);
		resultList.setOnItemClickListener(this);
	}

	TextWatcher inputWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// afterTextChanged runs after this for the same edit, so keyword already holds the new
			// text when message 1 starts a search.
			keyword = s;
			Log.v(LOGTAG, "keyword = " + keyword);

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(searchEdit.getText())) {
				// An empty box shows the empty-state text and starts no search. The list is only
				// hidden, not cleared.
				mHandler.sendEmptyMessage(2);
			} else {
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there and may touch
	 * views. Any message code other than 1 or 2 is ignored.
	 */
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
	 * Clears the previous results, then builds the new result list on a background thread. Each
	 * edit to a non-empty box calls this again, so several searches can be in flight at once; each
	 * fills its own list.
	 */
	private void searchFriendResult() {
		resultData.clear();
		new AsyncTask<Void, Void, List<RosterEntry>>() {
			@Override
			protected List<RosterEntry> doInBackground(Void... params) {
				List<RosterEntry> found = new ArrayList<RosterEntry>();
				List<RosterEntry> EntriesList = new ArrayList<RosterEntry>();

				if (type.length() > 0 && type.equalsIgnoreCase("Friends")) {
					// The connection's roster entries are copied into an indexable list for the
					// match loop below.
					Roster roster = BaseXmpp.getConnection(SearchFriend.this).getRoster();
					EntriesList = getAllEntries(roster);
				} 

				// The trimmed keyword and each entry name are converted to pinyin and matched as a
				// case-sensitive substring. For example, "  ab " is trimmed to "ab" before
				// conversion.
				String name = ChineseToPinyin.convertToPinYin(keyword.toString()
								.trim());
				for (int i = 0; i < EntriesList.size(); i++) {
					String target;
					// Entries without a name are compared as the empty string rather than
					// converted.
					if (EntriesList.get(i).getName() == null) {
						target = "";
					} else {
						target = ChineseToPinyin.convertToPinYin(EntriesList.get(i).getName());
					}
					Log.v(LOGTAG, "target =" + target);
					// String.contains is case-sensitive: a keyword whose pinyin is "zhang" matches
					// a name whose pinyin is "zhangsan", but "Zhang" would not.
					if (target.contains(name)) {
						found.add(EntriesList.get(i));
					}
				}
				return found;
			}

			@Override
			protected void onPostExecute(List<RosterEntry> result) {
				super.onPostExecute(result);
				// The results replace resultData only after the background pass ends, on the UI
				// thread.
				resultData = result;
				// The adapter receives the same list object that onItemClick later reads, so row
				// positions line up with indexes into resultData.
				adapter.setResultData(resultData);
			}
		}.execute();

	}

	/**
	 * Copies the roster's entry collection into a new list in iteration order, so entries can be
	 * read by position.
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
		// Back finishes the activity, and the event still goes on to the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int location,
			long arg3) {
		 // Positions at or past the end of resultData are ignored, so only rows backed by a result
		 // open a chat.
		 if (location < resultData.size()) {
			Intent chat = new Intent(SearchFriend.this,
					SingleChatActivity.class);
			// The entry's user address and display name are passed to SingleChatActivity. This
			// screen then finishes, so Back does not return to the search.
			chat.putExtra("userId", resultData.get(location).getUser());
			chat.putExtra("userName", resultData.get(location).getName());
			startActivity(chat);
			finish();
		 } 
	}

}
