/*
 * Shows one item, fetched by the id passed in the starting intent, as a two-page ViewPager: page 0
 * holds the item's title, text, author and avatar, and page 1 holds a pull-to-refresh list of its
 * comments with a footer for loading more. Every load posts act 500 with a page number, and one
 * response carries both the item and that page of comments, so updateUi and loadComment run
 * together from the same success handler. The field page and the flag bottomLoadFlag are shared
 * between the scroll, click and refresh triggers and the response handlers: page 1 clears the
 * comment list, and a bottom load raises page and is undone on error. Posting a comment (act 510)
 * and toggling a favourite (act 515 or 516) go to the same URL, and a successful comment restarts
 * from page 1.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.adapter.YunkeCommentAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.DetailYunkeEntity;
import com.talbetec.modle.DetailYunkeResponse;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailYunke extends BaseActivity implements View.OnClickListener {

	private static String TAG = LogUtils.makeLogTag(DetailYunke.class);
	private ViewFlipper bottomView;
	private List<View> listViews;
	private YunkeCommentAdapter adapter;
	private ViewPager mPager;
	private ImageButton fun_back, btn_fun_more;
	private TextView view_title;
	private ImageView icon_content;
	private RelativeLayout icon_comment;
	private ImageView icon_favorite;
	private ImageView icon_comment_img;
	private ImageView user_avatar;
	private TextView yunke_time;
	private TextView user_name;
	private TextView yunke_title;
	private TextView yunke_content;
	private EditText comment_content;
	private Button comment_num;
	private EditText comment_content_btn;
	private ImageView btn_send;
	private TextView add_more;

	private LinearLayout loading_view;
	private LinearLayout loading_info;

	/**
	 * True after the comment input button flips bottomView forward; the back key then flips it
	 * back instead of closing the screen.
	 */
	private boolean bottomViewFlag = false;
	/**
	 * Set by a footer or end-of-list load before page is raised; the success handler reads it to
	 * choose the empty-list message, and the error handler reads it to undo the page increase.
	 */
	private boolean bottomLoadFlag = false;
	/**
	 * Mirrors whether the item is a favourite, set from each response in updateUi and flipped on a
	 * successful toggle; it picks act 515 or 516.
	 */
	private boolean favoriteFlag = false;
	/**
	 * Page of comments requested next, starting at 1; each request asks for 10 comments per page.
	 */
	private int page = 1;

	private PullToRefreshListView mPullRefreshListView;
	private ListView commentView;
	private String url;
	private RequestQueue mQueue;
	/**
	 * Latest item from the server, null until the first successful load; page 0 redraws from it
	 * when selected.
	 */
	private DetailYunkeEntity detail;
	private SharePreferenceUtil share;
	private String yunkeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local share is used only for crash reporting setup; the field that requests read is
		// assigned in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(this,
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),
				share.getId(), share.getName());
		setContentView(R.layout.detail_yunke);
		// findViews must run first, because initValues sets adapters on the pager and comment list
		// it creates, and the first load in initValues needs share, which initValues assigns just
		// before.
		findViews();
		initValues();
		bindEvent();
	}

	// 初始化界面布局
	public void findViews() {
		listViews = new ArrayList<View>();
		mPager = (ViewPager) findViewById(R.id.pager);

		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		icon_content = (ImageView) findViewById(R.id.icon_content);
		icon_comment = (RelativeLayout) findViewById(R.id.icon_comment);
		icon_favorite = (ImageView) findViewById(R.id.icon_favorite);
		icon_comment_img = (ImageView) findViewById(R.id.icon_comment_img);
		comment_num = (Button) findViewById(R.id.comment_num);
		comment_content = (EditText) findViewById(R.id.comment_content);
		comment_content_btn = (EditText) findViewById(R.id.comment_content_btn);
		btn_send = (ImageView) findViewById(R.id.btn_send);
		bottomView = (ViewFlipper) findViewById(R.id.bottom_layout);

		LayoutInflater mInflater = getLayoutInflater();
		View detailYunke = mInflater.inflate(R.layout.detail_yunke_content,
				null);
		View comment = mInflater.inflate(R.layout.detail_yunke_comment, null);
		// 加载评论列表底部加载视图
		View commentEndView = mInflater.inflate(R.layout.add_more, null);
		// The footer shows either loading_view while a bottom load runs or loading_info with the
		// add_more text, and each place that changes one also changes the other.
		loading_view = (LinearLayout) commentEndView
				.findViewById(R.id.loading_view);
		loading_info = (LinearLayout) commentEndView
				.findViewById(R.id.loading_info);
		add_more = (TextView) commentEndView.findViewById(R.id.add_more);
		// 加载云课内容详情
		user_avatar = (ImageView) detailYunke.findViewById(R.id.user_avatar);
		yunke_time = (TextView) detailYunke.findViewById(R.id.yunke_time);
		user_name = (TextView) detailYunke.findViewById(R.id.user_name);
		yunke_title = (TextView) detailYunke.findViewById(R.id.yunke_title);
		yunke_content = (TextView) detailYunke.findViewById(R.id.yunke_content);
		// 加载云课日志点评
		mPullRefreshListView = (PullToRefreshListView) comment
				.findViewById(R.id.comment_list);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pulling reloads page 1, which replaces the list when it arrives.
						page = 1;
						loadYunKeDetail();
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Same steps as loadMoreComment, so reaching the end of the list asks for
						// the next page. Example: with page 1 loaded, page becomes 2 and pageid
						// "2" is sent.
						bottomLoadFlag = true;
						loading_view.setVisibility(View.VISIBLE);
						loading_info.setVisibility(View.GONE);
						page++;
						loadYunKeDetail();

					}
				});

		// The order of these adds fixes the pager pages: detail content at index 0 and comments at
		// index 1, which onClick and the page listener both assume.
		listViews.add(detailYunke);
		listViews.add(comment);

		commentView = mPullRefreshListView.getRefreshableView();
		// The footer is added to the inner ListView, so it scrolls in after the last comment and
		// carries the add_more button.
		commentView.addFooterView(commentEndView);

	}

	// 初始化布局值
	public void initValues() {
		view_title.setText(R.string.detail_yunke);
		btn_fun_more.setVisibility(View.INVISIBLE);
		btn_fun_more.setImageResource(R.drawable.reflash_button);
		Intent intent = getIntent();
		// The item id comes from the starting intent's "id" extra and is sent with every request
		// this screen makes.
		yunkeId = intent.getStringExtra("id");

		share = new SharePreferenceUtil(this, Config.SHARE_FILE);

		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);

		adapter = new YunkeCommentAdapter(this);
		commentView.setAdapter(adapter);

		// All requests here go through one shared queue to the single url, and the act parameter
		// tells the operations apart.
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_yunke);
		// First load of the item together with comment page 1.
		loadYunKeDetail();

	}

	// 绑定事件
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
		icon_content.setOnClickListener(this);
		icon_comment.setOnClickListener(this);
		icon_favorite.setOnClickListener(this);
		comment_content.setOnClickListener(this);
		comment_content_btn.setOnClickListener(this);
		add_more.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		
		// The listener is a field declared lower in the class; field initialisers run at
		// construction, so it is already set when onCreate reaches here.
		mPager.setOnPageChangeListener(MyOnPageChangeListener);

	}

	private void loadYunKeDetail() {

		Log.v(TAG, "topId =" + yunkeId);
		Map<String, String> params = new HashMap<String, String>();
		// Act 500 fetches the item together with one page of its comments; pageid is page as a
		// decimal string, and pagecount fixes the page size at 10.
		params.put("act", "500");
		params.put("id", yunkeId);
		params.put("username", share.getId());
		params.put("pageid", page + "");
		params.put("pagecount", "10");

		GsonRequest<DetailYunkeResponse> request = new GsonRequest<DetailYunkeResponse>(
				Request.Method.POST, url, params, DetailYunkeResponse.class,
				dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();

	}

	private Response.Listener<DetailYunkeResponse> dataSuccessListener() {

		return new Response.Listener<DetailYunkeResponse>() {

			@Override
			public void onResponse(DetailYunkeResponse response) {
				Log.v(TAG, "response =" + response);

				// The pull indicator is stopped on every response, whether or not a pull started
				// it.
				mPullRefreshListView.onRefreshComplete();
				if (response != null) {
					detail = response.getYunkeEntity();
					updateUi(detail);
					// Page 1 replaces the list, and any later page is appended by loadComment.
					// Example: pulling sets page to 1, so the old comments are cleared before the
					// new first page is added.
					if (page == 1) {
						adapter.resetData();
					}
					// Type 2 marks a bottom load, so an empty page reads as all comments shown
					// rather than as no comments.
					loadComment(bottomLoadFlag ? 2 : 1);
					if (bottomLoadFlag) {
						// Cleared so the next ordinary load is not treated as a bottom load.
						bottomLoadFlag = false;
						loading_view.setVisibility(View.GONE);
						loading_info.setVisibility(View.VISIBLE);
					}
				} else {
					
					Toast.makeText(DetailYunke.this,
							R.string.query_video_detail_failed,
							Toast.LENGTH_SHORT).show();
				}

			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mPullRefreshListView.onRefreshComplete();
				// Only a bottom load is rolled back. Example: reaching the end raises page from 2
				// to 3; if that request fails, page returns to 2, so the next end-of-list load
				// sends 3 again.
				if (bottomLoadFlag) {
					// The failed page is asked for again by the next load.
					bottomLoadFlag = false;
					page--;
					loading_view.setVisibility(View.GONE);
					loading_info.setVisibility(View.VISIBLE);
				}
				Toast.makeText(DetailYunke.this, R.string.load_data_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	private void publishComment() {
		// Act 510 sends comment_content's text, the item id and the user id through the getParams
		// override, while the JSON body argument is null.
		JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST,
				url, null, publicCommentSuccessListener(),
				publicCommentErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				params.put("act", "510");
				params.put("id", yunkeId);
				params.put("content", comment_content.getText().toString());
				params.put("username", share.getId());

				return params;
			}

		};

		mQueue.add(request);
		mQueue.start();

	}

	private Response.Listener<JSONObject> publicCommentSuccessListener() {

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					// Success needs a true "success" field; a missing field makes getBoolean throw
					// JSONException, which lands in the parse-error branch.
					if (response != null && response.getBoolean("success")) {
						comment_content.setText("");
						// Resetting page and the list before reloading makes the new comment
						// appear from the first page; the reload's success handler clears the list
						// again because page is 1.
						page = 1;
						adapter.resetData();
						loadYunKeDetail();
						Toast.makeText(DetailYunke.this,
								R.string.publish_comment_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(DetailYunke.this,
								R.string.publish_comment_failed,
								Toast.LENGTH_SHORT).show();

					}
				} catch (JSONException e) {
					Toast.makeText(DetailYunke.this,
							R.string.data_parse_error, Toast.LENGTH_SHORT)
							.show();

				}

			}
		};
	}

	private Response.ErrorListener publicCommentErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and timeout errors get their own messages, and any other error shows the
				// generic publish failure.
				if (error instanceof NetworkError) {
					Toast.makeText(DetailYunke.this,
							R.string.server_cannot_connent, Toast.LENGTH_SHORT)
							.show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(DetailYunke.this, R.string.time_out,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailYunke.this,
							R.string.publish_comment_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	private void addOrCancelFavorite() {
		JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST, url, null,
				favoriteSuccessListener(), favoriteErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				// favoriteFlag as read here picks the action: 515 adds when the item is not yet a
				// favourite, and 516 cancels when it is.
				if (!favoriteFlag) {
					params.put("act", "515");
				} else {
					params.put("act", "516");
				}

				params.put("id", yunkeId);
				params.put("username", share.getId());
				return params;
			}

		};

		mQueue.add(request);
		mQueue.start();

	}

	private Response.Listener<JSONObject> favoriteSuccessListener() {

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					if (response != null && response.getBoolean("success")) {
						// Flipped first: the icon and message follow the new state.
						favoriteFlag = !favoriteFlag;
						if (favoriteFlag) {
							favoriteFlag = true;
							icon_favorite
									.setImageResource(R.drawable.favorite_yunke_p);
							Toast.makeText(DetailYunke.this,
									R.string.add_favorite_success,
									Toast.LENGTH_SHORT).show();
						} else {
							favoriteFlag = false;
							icon_favorite
									.setImageResource(R.drawable.favorite_yunke_n);
							Toast.makeText(DetailYunke.this,
									R.string.cancel_favorite_success,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// On a refused toggle the flag was not flipped, so it still names the
						// attempted action, and false means adding failed.
						if (!favoriteFlag) {
							Toast.makeText(DetailYunke.this,
									R.string.add_favorite_failed,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(DetailYunke.this,
									R.string.cancel_favorite_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(DetailYunke.this,
							R.string.data_parse_error, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	private Response.ErrorListener favoriteErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Same error split as publicCommentErrorListener, including its fallback message.
				if (error instanceof NetworkError) {
					Toast.makeText(DetailYunke.this,
							R.string.server_cannot_connent, Toast.LENGTH_SHORT)
							.show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(DetailYunke.this, R.string.time_out,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailYunke.this,
							R.string.publish_comment_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	/**
	 * Used by the add_more footer button; it sets bottomLoadFlag before raising page, so the
	 * response handlers treat the result as a bottom load.
	 */
	private void loadMoreComment() {
		bottomLoadFlag = true;
		loading_view.setVisibility(View.VISIBLE);
		loading_info.setVisibility(View.GONE);
		page++;
		loadYunKeDetail();
	}

	ViewPager.OnPageChangeListener MyOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int location) {

			// Page 0 redraws from the last loaded detail, which does nothing before the first
			// response, and page 1 refreshes the comment list.
			switch (location) {
			case 0:
				updateUi(detail);
				break;

			case 1:
				adapter.notifyDataSetChanged();
				break;

			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

	};

	// 点击事件
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_send:
			// A comment is sent only when the input holds at least one character; a blank-looking
			// entry of spaces still counts.
			if (comment_content.getText() != null
					&& comment_content.getText().toString().length() > 0) {
				publishComment();
			} else {
				makeTextShort(R.string.input_comment_content);
			}
			break;
		case R.id.add_more:
			loadMoreComment();
			break;
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.icon_favorite:
			addOrCancelFavorite();
			break;
		case R.id.comment_content_btn:
			// Flipping forward shows the next child of the bottom bar, and the flag lets the back
			// key undo it.
			bottomViewFlag = true;
			bottomView.showNext();
			break;
		case R.id.icon_content:
			// The two tab icons are set as a pair, pressed for the chosen page and normal for the
			// other.
			icon_comment_img.setImageResource(R.drawable.yunke_icon_comment_n);
			icon_content.setImageResource(R.drawable.yunke_icon_content_p);
			mPager.setCurrentItem(0);
			break;
		case R.id.icon_comment:
			icon_content.setImageResource(R.drawable.yunke_icon_content_n);
			icon_comment_img.setImageResource(R.drawable.yunke_icon_comment_p);
			mPager.setCurrentItem(1);
			break;

		}

	}

	/**
	 * Pages are the two views built in findViews, and each view serves as its own key object, so
	 * isViewFromObject compares identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter keeps no state of its own across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	private void updateUi(DetailYunkeEntity detail) {

		// A null detail, as before the first load, leaves every view unchanged.
		if (detail != null) {

			yunke_title.setText(detail.getTitle());
			yunke_content.setText(detail.getContent());
			yunke_time.setText(detail.getInputTime());
			user_name.setText(detail.getName());

			// The server's favourite state overwrites favoriteFlag on every load, so a later
			// toggle sends the action that matches it.
			if (detail.getIsFavor()) {
				favoriteFlag = true;
				icon_favorite.setImageResource(R.drawable.favorite_yunke_p);
			} else {
				favoriteFlag = false;
				icon_favorite.setImageResource(R.drawable.favorite_yunke_n);
			}

			comment_num.setText(detail.getCommentCount());
			// 获取要加载的用户头像地址
			String url = getString(R.string.http_resourse_url)
					+ detail.getPortrait();
			// When no image loader is set up, the avatar keeps whatever image it already had.
			if (ImageCacheManager.getInstance().getImageLoader() != null) {
				SquareImageListener listener = new SquareImageListener(
						user_avatar, this);
				listener.setDefaultImage(R.drawable.user_avatar_default);
				ImageCacheManager.getInstance().getImageLoader()
						.get(url, listener);
			}

		}

	}

	/**
	 * Type 1 is a normal or refreshed load, and type 2 is a bottom load; they differ only in the
	 * message shown for an empty page. Example: a bottom load returning no comments shows
	 * full_comment, while a first load with none shows no_comment.
	 */
	private void loadComment(int type) {

		if (detail != null) {
			if (detail.getComments() != null && detail.getComments().size() > 0) {
				add_more.setText(R.string.add_more);
				// Non-empty pages are appended here, since clearing for page 1 happens earlier in
				// the success handler.
				adapter.addYunkeCommentList(detail.getComments());
			} else {
				if (type == 1) {
					add_more.setText(R.string.no_comment);
				} else {
					add_more.setText(R.string.full_comment);
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back either flips the bottom bar back or closes the screen, with result staying false in
		// both cases; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (bottomViewFlag) {
				bottomViewFlag = false;
				bottomView.showPrevious();
			} else {
				finish();
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
