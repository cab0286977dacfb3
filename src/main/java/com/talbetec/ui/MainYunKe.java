/*
 * Shows the YunKe tab. The action bar is put in list-navigation mode with the entries of
 * R.array.yunke. onNavigationItemSelected swaps one of four list fragments into
 * yunke_content_frame, and HotYunke is placed at start. The options menu from R.menu.yunke opens
 * NewYunKe. onCreate resets the shared action bar and calls CrittercismTool.initCrittercism with
 * the stored id and name.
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

/**
 * 云课：导航列表切换热门、推荐、我的云课和我的收藏，菜单发布新云课
 */
public class MainYunKe extends SherlockFragment implements ActionBar.OnNavigationListener {

	private View mContentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for this fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
		setHasOptionsMenu(true);
		// Clears tabs left on the shared action bar by another fragment before switching to list
		// mode.
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		// Title emptied because the drop-down shows which list is open.
		getSherlockActivity().getSupportActionBar().setTitle("");
		SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(),
				Config.SHARE_FILE);
		// The id and name come from preferences and may be null if nothing was stored.
		CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.main_yunke, null);
		initValues();
		return mContentView;
	}

	public void initValues() {
		// The themed context keeps the spinner styled like the action bar; the positions follow
		// the order of R.array.yunke.
		ArrayAdapter<CharSequence> list = ArrayAdapter
				.createFromResource(getSherlockActivity().getSupportActionBar()
						.getThemedContext(), R.array.yunke,
						R.layout.menu_spinner_item);
		list.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
		// From here on, drop-down selections reach onNavigationItemSelected in this fragment.
		getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(
				list, this);

		HotYunke hot = new HotYunke();
		FragmentTransaction ft = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		// The first list shown is HotYunke, matching drop-down position 0.
		ft.replace(R.id.yunke_content_frame, hot);
		ft.commit();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		FragmentTransaction mTransaction = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		// Positions follow R.array.yunke: 0 hot, 1 recommended, 2 mine, 3 favourites. Other
		// positions commit an empty transaction and the frame keeps its content.
		switch (itemPosition) {
		case 0:
			HotYunke hot = new HotYunke();
			mTransaction.replace(R.id.yunke_content_frame, hot);
			break;
		case 1:
			RecommendYunke recommend = new RecommendYunke();
			mTransaction.replace(R.id.yunke_content_frame, recommend);
			break;
		case 2:
			MyYunke my = new MyYunke();
			mTransaction.replace(R.id.yunke_content_frame, my);
			break;
		case 3:
			MyFavoriteYunke favorite = new MyFavoriteYunke();
			mTransaction.replace(R.id.yunke_content_frame, favorite);
			break;
		}
		// Each selection creates a new fragment instance, so earlier list state is not kept across
		// switches.
		mTransaction.commit();
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the yunke menu, whose new_yunke item is handled in onOptionsItemSelected.
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.yunke, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.new_yunke:
			// Opens the screen for publishing a new YunKe; this fragment stays in place underneath
			// it.
			Intent newYunke = new Intent(getActivity(), NewYunKe.class);
			startActivity(newYunke);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
