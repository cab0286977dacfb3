/*
 * Lists resources matching a search, either a typed keyword or a category id, in a pull-to-refresh
 * list asked for in pages of 10 by POST requests. The intent chooses the mode once in initValues,
 * and the type field keeps it for every later load. Paging works as in the favorites list: a pull
 * cancels pending requests and restarts at page 1, the last-item listener loads the next page
 * unless one is pending, and a failed page is asked for again. Tapping a row opens DetailResourse
 * with that resource's id.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.ResourseAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.ListHotResources;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public class ResourseSearchResult extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageButton fun_back;
	private ImageButton fun_next;
	private TextView view_title;
	/**
	 * Search term sent to the server: the keyword extra, or the keywordId extra when no keyword
	 * was passed.
	 */
	private String keyword;
	/**
	 * Page number sent as "pageid". A pull sets it back to 1; reaching the last row adds one
	 * before loading.
	 */
	private int pageId = 1;
	/**
	 * True while a page request is pending; the last-item listener checks it so only one page
	 * loads at a time.
	 */
	private boolean loading = false;
	private PullToRefreshListView mPullRefreshListView;
	private RequestQueue mQueue;
	/**
	 * Log tag for the failure message written by the error listener.
	 */
	private String TAG = LogUtils.makeLogTag(ResourseSearchResult.class);
	private ResourseAdapter res_adapter;
	private String url;
	private ListView res_list;
	/**
	 * 进度条
	 */
	private LinearLayout loadingView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.resourse_search_result);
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

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.resourse_list);
		loadingView = (LinearLayout) findViewById(R.id.loading);

		// 设置刷新监听器(下拉)
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull drops the rows shown, and any page still coming, and loads the first
				// page again.
				mQueue.cancelAll(ResourseSearchResult.this);
				res_adapter.getResourcesList().clear();
				res_adapter.notifyDataSetChanged();
				pageId = 1;
				// type is set in initValues before any pull can happen, so a refresh repeats the
				// same kind of search.
				loadResources(type);
			}
		});

		// 设置最后刷新监听器(上拉)
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (!loading) {
					pageId = pageId + 1;
					loadResources(type);
				}

			}
		});
		res_list = mPullRefreshListView.getRefreshableView();
	}

	@Override
	public void initValues() {
		url = getString(R.string.http_study_space);
		mQueue = RequestManager.getRequestQueue();
		view_title.setText(R.string.resourse_search_result);
		fun_next.setVisibility(View.INVISIBLE);
		res_adapter = new ResourseAdapter(this);
		res_list.setAdapter(res_adapter);
		// A keyword extra means type 2; without one, keywordId is read into keyword and type 1 is
		// used. The type field is declared below but is initialized with the object, before
		// onCreate runs.
		keyword = getIntent().getStringExtra("keyword");
		if (keyword == null) {
			keyword = getIntent().getStringExtra("keywordId");
			type = 1;
			loadResources(type);
		}
		else {
			type = 2;
			loadResources(type);
		}

	}

	// 1: search by category id, 2: search by keyword
	private int type = 1;

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		res_list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Type 1 sends act 412 with the value as category, and type 2 sends act 403 with it as key;
	 * both add paging, so a keyword search on its second page sends act 403, key, pageid 2 and
	 * pagecount 10.
	 */
	private void loadResources(int type) {
		Map<String, String> params = new HashMap<String, String>();
		if (type == 1) {
			params.put("act", "412");
			params.put("category", keyword);
		}
		else {
			params.put("act", "403");
			params.put("key", keyword);
		}

		params.put("pageid", pageId + "");
		params.put("pagecount", "10");
		GsonRequest<ListHotResources> request = new GsonRequest<ListHotResources>(Request.Method.POST, url, params,
				ListHotResources.class, dataSuccessListener(), dataErrorListener());
		request.setTag(this);
		// Set before the request is queued, so a last-item event that arrives meanwhile is
		// ignored.
		loading = true;
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<ListHotResources> dataSuccessListener() {
		return new Response.Listener<ListHotResources>() {
			@Override
			public void onResponse(ListHotResources response) {
				loading = false;
				loadingView.setVisibility(View.GONE);
				// onRefreshComplete ends the pull animation on every response, null or not; a null
				// response leaves the rows unchanged.
				mPullRefreshListView.onRefreshComplete();
				if (response != null) {
					res_adapter.setResourcesList(response.getResourceList());
				}

			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the failed page is asked for again next time and the error is logged.
				loading = false;
				// Worked example: if page 4 fails, pageId drops to 3 and the next last-item event
				// asks for 4 again; page 1 stays at 1.
				if (pageId > 1) {
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(ResourseSearchResult.this, R.string.load_data_error, Toast.LENGTH_SHORT).show();
				Log.e(TAG, "data failed ");
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		Intent detail = new Intent(this, DetailResourse.class);
		// Same one-row offset as the favorites list: location 1 opens adapter item 0.
		detail.putExtra("id", res_adapter.getItem(location - 1).getId());
		startActivity(detail);
	}
}
