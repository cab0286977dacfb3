/*
 * Base class for screens with a sliding side menu: subclasses pass a title resource to the
 * constructor, and onCreate applies it. onCreate then registers crash tracking, puts the
 * menu_frame layout behind the content, styles the SlidingMenu and places a MenuFragment into it.
 * The fragment gets this activity as its MenuControlInterface, so it can call openMenu and
 * closedMenu to show the menu or the content.
 */
package com.talbetec.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.slidingmenu.lib.MenuControlInterface;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

public class BaseActivityFrame extends SlidingFragmentActivity implements MenuControlInterface {

	private int mTitleRes;

	public BaseActivityFrame(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		// 注册Crash错误跟踪
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// A fade degree of 0.35 partly fades the menu while it slides, and full-screen touch mode
		// lets a drag anywhere on the content move the menu.
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// set the Menu fragment
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		MenuFragment menu = new MenuFragment();
		menu.setMenuListener(this);
		t.replace(R.id.menu_frame, menu);
		// Uses replace, so on a second onCreate the new MenuFragment takes the place of any
		// fragment already in menu_frame.
		t.commit();
		getSupportActionBar().setIcon(R.drawable.menu_unfold_n);
		// The title is cleared so the bar shows only its icon and background.
		getSupportActionBar().setTitle("");
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.view_title_bg));
		// show the up carat
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void openMenu() {
		showMenu();
	}

	@Override
	public void closedMenu() {
		showContent();
	}

}
