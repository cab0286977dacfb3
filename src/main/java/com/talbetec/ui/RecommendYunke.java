/*
 * Shows a paged list of items fetched with act 523 from the http_yunke URL. Pull-to-refresh starts
 * again at page 1, and reaching the last row loads the next page through the same
 * loadRecommendYunke call. When a successful response arrives while page is 1, the adapter is
 * reset before setData is called. On failure the page advance is undone. Tapping a row opens
 * DetailYunke with that item's id.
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

import com.android.volley.Request;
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

public class RecommendYunke extends BaseFragment implements
		AdapterView.OnItemClickListener,View.OnClickListener {
	private String TAG = LogUtils.makeLogTag(RecommendYunke.class);
	private View mContentView;
	private ListView yunkeList;
	private PullToRefreshListView mPullRefreshListView;
	private LinearLayout loadingView;
	
	private RequestQueue mQueue;
	private HotYunkeAdapter adapter;
	private String url;
	/**
	 * Page number sent as "pageid", starting at 1. It is reset on refresh, raised at the list end
	 * and lowered on error, never below 1.
	 */
	private int page=1;
	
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
		mContentView = inflater.inflate(R.layout.recommend_yunke, null);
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
						// A refresh returns to the first page, and the success listener then
						// resets the adapter.
						page = 1;
						loadRecommendYunke();

					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// The page is advanced before sending, so the error listener can step it
						// back if the request fails.
						page++;
						loadRecommendYunke();

					}
				});

		yunkeList = mPullRefreshListView
				.getRefreshableView();
	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_yunke);
		// The footer is added before setAdapter, as ListView on older Android versions requires.
		// It takes the position after the last item.
		View footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.empty_end_view, null);
		yunkeList.addFooterView(footerView);
		adapter=new HotYunkeAdapter(getActivity());
		// The adapter must exist before the first load, because the success listener writes to it.
		yunkeList.setAdapter(adapter);
		loadRecommendYunke();
	}

	@Override
	public void bindEvent() {
		yunkeList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the list header, items start at 1
		if (position < 1 || position > adapter.getCount())
			return;
		// With 10 items, positions 1 to 10 are accepted, and position 11, the footer, is ignored
		// by the bounds check above.
		Intent intent = new Intent(getActivity(), DetailYunke.class);
		intent.putExtra("id", adapter.getItem(position - 1).getId());
		startActivity(intent);

	}
	@Override
	public void onClick(View v) {
		
	}
	/**
	 * Posts act 523 with the current page and a page size of 10. The request is tagged with this
	 * fragment so that onDestroy can cancel it.
	 */
	private void loadRecommendYunke(){
		Map<String,String> params=new HashMap<String,String>();
		params.put("act", "523");
		params.put("pageid", page+"");
		params.put("pagecount", "10");
		GsonRequest<ListYunke> request=new GsonRequest<ListYunke>(Request.Method.POST, url, params, ListYunke.class, dataSuccessListener(),dataErrorListener());
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}
	private Response.Listener<ListYunke> dataSuccessListener(){
		return new Response.Listener<ListYunke>() {

			@Override
			public void onResponse(ListYunke response) {
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if(response!=null){
					// Only a first-page response clears the adapter's existing data before
					// setData. Later pages call setData without a reset.
					if (page == 1) {
						adapter.resetData();
					}
					adapter.setData(response.getYunkeList());
				}
			}
		};
	}
	private Response.ErrorListener dataErrorListener(){
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Undoes the page advance. For example, a failed request for page 4 leaves page at
				// 3 so the next load asks for page 4 again.
				if (page > 1) {
					page--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), R.string.load_data_error,
						Toast.LENGTH_SHORT).show();
				Log.e(TAG,"data failed ");
			}
		};
	}
}
