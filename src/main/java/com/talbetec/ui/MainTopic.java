/*
 * Hosts the topic screen: a fragment that turns the host activity's action bar into a drop-down
 * list and swaps one of several topic list fragments into the topic_content_frame container.
 * onCreate reconfigures the action bar and starts crash reporting with the stored user id and
 * name. onCreateView inflates the layout and, through initValues, installs the drop-down adapter
 * and shows MyTopic first. Choosing a drop-down entry or the search menu item replaces the frame's
 * fragment, while the new-topic menu item opens PublishTopic as a separate activity.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

public class MainTopic extends SherlockFragment implements View.OnClickListener,
		ActionBar.OnNavigationListener {

	private View mContentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the topic menu items appear in the action
		// bar.
		setHasOptionsMenu(true);
		// Tabs left on the shared action bar are cleared before it switches to list navigation,
		// and the title is set empty so the drop-down stands in its place.
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSherlockActivity().getSupportActionBar().setTitle("");
		SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(),
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext(),share.getId(),share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.main_topic, null);
		// findViews and bindEvent are empty; initValues does the work and needs the activity's
		// action bar, which is reachable because the fragment is attached by now.
		findViews();
		bindEvent();
		initValues();
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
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
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void findViews() {
	}

	public void initValues() {
		// Entries come from R.array.topic, themed with the action bar's context; their order must
		// match the positions handled in onNavigationItemSelected (0 hot, 1 recommended, 2 mine, 3
		// my answers, 4 favorites).
		ArrayAdapter<CharSequence> list = ArrayAdapter
				.createFromResource(getSherlockActivity().getSupportActionBar()
						.getThemedContext(), R.array.topic,
						R.layout.menu_spinner_item);
		list.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
		getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(
				list, this);
		// MyTopic is placed in the topic frame as the initial content.
		MyTopic mytopic = new MyTopic();
		FragmentTransaction ft = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.topic_content_frame, mytopic);
		ft.commit();
	}

	public void bindEvent() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		FragmentTransaction mTransaction = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		// Each position creates a fresh fragment that replaces whatever the frame holds; nothing
		// is added to the back stack, so Back does not return to the previous list. A position
		// outside 0 to 4 leaves the transaction empty, and committing it changes nothing.
		switch (itemPosition) {
		case 0:
			HotTopic hotTopic = new HotTopic();
			mTransaction.replace(R.id.topic_content_frame, hotTopic);
			break;
		case 1:
			RecommendTopic recommend = new RecommendTopic();
			mTransaction.replace(R.id.topic_content_frame, recommend);
			break;
		case 2:
			MyTopic mytopic = new MyTopic();
			mTransaction.replace(R.id.topic_content_frame, mytopic);
			break;
		case 3:
			MyTopicAnswer answer = new MyTopicAnswer();
			mTransaction.replace(R.id.topic_content_frame, answer);
			break;
		case 4:
			MyTopicFavorite favorite = new MyTopicFavorite();
			mTransaction.replace(R.id.topic_content_frame, favorite);
			break;
		}
		mTransaction.commit();
		// Returning true marks the selection as handled.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuInflater inflate = getSherlockActivity().getSupportMenuInflater();
		inflate.inflate(R.menu.topic, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The search item shows the same RecommendTopic list as drop-down position 1.
		case R.id.search_topic:
			FragmentTransaction mTransaction = getSherlockActivity()
					.getSupportFragmentManager().beginTransaction();
			RecommendTopic recommend = new RecommendTopic();
			mTransaction.replace(R.id.topic_content_frame, recommend);
			mTransaction.commit();
			break;
		case R.id.new_topic:
			Intent newTopic = new Intent(getActivity(),
					PublishTopic.class);
			startActivity(newTopic);
			break;
		}
		// Both handled items still return the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}

}
