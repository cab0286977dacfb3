/*
 * Shows the app centre tab. onCreate switches the shared action bar to standard mode with the
 * app_center title and calls CrittercismTool.initCrittercism with the stored user id and name.
 * onCreateView inflates the layout and places a RecommendApps fragment in its app_content_frame.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

/**
 * 应用中心：显示推荐应用
 */
public class MainAppCenter extends SherlockFragment {

	private View mContentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar belongs to the host activity, so tabs or list navigation left by another
		// fragment are cleared first.
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.app_center);
		SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(),
				Config.SHARE_FILE);
		// getId and getName return null when nothing is stored, and those nulls are passed on as
		// they are.
		CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the fragment framework attaches the view after it is
		// returned.
		mContentView = inflater.inflate(R.layout.main_app_center, null);
		initValues();
		return mContentView;
	}

	public void initValues() {
		RecommendApps apps = new RecommendApps();
		FragmentTransaction ft = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		// commit is asynchronous: the replace runs on a later main-thread pass, by which time the
		// returned view containing app_content_frame is in place. Each call creates a new
		// RecommendApps.
		ft.replace(R.id.app_content_frame, apps);
		ft.commit();
	}

}
