/*
 * Lets the user search resources either by typing a term or by tapping one of 10 random keywords
 * floating in a KeywordsFlow. A horizontal fling, detected from touches that no view consumed,
 * replaces the keywords with a fresh random pick. A tapped keyword is animated and shown in a
 * toast, and its search opens through a Handler message one second later. The search button opens
 * the same ResourseSearchResult screen at once with the typed text.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.KeywordsFlow;
import com.talbetec.view.SearchEditText;

import java.util.Random;

/**
 * 资源搜索
 */
public class ResourseSearch extends BaseActivity implements View.OnClickListener {
	/**
	 * Keyword pool loaded from R.array.resources_keywords in initValues; it is static, so every
	 * instance of the activity reads and replaces the same array.
	 */
	public static String[] keywords;
	private SearchEditText edtSearch;
	private Button btnSearch;
	private ImageButton fun_back;
	private ImageButton fun_next;
	private KeywordsFlow keywordsFlow;
	private TextView view_title;
	/**
	 * Fed by onTouchEvent with the touches no view consumed; its listener turns horizontal flings
	 * into a new keyword set.
	 */
	private GestureDetector mGestureDetector;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.resourse_searh);
		findViews();
		initValues();
		bindEvent();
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
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化view
	 * 
	 */
	@Override
	public void findViews() {
		btnSearch = (Button) findViewById(R.id.btn_search);
		keywordsFlow = (KeywordsFlow) findViewById(R.id.key_words_layout);
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		edtSearch = (SearchEditText) findViewById(R.id.edt_keyword);
	}

	@Override
	public void initValues() {
		keywords = getResources().getStringArray(R.array.resources_keywords);
		view_title.setText(R.string.resourse_search);
		fun_next.setVisibility(View.INVISIBLE);
		keywordsFlow.setDuration(800);
		keywordsFlow.setOnItemClickListener(textClickListener);
		feedKeywordsFlow(keywordsFlow, keywords);
		// The first set is shown with go2Show(1), the same argument a leftward fling uses.
		keywordsFlow.go2Show(1);
		mGestureDetector = new GestureDetector(this, new MoveGestureListener());
	}

	@Override
	public void bindEvent() {
		btnSearch.setOnClickListener(this);
		fun_back.setOnClickListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {

		// Views get each event first; only when none of them consumes it does it reach
		// onTouchEvent and the gesture detector.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * 随机选取10个关键字填入关键字流
	 * 
	 */
	private static void feedKeywordsFlow(final KeywordsFlow keywordsFlow, final String[] arr) {
		// Picks 10 entries at random with replacement, so one keyword can appear more than once;
		// arr must hold at least one entry, since Random.nextInt throws on a bound of 0.
		final Random random = new Random();
		for (int i = 0; i < 10; i++) {
			final int ran = random.nextInt(arr.length);
			keywordsFlow.feedKeyword(arr[ran]);
		}
	}

	class MoveGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			Log.v("TAG", "onFling------");

			// Compares the start and end x of the fling: a move left of more than 20 pixels, say
			// from 300 to 250, calls go2Show(1); a move right of more than 20 calls go2Show(2);
			// shorter moves change nothing but still report the fling as handled.
			if (e1.getX() - e2.getX() > 20) {
				keywordsFlow.rubKeywords();
				feedKeywordsFlow(keywordsFlow, keywords);
				keywordsFlow.go2Show(1);

			}

			if (e2.getX() - e1.getX() > 20) {
				keywordsFlow.rubKeywords();
				feedKeywordsFlow(keywordsFlow, keywords);
				keywordsFlow.go2Show(2);

			}

			return true;
		}

	}

	View.OnClickListener textClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
			// Only TextView clicks count, since the keyword is read from the view's text.
			if (view instanceof TextView) {
				final String keyword = ((TextView) view).getText().toString();
				final AnimationSet mAnimationScaleAnimation = (AnimationSet) AnimationUtils.loadAnimation(
						ResourseSearch.this, R.anim.scaleset);
				view.startAnimation(mAnimationScaleAnimation);
				// Any launch still waiting is dropped, so taps within one second restart the delay
				// and only the last tapped keyword opens.
				if (myHandler.hasMessages(0)) {
					myHandler.removeMessages(0);
				}
				final Message msg = new Message();
				msg.what = 0;
				final Bundle mBundel = new Bundle();
				mBundel.putString("keyword", keyword);
				msg.setData(mBundel);
				// The result screen opens 1000 ms later, while the scale animation plays on the
				// tapped view.
				myHandler.sendMessageDelayed(msg, 1000);
				Toast.makeText(ResourseSearch.this, keyword, Toast.LENGTH_SHORT).show();
				Log.e("Search", keyword);
			}

		}
	};
	/**
	 * Built with the default constructor, so it runs on the looper of the thread that creates the
	 * activity; message 0 carries the keyword in its data bundle.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				final Intent searchResult = new Intent(ResourseSearch.this, ResourseSearchResult.class);
				// Unlike the search button path, this launch sets NEW_TASK and CLEAR_TOP, so an
				// existing ResourseSearchResult in the task is brought forward with the activities
				// above it closed.
				searchResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				searchResult.putExtra("keyword", msg.getData().getString("keyword"));
				startActivity(searchResult);

				break;

			default:
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;

		case R.id.btn_search:
			Intent searchResult = new Intent(ResourseSearch.this, ResourseSearchResult.class);
			// The text is trimmed but may be empty; ResourseSearchResult still receives a non-null
			// keyword and runs a keyword search with act 403.
			searchResult.putExtra("keyword", edtSearch.getText().toString().trim());
			startActivity(searchResult);
			break;

		default:
			break;
		}
	}
}
