/*
 * Shows a paged list of yunke entries fetched by POST through the shared Volley queue, with an end
 * view fixed below the rows. onCreateView calls findViews, initValues and bindEvent in that order:
 * findViews wires the pull and end-of-list gestures, and initValues adds the footer, builds the
 * adapter and asks for page 1. A reply counts only when it is present and marked successful, and a
 * page-1 reply resets the adapter before its rows are added. Requests are tagged with the fragment
 * so onDestroy can cancel those still pending.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.HotYunkeAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListYunke;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class HotYunke extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private String TAG = LogUtils.makeLogTag(HotResources.class);

	private LinearLayout loadingView;
	private View mContentView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView yunkeList;
	private HotYunkeAdapter adapter;
	private RequestQueue mQueue;
	private String url;
	/**
	 * Page last requested, starting at 1; the end-of-list gesture raises it and a failed next-page
	 * load lowers it.
	 */
	private int page = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.hot_yunke, null);

		findViews();
		initValues();
		bindEvent();

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
		// Cancels this fragment's tagged requests before it goes away, so their listeners are not
		// called afterwards.
		mQueue.cancelAll(this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		mPullRefreshListView = (PullToRefreshListView) mContentView
				.findViewById(R.id.hot_yunke_list);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// A refresh reloads page 1, which replaces the list when it arrives; each
						// reach of the list end asks for the following page.
						page = 1;
						loadHotYunkeData();
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						page++;
						loadHotYunkeData();
					}
				});

		yunkeList = mPullRefreshListView.getRefreshableView();
	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_yunke);

		View end = LayoutInflater.from(getActivity()).inflate(
				R.layout.empty_end_view, null);
		// Added before setAdapter, because older ListView versions require footer views to be
		// added first.
		yunkeList.addFooterView(end);
		adapter = new HotYunkeAdapter(getActivity());
		yunkeList.setAdapter(adapter);
		loadHotYunkeData();

	}

	@Override
	public void bindEvent() {
		yunkeList.setOnItemClickListener(this);
	}

	private void loadHotYunkeData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "520");
		params.put("pageid", page + "");
		params.put("pagecount", "10");

		GsonRequest<ListYunke> request = new GsonRequest<ListYunke>(
				Method.POST, url, params, ListYunke.class,
				dataSuccessListener(), dataErrorListener());
		// The tag is what cancelAll(this) in onDestroy matches.
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<ListYunke> dataSuccessListener() {
		return new Response.Listener<ListYunke>() {
			@Override
			public void onResponse(ListYunke response) {
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Log.v(TAG, "response =" + response);
				// A missing reply, or one not marked successful, shows the error toast and leaves
				// the page number and the rows unchanged.
				if (response != null && response.isSuccess()) {
					if (page == 1) {
						adapter.resetData();
					}
					adapter.setData(response.getYunkeList());
				} else {
					Toast.makeText(getActivity(), R.string.load_data_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (page > 1) {
					// For example, a failed page 2 drops back to 1, so the next end-of-list event
					// asks for 2 again.
					page--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.load_data_error,
							Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, "data failed ");
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {

		// Positions run one ahead of adapter indexes, so with 10 entries, positions 1 to 10 open
		// items 0 to 9 and the footer position after them fails the check.
		if (location <= adapter.getCount()) {
			Intent detail = new Intent(getActivity(), DetailYunke.class);
			detail.putExtra("id", adapter.getItem(location - 1).getId());
			startActivity(detail);
		}
	}
}
