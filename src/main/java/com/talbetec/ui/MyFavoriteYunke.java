/*
 * Shows a paged list for the stored user id, ten rows per page, fetched by POST with act 522.
 * onCreateView inflates the layout and then runs findViews, initValues and bindEvent in that
 * order. initValues sends the first request, so the views, the share helper and the queue must
 * already exist. A pull and reaching the last row both go through loadMyFavoriteYunke. The page
 * field is shared with the two response listeners, which reset or fill the adapter and step the
 * page back after an error.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.talbetec.adapter.FavoriteYunkeAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListYunke;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public class MyFavoriteYunke extends BaseFragment implements View.OnClickListener{
	private String TAG = LogUtils.makeLogTag(MyFavoriteYunke.class);	
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView yunkeList;
	private View mContentView;

	private FavoriteYunkeAdapter adapter;
	private LinearLayout loadingView;
	
	private SharePreferenceUtil share;
	
	private RequestQueue mQueue;
	private String url;
	
	/**
	 * One-based page number sent as "pageid". It stays at the last page asked for; a pull sets it
	 * back to 1.
	 */
	private int page = 1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This local helper only passes the stored id and name to CrittercismTool; the field share
		// is assigned later, in findViews.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The three setup calls must keep this order: initValues uses yunkeList from findViews,
		// and bindEvent uses the adapter that initValues creates.
		mContentView = inflater.inflate(R.layout.my_favorite_yunke, null);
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
		// Cancels every request tagged with this fragment in loadMyFavoriteYunke, so Volley
		// delivers none of them to the listeners after this point.
		mQueue.cancelAll(this);
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onClick(View v) {

	}

	@Override
	public void findViews() {
		// share must be set here, before initValues runs the first load, because
		// loadMyFavoriteYunke reads share.getId().
		share = new SharePreferenceUtil(getActivity(),Config.SHARE_FILE);
		
		mPullRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.favorite_yunke_list);
		loadingView = (LinearLayout)mContentView.findViewById(R.id.loading);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads page 1, which replaces the list when it arrives.
				page = 1;
				loadMyFavoriteYunke();
			}
		});	
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// With pages 1 and 2 shown, reaching the last row sends pageid 3; only page 1
				// clears the adapter, so this reply skips resetData.
				page++;
				loadMyFavoriteYunke();
			}
		});
		
		// The inner ListView is what receives the footer, the adapter and the row click listener.
		yunkeList = mPullRefreshListView.getRefreshableView();
	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_yunke);		
		
		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		View end = LayoutInflater.from(getActivity()).inflate(R.layout.empty_end_view, null);
		yunkeList.addFooterView(end);
		adapter = new FavoriteYunkeAdapter(getActivity());		
		yunkeList.setAdapter(adapter);
		// This is the first load; loadingView stays visible until either listener hides it.
		loadMyFavoriteYunke();
	}

	@Override
	public void bindEvent() {
		// The adapter handles row clicks itself, so it must already be created by initValues when
		// this runs.
		yunkeList.setOnItemClickListener(adapter);
	}
	
	private void loadMyFavoriteYunke(){
    	// pagecount is fixed at 10, so pageid n asks for rows 10(n-1)+1 to 10n.
    	Map<String,String> params = new HashMap<String, String>();	
    	params.put("act", "522");
		params.put("username", share.getId());
		params.put("pageid",String.valueOf(page));
		params.put("pagecount", "10");
		GsonRequest<ListYunke> request = new GsonRequest<ListYunke>(Method.POST,url, params, ListYunke.class,
				dataSuccessListener(), dataErrorListener());
		// The tag is what lets onDestroy cancel every request this fragment queued.
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
    }
	
	private Response.Listener<ListYunke> dataSuccessListener() {
		return new Response.Listener<ListYunke>() {
			@Override
			public void onResponse(ListYunke response) {
				loadingView.setVisibility(View.GONE);
				// This ends the pull animation for both kinds of load, since they share this
				// listener.
				mPullRefreshListView.onRefreshComplete();
				if(response != null){
					if (page == 1) {
						// resetData runs before setData, so page 1 starts from an empty adapter,
						// while later pages skip it.
						adapter.resetData();
					}
					adapter.setData(response.getYunkeList());
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The page number is stepped back on failure, so the next gesture asks for the
				// failed page again.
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
