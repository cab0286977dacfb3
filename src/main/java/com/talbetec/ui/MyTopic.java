/*
 * Shows a paged list for the stored user id, ten rows per page, fetched by POST with act 211, and
 * opens DetailTopic for a tapped row. findViews adds the timeline header and creates the adapter.
 * initValues adds the footer, attaches the adapter, gets the queue and URL and sends the first
 * request. bindEvent then registers this fragment as the row click listener. pageId is shared by
 * the pull, last-row and response callbacks: page 1 replies reset the adapter, and errors step the
 * page back.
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
import com.talbetec.adapter.MyTopicAdapter;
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

public class MyTopic extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	private String TAG = LogUtils.makeLogTag(MyTopic.class);
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView topic_list;
	private View mContentView;
	private LayoutInflater mInflate;
	private View headerView;
	
	private MyTopicAdapter adapter;
	private LinearLayout loadingView;
	
	private SharePreferenceUtil share;
	
	private RequestQueue mQueue;
	private String url;
	
	/**
	 * One-based page number sent as "pageid". A refresh sets it back to 1; reaching the last row
	 * increments it.
	 */
	private int pageId = 1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This local helper only passes the stored id and name to CrittercismTool; the field share
		// is assigned in findViews.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The setup calls must keep this order: initValues uses topic_list and the adapter that
		// findViews creates, and bindEvent uses topic_list.
		mContentView = inflater.inflate(R.layout.my_topic, null);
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
		// Volley delivers nothing for the cancelled requests.
		mQueue.cancelAll(this);
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		// Inflated here so it can be added to topic_list below, before initValues attaches the
		// adapter.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.time_line_header, null);
		share = new SharePreferenceUtil(getActivity(),Config.SHARE_FILE);
		mPullRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.my_topic_list);
		loadingView = (LinearLayout)mContentView.findViewById(R.id.loading);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				pageId = 1;
				loadMyTopics();
			}
		});	
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// With pages 1 to 3 shown, reaching the last row sends pageid 4, and the reply
				// skips resetData.
				pageId ++;
				loadMyTopics();
			}
		});
		
		topic_list = mPullRefreshListView.getRefreshableView();
		// Together with the pull list's own header, this puts two rows before the first topic,
		// which is the offset onItemClick subtracts.
		topic_list.addHeaderView(headerView);
		adapter = new MyTopicAdapter(getActivity());
		
	}
	
	@Override
	public void initValues() {
		mInflate = LayoutInflater.from(getActivity());
		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		View end = mInflate.inflate(R.layout.my_topic_end_view, null);
		topic_list.addFooterView(end);
		
		topic_list.setAdapter(adapter);
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_topic);
		// This is the first load; loadingView stays visible until either listener hides it.
		loadMyTopics();
		
	}
	
	private void loadMyTopics(){
    	Map<String,String> params = new HashMap<String, String>();	
    	params.put("act", "211");
    	params.put("pageid", String.valueOf(pageId));
    	params.put("pagecount", "10");
    	params.put("username",share.getId());
		GsonRequest<ListTopic> request = new GsonRequest<ListTopic>(Method.POST,url, params, ListTopic.class,
				dataSuccessListener(), dataErrorListener());
		// The tag is what lets onDestroy cancel every request this fragment queued.
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
    }
	
	private Response.Listener<ListTopic> dataSuccessListener() {
		return new Response.Listener<ListTopic>() {
			@Override
			public void onResponse(ListTopic response) {
				loadingView.setVisibility(View.GONE);
				// This ends the pull animation for both pull and last-row loads, since they share
				// this listener.
				mPullRefreshListView.onRefreshComplete();
				// Logs the topic list, or null when the reply is null.
				Log.v(TAG, "response =" + (response != null ? response.getTopicList() : null));
				if(response != null){
					// Page 1 replaces the topics shown.
					if(pageId == 1)
					adapter.resetData();
					adapter.setData(response.getTopicList());
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// pageId is rolled back after an error, so the next gesture asks for the failed
				// page again.
				if(pageId > 1)
				pageId--;
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), R.string.load_data_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	}


	@Override
	public void bindEvent() {
		// Row clicks come to onItemClick, which maps list positions to adapter items.
		topic_list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			// Pops the fragment back stack, returning to whatever was shown before this fragment.
			getFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// the first two rows are the refresh header and the timeline header
		if(position >=2 && position < adapter.getCount() + 2){
			Intent detail = new Intent(getActivity(), DetailTopic.class);
			// The topic's id reaches DetailTopic as the extra named topId.
			detail.putExtra("topId", adapter.getItem(position - 2).getId());
			startActivity(detail);
		}
	}

}
