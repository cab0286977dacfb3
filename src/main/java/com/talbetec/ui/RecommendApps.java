/*
 * Fragment that shows a paged list of recommended apps, fetched by POST from http_apps ten at a
 * time. initValues loads page 1, and a pull resets to page 1. Scrolling to the last row asks for
 * the next page, and loading stops a second page request while one is still pending. Every request
 * is tagged with this fragment so that onRefresh and onDestroy can cancel them all. Tapping a row
 * opens its link with ACTION_VIEW.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.RecommendAppsAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListApp;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class RecommendApps extends BaseFragment implements AdapterView.OnItemClickListener {
	private String TAG = LogUtils.makeLogTag(RecommendApps.class);
	private View mContentView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView appsList;
	private LinearLayout loadingView;
	private RecommendAppsAdapter adapter;
	private RequestQueue mQueue;
	private String url;
	/**
	 * Pages start at 1. Pull to refresh loads page 1 again; reaching the last item increments page
	 * before loading, so it asks for the next page.
	 */
	private int page=1;
	/**
	 * True from the moment a request is queued until either listener runs. onLastItemVisible asks
	 * for no page while it is set.
	 */
	private boolean loading = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.recommend_apps, null);
		findViews();
		initValues();
		bindEvent();
		return mContentView;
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
		// Cancels every request tagged with this fragment in loadAppData, so their listeners are
		// not called afterwards.
		mQueue.cancelAll(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {

		mPullRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.apps_list);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull drops the rows shown, and any page still coming, and reloads page 1.
				mQueue.cancelAll(RecommendApps.this);
				adapter.dataList.clear();
				adapter.notifyDataSetChanged();
				page = 1;
				loadAppData();
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!loading) {
					page++;
					loadAppData();
				}
			}
		});
		// appsList is the ListView inside the pull-to-refresh widget, and the adapter and click
		// listener are set on it.
		appsList = mPullRefreshListView.getRefreshableView();
	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_apps);
		adapter = new RecommendAppsAdapter(getActivity());
		appsList.setAdapter(adapter);
		// Runs after findViews, which sets appsList and the listeners that later call this method
		// again.
		loadAppData();
	}

	@Override
	public void bindEvent() {
		appsList.setOnItemClickListener(this);
	}

	private void loadAppData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "600");
		params.put("sys", "0");
		// pageid is the page counter as text, so after two last-row loads it is "3".
		params.put("pageid", page + "");
		params.put("pagecount", "10");
		GsonRequest<ListApp> request = new GsonRequest<ListApp>(Request.Method.POST, url, params, ListApp.class,
				dataSuccessListener(), dataErrorListener());
		// cancelAll(this) matches requests by this tag.
		request.setTag(this);
		loading = true;
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<ListApp> dataSuccessListener() {
		return new Response.Listener<ListApp>() {
			@Override
			public void onResponse(ListApp response) {
				loading = false;
				// Hides the first-load spinner and ends any pull indicator, whether or not the
				// reply holds data.
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Log.v(TAG, "response =" + response);
				// A null reply, or one not marked as success, shows the no-data toast and leaves
				// the list unchanged.
				if (response != null && response.isSuccess()) {
					adapter.setData(response.getAppList());
				} else {
					Toast.makeText(getActivity(), R.string.data_null, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On error the failed page is asked for again next time.
				loading = false;
				// page never goes below 1.
				if (page > 1) {
					page--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), R.string.load_data_error, Toast.LENGTH_SHORT).show();
				Log.e(TAG, "data failed ");
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position <= adapter.getCount()) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// The position is shifted down by one before the lookup, so position 1 reads the
			// adapter's first item.
			intent.setData(Uri.parse(adapter.getItem(position - 1).getLink()));
			startActivity(intent);
		}

	}

}
