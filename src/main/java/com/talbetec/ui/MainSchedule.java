/*
 * Shows the schedule tab. The action bar is put in list-navigation mode with the entries of
 * R.array.schedule. onNavigationItemSelected swaps a CourseSchedule or EveryDayCouse fragment into
 * schedule_content_frame, and CourseSchedule is placed at start. The options menu from
 * R.menu.schedule opens AddCourse. onCreate also resets the shared action bar and calls
 * CrittercismTool.initCrittercism with the stored id and name.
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
 * 课程表：导航列表切换周课表和每日课程，菜单添加课程
 */
public class MainSchedule extends SherlockFragment implements ActionBar.OnNavigationListener {

	private View mContentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		// List mode replaces the title with a drop-down of the schedule views.
		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		// Title cleared so only the drop-down names the current view.
		getSherlockActivity().getSupportActionBar().setTitle("");
		SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(),
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.main_schedule, null);
		initValues();
		return mContentView;
	}

	public void initValues() {
		// The themed context makes the spinner text match the action bar theme; the entry
		// positions follow the order of R.array.schedule.
		ArrayAdapter<CharSequence> list = ArrayAdapter
				.createFromResource(getSherlockActivity().getSupportActionBar()
						.getThemedContext(), R.array.schedule,
						R.layout.menu_spinner_item);
		list.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
		// Registering this fragment means a selection in the drop-down calls
		// onNavigationItemSelected below.
		getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(
				list, this);

		CourseSchedule course = new CourseSchedule();
		FragmentTransaction ft = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		// The initial content is the weekly schedule, which matches position 0 in the drop-down.
		ft.replace(R.id.schedule_content_frame, course);
		ft.commit();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		FragmentTransaction mTransaction = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		// Positions follow R.array.schedule: 0 is the weekly schedule and 1 is the daily courses.
		// Any other position commits an empty transaction and leaves the frame unchanged.
		switch (itemPosition) {
		case 0:
			CourseSchedule course = new CourseSchedule();
			mTransaction.replace(R.id.schedule_content_frame, course);
			break;
		case 1:
			EveryDayCouse everyDay = new EveryDayCouse();
			mTransaction.replace(R.id.schedule_content_frame, everyDay);
			break;
		}
		mTransaction.commit();
		// True marks the selection as handled.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Uses the activity's support menu inflater, not the inflater passed in, to add the
		// schedule menu.
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.schedule, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_course:
			Intent addCourse = new Intent(getActivity(), AddCourse.class);
			startActivity(addCourse);
			return true;
		default:
			// Items that are not handled here go to the superclass, which reports them as not
			// handled.
			return super.onOptionsItemSelected(item);
		}
	}

}
