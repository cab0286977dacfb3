/*
 * Searches the XMPP server's user directory and shows the matching users in a list. A search
 * starts from either search button, or from each text change in the two search fields.
 * searchFriend runs searchUsers on a background thread, stores the rows in listUser and posts
 * SEARCH_FRIEND to mHandler, which updates the views on the main thread. Tapping a result opens
 * AddFriend with that user. The two tabs move the ViewFlipper forward or back, and the next button
 * hands the last search term, kept in userId, to CreateGroup.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talbetec.R;
import com.talbetec.adapter.FindFriendAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.chat.manager.ContacterManager;
import com.talbetec.modle.UserEntity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.SearchEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * 搜索频道
 */
public class FindFriend extends BaseActivity implements OnClickListener, OnItemClickListener {

	private static String TAG = "FindFriend";

	private ViewFlipper filpper;

	private ImageButton btn_back, btn_fun_next;

	private TextView friend_result, group_result;

	private Button tab_left, tab_right;

	private Button search_friend, search_group;

	private SearchEditText edt_friend, edt_group;

	private ListView friends_list;

	private FindFriendAdapter adapter;

	private List<UserEntity> listUser;

	/**
	 * Message code posted to mHandler once a background search has stored its results. The handler
	 * also reacts to the plain codes 3 and 4, which are sent when a search field is emptied.
	 */
	private static final int SEARCH_FRIEND = 0x1;

	private static final int SEARCH_GROUP = 0x2;

	/**
	 * 用户或群组id
	 */
	private String userId;

	/**
	 * 搜索关键词
	 */
	private CharSequence keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.find_friend);
		findViews();
		initValues();
		bindEvent();
	}

	/**
	 * 绑定控件id
	 */
	@Override
	public void findViews() {
		filpper = (ViewFlipper) findViewById(R.id.my_flipper);
		btn_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
		friend_result = (TextView) findViewById(R.id.friend_result_null);
		group_result = (TextView) findViewById(R.id.group_result_null);
		friends_list = (ListView) findViewById(R.id.friends_list);
		tab_left = (Button) findViewById(R.id.tab_left);
		tab_right = (Button) findViewById(R.id.tab_right);
		edt_friend = (SearchEditText) findViewById(R.id.edt_friend);
		edt_group = (SearchEditText) findViewById(R.id.edt_group);
		search_friend = (Button) findViewById(R.id.btn_search_friend);
		search_group = (Button) findViewById(R.id.btn_search_group);
	}

	@Override
	public void initValues() {
		btn_fun_next.setVisibility(View.VISIBLE);
		btn_fun_next.setImageResource(R.drawable.btn_add_group);
		listUser = new ArrayList<UserEntity>();
		adapter = new FindFriendAdapter(this);
		friends_list.setAdapter(adapter);
	}

	@Override
	public void bindEvent() {
		tab_left.setOnClickListener(this);
		tab_right.setOnClickListener(this);
		search_friend.setOnClickListener(this);
		search_group.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_fun_next.setOnClickListener(this);
		// Each watcher gets its field's TYPE, so that emptying the field posts message 3 for the
		// friend field or message 4 for the group field.
		edt_friend.addTextChangedListener(new SearchEdtWatch(TYPE.FRIEND));
		edt_group.addTextChangedListener(new SearchEdtWatch(TYPE.GROUP));
		friends_list.setOnItemClickListener(this);
	}

	private void searchFriend(final String userName) {
		// The XMPP search is a blocking network call, so it runs on a new thread. Its results
		// reach the UI only through mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Log.v(TAG, "BaseXmpp =" + BaseXmpp.getConnection(FindFriend.this));
					Log.v(TAG, "getServiceName =" + BaseXmpp.getConnection(FindFriend.this).getServiceName());
					// The search service address is the connection's service name with "search."
					// in front, so a service name S queries "search.S".
					listUser = searchUsers(BaseXmpp.getConnection(FindFriend.this), "search." + BaseXmpp.getConnection(FindFriend.this).getServiceName(),
							userName);
					// This message is sent only when searchUsers returns normally. An
					// XMPPException or any other exception is only logged and no message is sent,
					// so the views keep their previous state.
					mHandler.sendEmptyMessage(SEARCH_FRIEND);
				} catch (XMPPException e) {
					Log.v(TAG, "XMPPException =" + e.getMessage());
				} catch (Exception e) {
					Log.v(TAG, "Exception =" + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 查询用户
	 * 
	 * @param connection
	 *            XMPPConnection
	 * @param serverDomain
	 *            String
	 * @return List<UserEntity>
	 ***/
	public List<UserEntity> searchUsers(XMPPConnection connection, String serverDomain, String userName) throws XMPPException {
		List<UserEntity> results = new ArrayList<UserEntity>();
		Log.v(TAG, "查询开始..............." + connection.getHost() + connection.getServiceName());
		UserSearchManager usm = new UserSearchManager(connection);
		// The server supplies the search form. The answer form marks the Username, Name and Email
		// fields true and puts the term in the "search" field, asking the server to match the term
		// against those fields.
		Form searchForm = usm.getSearchForm(serverDomain);
		Form answerForm = searchForm.createAnswerForm();
		answerForm.setAnswer("Username", true);
		answerForm.setAnswer("Name", true);
		answerForm.setAnswer("Email", true);
		answerForm.setAnswer("search", userName);
		ReportedData data = usm.getSearchResults(answerForm, serverDomain);
		Iterator<ReportedData.Row> it = data.getRows();
		ReportedData.Row row = null;
		// Each row becomes one UserEntity, built from the first value of its jid, Username, Name
		// and Email columns. A row lacking one of these throws, which ends the whole search in
		// searchFriend's catch.
		while (it.hasNext()) {
			UserEntity user = new UserEntity();
			row = it.next();
			user.setJid(row.getValues("jid").next().toString());
			user.setUserName(row.getValues("Username").next().toString());
			user.setName(row.getValues("Name").next().toString());
			user.setEmail(row.getValues("Email").next().toString());
			System.out.println(row.getValues("Username").next());
			results.add(user);
		}
		return results;
	}

	/**
	 * The Handler is created during construction on the main thread, so handleMessage runs there
	 * and may touch the views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_FRIEND:
				// A null or empty result hides the list and shows the friend no-result text.
				// Otherwise the adapter receives the new list and is told to redraw.
				if (listUser != null && listUser.size() > 0) {
					friend_result.setVisibility(View.GONE);
					friends_list.setVisibility(View.VISIBLE);
					adapter.setResultData(listUser);
					adapter.notifyDataSetChanged();
				} else {
					friend_result.setVisibility(View.VISIBLE);
					friends_list.setVisibility(View.GONE);
				}
				break;
			case 3:// 提示无结果
				friend_result.setVisibility(View.VISIBLE);
			case 4:
				group_result.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			// userId holds the last term entered through a search button and is null if no search
			// button has been pressed. The activity finishes after starting CreateGroup.
			Intent group = new Intent(this, CreateGroup.class);
			group.putExtra("userId", userId);
			startActivity(group);
			finish();
			break;
		case R.id.tab_left:
			// The left tab highlights itself and advances the flipper with the push-left
			// animation. The right tab below mirrors this with showPrevious.
			tab_left.setBackgroundResource(R.drawable.tab_button_p);
			tab_right.setBackgroundResource(R.drawable.tab_button);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
			filpper.setAnimation(anim);
			filpper.showNext();
			break;
		case R.id.tab_right:
			tab_left.setBackgroundResource(R.drawable.tab_button);
			tab_right.setBackgroundResource(R.drawable.tab_button_p);
			Animation anima = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
			filpper.setAnimation(anima);
			filpper.showPrevious();
			break;
		case R.id.btn_search_friend:
			userId = edt_friend.getText().toString().trim();
			searchFriend(userId.trim());
			break;
		case R.id.btn_search_group:
			userId = edt_group.getText().toString().trim();
			searchFriend(userId);
			break;
		default:
			break;
		}
	}

	private void addFriend() {
		userId = edt_friend.getText().toString().trim();
		UserEntity user = new UserEntity();
		user.setJid(userId);
		ContacterManager.addUserToGroup(user, "", BaseXmpp.getConnection(this));
	}

	private void addGroup() {

	}

	public static enum TYPE {
		FRIEND, GROUP
	}

	class SearchEdtWatch implements TextWatcher {

		private TYPE type;

		public SearchEdtWatch(TYPE type) {
			this.type = type;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			keyword = s;
			Log.v(TAG, "keyword = " + String.valueOf(keyword));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty field posts 3 or 4 depending on type. Any other change starts a new search,
			// so each edit fires its own background search. keyword was set in onTextChanged,
			// which runs first, so it holds the same text as s.
			if (TextUtils.isEmpty(s)) {
				if (type == TYPE.FRIEND) {
					mHandler.sendEmptyMessage(3);
				} else {
					mHandler.sendEmptyMessage(4);
				}
			} else {
				Log.v(TAG, "TYPE = FRIEND");
				if(type == TYPE.FRIEND){
					searchFriend(keyword.toString());
				}else{
					searchFriend(keyword.toString());
				}
				
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		Intent intent = new Intent(this, AddFriend.class);
		// location indexes listUser directly, which matches the rows shown because the handler
		// gives that same list to the adapter.
		intent.putExtra("User", listUser.get(location));
		startActivity(intent);
	}

}
