/*
 * Shows a paged list of resources, fetched with Volley POST requests, in a pull-to-refresh list,
 * and opens DetailResourse with the tapped item's id. onCreateView runs findViews, initValues and
 * bindEvent in that order. initValues sets the adapter on the list that findViews found and sends
 * the first request. The refresh and list-end listeners share pageId and the loading flag with the
 * two response listeners. Every request is tagged with the fragment, so a refresh or onDestroy can
 * cancel any that are still pending.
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
import com.talbetec.adapter.ResourseAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListHotResources;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public class UploadRecord extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private String TAG = LogUtils.makeLogTag(UploadRecord.class);
	private View mContentView;
	/**
	 * Page number sent as pageid. It starts at 1, goes up on reaching the list end, goes back down
	 * on failure and is reset to 1 by a refresh.
	 */
	private int pageId = 1;
	/**
	 * True from sending a request until either response listener runs. The list-end listener
	 * checks it, so reaching the end again does not ask for a second page while one is pending.
	 */
	private boolean loading = false;
	private ListView res_list;
	private PullToRefreshListView mPullRefreshListView;
	private ResourseAdapter res_adapter;
	private RequestQueue mQueue;
	private String url;
	private LinearLayout loadingView;
	private SharePreferenceUtil share;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A local instance is built here because the share field is only assigned in findViews,
		// which runs later from onCreateView.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),
				share.getId(), share.getName());
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.upload_record, null);
		// The order matters: findViews sets share and res_list, which initValues needs for the
		// adapter and the first request, and bindEvent needs res_list.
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
		// Cancels every request tagged with this fragment in loadUploadResources, so Volley
		// delivers no response to listeners that touch the destroyed views.
		mQueue.cancelAll(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mPullRefreshListView = (PullToRefreshListView) mContentView
				.findViewById(R.id.resourse_list);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);
		// Pull-to-refresh loads page 1 again; reaching the last row increments pageId before
		// loading, so the first request asks for page 1 and later ones for 2, 3 and so on.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// The rows shown, and any page still coming, are dropped.
						mQueue.cancelAll(UploadRecord.this);
						res_adapter.getResourcesList().clear();
						res_adapter.notifyDataSetChanged();
						pageId = 1;
						loadUploadResources();
					}
				});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (!loading) {
					pageId++;
					loadUploadResources();
				}
			}
			
		});
		// The inner ListView holds the adapter and the item click listener. The pull wrapper keeps
		// its own header row, which shifts click positions by one.
		res_list = mPullRefreshListView.getRefreshableView();

	}

	@Override
	public void initValues() {
		url = getString(R.string.http_study_space);
		mQueue = RequestManager.getRequestQueue();
		res_adapter = new ResourseAdapter(getActivity());
		res_list.setAdapter(res_adapter);
		// The first page is requested as soon as the views exist. loadingView stays visible until
		// a response listener hides it.
		loadUploadResources();

	}

	@Override
	public void bindEvent() {
		res_list.setOnItemClickListener(this);
	}

	/**
	 * Example: after two reaches of the list end the body carries pageid "3" and pagecount "10".
	 * username comes from the stored id.
	 */
	private void loadUploadResources() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "431");
		params.put("pageid", "" + pageId);
		params.put("pagecount", "10");
		params.put("username", share.getId());
		GsonRequest<ListHotResources> request = new GsonRequest<ListHotResources>(
				Request.Method.POST, url, params, ListHotResources.class,
				dataSuccessListener(), dataErrorListener());
		// The tag is what cancelAll(this) matches in onRefresh and onDestroy.
		request.setTag(this);
		// Set before queuing, so a list-end event arriving before the response sees the page as in
		// flight.
		loading = true;
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<ListHotResources> dataSuccessListener() {
		return new Response.Listener<ListHotResources>() {
			@Override
			public void onResponse(ListHotResources response) {
				// Clearing loading allows the next list end to request a page. The loading view
				// and the pull animation end on every success, even a null one.
				loading = false;
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				// A null response leaves the adapter as it was. Otherwise the adapter takes the
				// response's resource list.
				if (null != response
						) {
					res_adapter.setResourcesList(response.getResourceList());
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the loading view is hidden, the failed page is asked for again next
				// time and the pull animation is ended, so the list can be pulled once more.
				loading = false;
				if (pageId > 1) {
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), R.string.load_data_error,
						Toast.LENGTH_SHORT).show();
				Log.e(TAG, "data failed ");
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Position 0 is the pull header, so position p opens item p - 1. Only rows backed by an
		// item open the detail screen with that item's id.
		if(position<=res_adapter.getCount()){
			Intent detail = new Intent(getActivity(),DetailResourse.class);
			detail.putExtra("id", res_adapter.getItem(position-1).getId());
			startActivity(detail);
		}
	}

}
