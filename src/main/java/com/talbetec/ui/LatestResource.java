/*
 * Shows a pull-to-refresh list of the latest resources, loaded one page at a time over HTTP, and
 * opens a detail screen when a row is tapped. onCreateView builds the views, adapter and
 * listeners, then initValues asks for page 1. Pulling down clears the rows and reloads page 1, and
 * reaching the last row asks for the next page. The pageId and loading fields are shared by the
 * scroll listener and the two Volley callbacks. Every request is tagged with this fragment so all
 * of them can be cancelled together.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.talbetec.adapter.ResourseAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListHotResources;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public class LatestResource extends BaseFragment implements AdapterView.OnItemClickListener{
	private View mContentView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView res_list;
	private LinearLayout loadingView;
	private ResourseAdapter res_adapter;
	private String url;
	private int pageId = 1;
	private boolean loading = false;
	private RequestQueue mQueue;
	private SharePreferenceUtil share;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Reads the stored user id and name for crash reporting; this local is separate from the
		// share field set in findViews.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),share.getId(),share.getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.latest_resource, null);
		// The order matters: initValues needs the list view and adapter that findViews builds, and
		// its first request fills them.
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
		// Cancels every request tagged with this fragment, so no callback touches views after the
		// fragment is gone.
		mQueue.cancelAll(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mPullRefreshListView = (PullToRefreshListView)mContentView.findViewById(R.id.resourse_list);
		loadingView = (LinearLayout)mContentView.findViewById(R.id.loading);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull drops the rows shown, and any page still coming, and loads the first
				// page again.
				mQueue.cancelAll(LatestResource.this);
				res_adapter.getResourcesList().clear();
				res_adapter.notifyDataSetChanged();
				pageId = 1;
				loadLatestResources();
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// The flag stops repeated last-row events from raising pageId while a page is
				// still loading.
				if (!loading) {
					pageId++;
					loadLatestResources();
				}
			}
		});
		res_list = mPullRefreshListView.getRefreshableView();
		res_adapter = new ResourseAdapter(getActivity());
	}

	@Override
	public void initValues() {
		// The queue and url must be set before loadLatestResources, which reads both.
		mQueue = RequestManager.getRequestQueue();
		res_list.setAdapter(res_adapter);
		url = getString(R.string.http_study_space);
		loadLatestResources();
	}

	@Override
	public void bindEvent() {
		res_list.setOnItemClickListener(this);
	}
	
	/**
	 * 获取最新资源
	 */
	private void loadLatestResources() {
		// The POST form sends pageid as the current pageId in text and a fixed pagecount of 10.
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "402");
		params.put("pageid", pageId+"");
		params.put("pagecount", "10");
		GsonRequest<ListHotResources> request = new GsonRequest<ListHotResources>(
				Request.Method.POST, url, params, ListHotResources.class,
				dataSuccessListener(), dataErrorListener());
		// The tag lets onDestroy and a pull-to-refresh cancel this request with cancelAll(this).
		request.setTag(this);
		// Set before the request is queued; both callbacks clear it again.
		loading = true;
		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * 获取最新资源成功回调
	 */
	private Response.Listener<ListHotResources> dataSuccessListener() {
		return new Response.Listener<ListHotResources>() {

			@Override
			public void onResponse(ListHotResources response) {
				loading = false;
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				// A null response leaves the adapter's rows as they were, but the spinner and
				// refresh state are still cleared.
				if(response!=null){
					res_adapter.setResourcesList(response.getResourceList());
				}
			}
		};
	}

	/**
	 * 获取最新资源失败回调
	 */
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The failed page is asked for again next time.
				loading = false;
				// For example, a failed pageId 3 becomes 2, and the next last-row event raises it
				// back to 3. Page 1 stays at 1, so a pull retries it.
				if (pageId > 1) {
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), R.string.load_data_error,Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {
		// The location is shifted down by one before the adapter is read, so location 1 opens the
		// adapter's first item, and that item's id goes in the "id" extra.
		if (location <= res_adapter.getCount()) {
			Intent detail = new Intent(getActivity(), DetailResourse.class);
			detail.putExtra("id", res_adapter.getItem(location-1).getId());
			startActivity(detail);
		}
	}

}
