/*
 * Lists validation messages, read once through RecentContactDao.queryAuthMessage, in an
 * AuthMsgAdapter, with a back button that finishes the screen. onCreate sets the layout, then runs
 * findViews, initValues and bindEvent. The query runs inside initValues on the calling thread, so
 * the list reloads only when the activity is created again.
 */
package com.talbetec.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.adapter.AuthMsgAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.db.RecentContactDao;
import com.talbetec.modle.RecentContact;

import java.util.ArrayList;
import java.util.List;

public class AuthMsgList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
 
	ListView msgList;
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private TextView view_title;
 
	private AuthMsgAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_msg_list);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		msgList = (ListView) findViewById(R.id.message_list);
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
	}

	@Override
	public void initValues() {
		view_title.setText(R.string.validation_message);
		adapter = new AuthMsgAdapter(this);
		msgList.setAdapter(adapter);
		queryAuthMessage();
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
		msgList.setOnItemClickListener(this);

	}
	

	/**
	 * Only the back button's id is matched; any other view passes through the switch without
	 * effect.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;

		}

	}

	/**
	 * The empty list created first is replaced by the DAO result before it is handed to the
	 * adapter.
	 */
	private void queryAuthMessage() {
		RecentContactDao db = new RecentContactDao(this);
		List<RecentContact> nearContact = new ArrayList<RecentContact>();
		nearContact = db.queryAuthMessage();
		adapter.addMessageList(nearContact);

	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
