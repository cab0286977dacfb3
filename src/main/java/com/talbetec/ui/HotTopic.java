/*
 * Shows a paged list of topics for the user whose id is stored in shared preferences, fetched by
 * POST through the shared Volley queue. onCreateView calls findViews, initValues and bindEvent in
 * that order: findViews wires the pull and end-of-list gestures, and initValues builds the adapter
 * and asks for page 1. Both gestures change pageId and then call loadHotTops, and the success
 * listener checks pageId to decide whether to clear the shown topics before adding the reply. A
 * tap on a row opens DetailTopic with that topic's id.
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
import com.talbetec.adapter.HotTopicAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListTopic;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public class HotTopic extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private String TAG = LogUtils.makeLogTag(HotTopic.class);

	private View mContentView;
	private ListView hot_topic_list;
	private LinearLayout loadingView;
	private PullToRefreshListView mPullRefreshListView;
	private HotTopicAdapter adapter;
	private RequestQueue mQueue;
	private String url;
	private SharePreferenceUtil share;
	/**
	 * Page last requested, starting at 1; the error listener lowers it after a failed next-page
	 * load.
	 */
	private int pageId = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A local copy, used only to pass the stored id and name to crash reporting.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),
				share.getId(), share.getName());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.hot_topic, null);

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

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		// This field is the copy that loadHotTops reads the user id from.
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mPullRefreshListView = (PullToRefreshListView) mContentView
				.findViewById(R.id.hot_topic_list);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Pull-to-refresh reloads page 1; reaching the last item moves to the next page.
						pageId = 1;
						loadHotTops();

					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Each time the last row comes into view, the page number rises by one
						// before the request is built.
						pageId++;
						loadHotTops();
					}
				});

		hot_topic_list = mPullRefreshListView.getRefreshableView();

	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_topic);
		adapter = new HotTopicAdapter(getActivity());
		hot_topic_list.setAdapter(adapter);
		loadHotTops();

	}

	@Override
	public void bindEvent() {
		hot_topic_list.setOnItemClickListener(this);
	}

	private void loadHotTops() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "210");
		params.put("pageid", pageId + "");
		params.put("pagecount", "10");
		// The stored user id is sent with every page request.
		params.put("username", share.getId());
		GsonRequest<ListTopic> request = new GsonRequest<ListTopic>(
				Method.POST, url, params, ListTopic.class,
				dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		Log.v(TAG, "request =" + request);
		// start is called after every add, so requests run even if the queue was stopped
		// elsewhere.
		mQueue.start();
	}

	private Response.Listener<ListTopic> dataSuccessListener() {
		return new Response.Listener<ListTopic>() {
			@Override
			public void onResponse(ListTopic response) {
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Log.v(TAG, "response =" + (response != null ? response.getTopicList() : null));
				// A null reply keeps the current topics. The spinner is stopped before the check
				// so it never stays stuck. Page 1 replaces the topics shown.
				if (response != null) {
					if (pageId == 1) {
						adapter.getmTopicList().clear();
					}
					adapter.setData(response.getTopicList());
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// The failed page is asked for again by the next gesture.
				if (pageId > 1) {
					// For example, a failed page 4 leaves pageId at 3, so the next end-of-list
					// event asks for 4 again.
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.load_data_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			// commit only schedules the removal, which takes effect when the fragment manager next
			// runs its pending transactions.
			getFragmentManager().beginTransaction().remove(this).commit();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions run one ahead of adapter indexes, so with 10 topics, positions 1 to 10 open
		// items 0 to 9 and the range check stops at 10.
		if (position < adapter.getCount() + 1) {

			Intent detail = new Intent(getActivity(), DetailTopic.class);
			detail.putExtra("topId", adapter.getItem(position - 1)
					.getId());
			startActivity(detail);
		}
	}
}
