/*
 * Runs the first-run guide. It builds one page per string in R.array.guide_pages and shows them in
 * a ViewPager. A single button moves to the next page, and on the last page it reads "start" and
 * leaves the guide. On leaving, it fetches the XMPP connection from BaseXmpp off the main thread,
 * then opens MainActivity if that connection is authenticated and LoginActivity otherwise, and
 * finishes itself.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.service.BaseXmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 首次运行的引导界面，看完后已登录进入主界面，否则进入登录界面
 */
public class GuidePage extends BaseActivity implements View.OnClickListener {

	private ViewPager mPager;
	private Button btn_next;
	/**
	 * The page views, created once in initValues; updateButton and onClick both use its size to
	 * find the last page.
	 */
	private List<View> listViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);
		findViews();
		// The order matters: initValues uses mPager and btn_next, so findViews must run first.
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		mPager = (ViewPager) findViewById(R.id.guide_pager);
		btn_next = (Button) findViewById(R.id.btn_guide_next);
	}

	@Override
	public void initValues() {
		String[] pages = getResources().getStringArray(R.array.guide_pages);
		LayoutInflater inflater = LayoutInflater.from(this);
		listViews = new ArrayList<View>();
		for (int i = 0; i < pages.length; i++) {
			// Inflated with no parent, because the adapter adds each page to the pager itself in
			// instantiateItem.
			View page = inflater.inflate(R.layout.guide_item, null);
			((TextView) page.findViewById(R.id.guide_text)).setText(pages[i]);
			listViews.add(page);
		}
		mPager.setAdapter(new GuidePagerAdapter(listViews));
		mPager.setCurrentItem(0);
		// onPageSelected does not fire for the starting page, so the label is set here; with one
		// page the button shows the start text straight away.
		updateButton(0);
	}

	@Override
	public void bindEvent() {
		btn_next.setOnClickListener(this);
		// Keeps the label in step when the user swipes instead of tapping the button.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButton(position);
			}
		});
	}

	/**
	 * 最后一页显示“开始使用”
	 */
	private void updateButton(int position) {
		// Example: with 3 pages, position 2 shows guide_start and positions 0 and 1 show
		// guide_next.
		if (position == listViews.size() - 1) {
			btn_next.setText(R.string.guide_start);
		} else {
			btn_next.setText(R.string.guide_next);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_guide_next:
			int current = mPager.getCurrentItem();
			// Before the last page the tap only advances the pager; on the last page it leaves the
			// guide.
			if (current < listViews.size() - 1) {
				mPager.setCurrentItem(current + 1);
			} else {
				enterNext();
			}
			break;
		}
	}

	/**
	 * 已登录进入主界面，否则进入登录界面
	 */
	private void enterNext() {
		// Disabled before the task starts so a second tap cannot start a second task and launch
		// two activities.
		btn_next.setEnabled(false);
		new AsyncTask<Void, Void, XMPPConnection>() {
			@Override
			protected XMPPConnection doInBackground(Void... params) {
				// Runs on a background thread because getting the connection may use the network;
				// the result is then used on the main thread.
				return BaseXmpp.getConnection(GuidePage.this);
			}

			@Override
			protected void onPostExecute(XMPPConnection result) {
				Intent intent;
				// A null connection and an unauthenticated one both lead to the login screen.
				if (result != null && result.isAuthenticated()) {
					intent = new Intent(GuidePage.this, MainActivity.class);
				} else {
					intent = new Intent(GuidePage.this, LoginActivity.class);
				}
				startActivity(intent);
				// finish removes the guide from the back stack, so Back does not return to it.
				finish();
			}
		}.execute();
	}

	private class GuidePagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public GuidePagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same View object is added and returned, which is what isViewFromObject compares
			// against.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view for that position from the pager; the view stays in mListViews, so
			// it can be added again later.
			container.removeView(mListViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
