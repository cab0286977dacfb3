/*
 * Shows the current user's yunke entries as a paged pull-to-refresh list, posting act 521 with the
 * stored user id, pageid and a fixed pagecount of 10 to the http_yunke URL through the shared
 * Volley queue. onCreateView runs findViews, initValues and bindEvent in that order; initValues
 * attaches the footer and adapter and starts the first load. The page field is shared by the pull
 * and last-row listeners and both callbacks: a page-1 reply resets the adapter before adding rows,
 * and a failure steps the page back. Item clicks go straight to the adapter.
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
import com.talbetec.adapter.MyYunkeAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListYunke;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @description 我的云课List 
 */
public class MyYunke extends BaseFragment implements View.OnClickListener {

	private View mContentView;
	private String TAG = LogUtils.makeLogTag(MyYunke.class);
	private String url;
	private RequestQueue mQueue;
	private SharePreferenceUtil share;
	
	private PullToRefreshListView mPullRefreshListView;
	private LinearLayout loadingView;
	private MyYunkeAdapter adapter;
	private ListView yunkeList;
	/**
	 * Page number sent as pageid. It starts at 1, rises by one on each last-row event and goes back
	 * to 1 on a pull.
	 */
	private int page =1;
	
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
    	mContentView = inflater.inflate(R.layout.my_yunke, null);
    	// initValues and bindEvent use yunkeList, which findViews assigns, so this order cannot
    	// change.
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
	public void onStart(){
	    super.onStart();
	}
	@Override
	public void onResume() {
	    super.onResume();
	}
	@Override
	public void onPause(){
	    super.onPause();
	}
	@Override
	public void onStop(){
	    super.onStop();
	}
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	@Override
	public void onDestroy(){
	    // Replies still on their way find no screen to show them on.
	    mQueue.cancelAll(this);
	    super.onDestroy();
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	}
	@Override
	public void findViews() {
		share =new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mPullRefreshListView =(PullToRefreshListView)mContentView.findViewById(R.id.my_yunke_list);
		loadingView = (LinearLayout)mContentView.findViewById(R.id.loading);
		
		// A pull reloads page 1, which replaces the list when it arrives.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				loadMyYunkeData();
				
			}
		});
		// The last-row event fetches the page after the last one asked for.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {				
				// Example: with pages 1 and 2 loaded, page is 2; the next event sets 3, and a
				// failed request returns it to 2.
				page++;
				loadMyYunkeData();
			}
		});
		// Unlike the topic screens, no header is added here, so list positions are not shifted by
		// a header row.
		yunkeList = mPullRefreshListView.getRefreshableView();
	}
	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url =getString(R.string.http_yunke);
		
		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_end_view, null);
		// The footer must go on before setAdapter, as ListView before API 19 rejects header and
		// footer views added after an adapter.
		yunkeList.addFooterView(footerView);
		adapter = new MyYunkeAdapter(getActivity());
		yunkeList.setAdapter(adapter);
		// The first load goes out with page 1.
		loadMyYunkeData();
	}

	
	@Override
	public void bindEvent() {
		// The adapter is itself the item click listener, so mapping a clicked position to a row is
		// up to it.
		yunkeList.setOnItemClickListener(adapter);
	}

	private void loadMyYunkeData(){
		Map<String, String>params =new HashMap<>();
		// act 521 selects this user's yunke list on the http_yunke endpoint.
		params.put("act", "521");
		params.put("username", share.getId());
		params.put("pageid", page+"");
		params.put("pagecount", "10");
		GsonRequest<ListYunke>request =new GsonRequest<>(Method.POST, url, 
				params, ListYunke.class, dataSuccessListener(), dataErrorListener());
		// This tag is what lets cancelAll(this) in onDestroy drop the request.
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
				if(response != null){
					if (page == 1) {
						// A page-1 reply first calls resetData, so after a pull the list holds
						// only the fresh page.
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
				// On failure the loading view goes and the page counter steps back, so the next
				// load asks for the failed page again.
				if (page > 1) {
					page--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				// Rows already shown stay; only a toast and a log line mark the failure.
				Toast.makeText(getActivity(), R.string.load_data_error, 
						Toast.LENGTH_SHORT).show();
				Log.e(TAG, "data failed ");
			}
		};
	}
	
	@Override
	public void onClick(View v) {

	}


}
