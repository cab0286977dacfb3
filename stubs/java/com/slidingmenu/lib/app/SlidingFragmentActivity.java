// Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no registry serves,
// written from the app's calls. The activity's content view is one SlidingMenu holding the
// behind view (setBehindContentView) and the content (setContentView).
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mAttached = false;
	private boolean mActionBarSlide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	private void attachSlidingMenu() {
		if (!mAttached) {
			mAttached = true;
			super.setContentView(mSlidingMenu, new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int id) {
		setContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View v, LayoutParams params) {
		mSlidingMenu.setContent(v);
		attachSlidingMenu();
	}

	public void setBehindContentView(int id) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(id, null));
		attachSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * This flag is only stored, unlike the library, where it makes the action bar slide with the
	 * content.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		mActionBarSlide = slidingActionBarEnabled;
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}
}
