/*
 * Shows a paged list of topics the current user has saved, posting act 212 with pageid, a fixed
 * pagecount of 10 and the stored user id to the http_topic URL through the shared Volley queue.
 * onCreateView calls findViews, initValues and bindEvent in that order: findViews wires the
 * pull-to-refresh list and its header, initValues creates and attaches the adapter and the footer
 * and sends the first request, and bindEvent sets item clicks. pageId is shared between the pull
 * and last-row listeners and the error callback. Requests carry the fragment as tag so onDestroy
 * cancels the ones still pending.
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

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.TopicFavoriteAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListTopicFavorite;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @description 我收藏的话题 
 */
public class MyTopicFavorite extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	private View mContentView,headerView;
	private String TAG = LogUtils.makeLogTag(MyTopicFavorite.class);
	private String url;
	private RequestQueue mQueue;
	private SharePreferenceUtil share;
	
	private PullToRefreshListView mPullRefreshListView;
	private LinearLayout loadingView;
	private TopicFavoriteAdapter adapter;
	private ListView topic_list;
	private LayoutInflater mInflate;
	/**
	 * Page number sent as pageid. It starts at 1, a pull sets it back to 1, and every last-row
	 * event adds one before loading; a failed load gives its page back.
	 */
	private int pageId =1;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local preferences object only feeds the stored id and name to CrittercismTool; the
        // field is filled in findViews.
        SharePreferenceUtil share =new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
        CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
     
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContentView = inflater.inflate(R.layout.favorute_topic, null);
    	// findViews must run first, since initValues and bindEvent use topic_list, which it
    	// assigns.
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
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.time_line_header, null);
		share =new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mPullRefreshListView =(PullToRefreshListView)mContentView.findViewById(R.id.my_topic_list);
		loadingView = (LinearLayout)mContentView.findViewById(R.id.loading);
		
		// Pulling loads page 1 again.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				pageId = 1;
				loadMyFavoriteTopics();
			}
		});
		// Scrolling to the last row advances pageId, so each of these events requests a new page.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {				
				// Example: after the first page pageId is 1; the first last-row event makes it 2
				// and requests page 2, and a failure brings it back to 1.
				pageId++;
				loadMyFavoriteTopics();
			}
		});
		topic_list =mPullRefreshListView.getRefreshableView();
		// This header takes one of the two leading positions that onItemClick skips.
		topic_list.addHeaderView(headerView);
	}
	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url =getString(R.string.http_topic);
		share =new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		// The adapter is created here rather than in findViews, but still before setAdapter and
		// the first load.
		adapter = new TopicFavoriteAdapter(getActivity());
		mInflate =LayoutInflater.from(getActivity());
		View footerView = mInflate.inflate(R.layout.my_topic_end_view, null);
		// The footer goes on before setAdapter, since ListView before API 19 allows headers and
		// footers to be added only before an adapter is set.
		topic_list.addFooterView(footerView);
		topic_list.setAdapter(adapter);
		// The first request uses pageId 1.
		loadMyFavoriteTopics();
	}

	
	@Override
	public void bindEvent() {
		topic_list.setOnItemClickListener(this);
	}
	
	private void loadMyFavoriteTopics(){
		Map<String, String>params =new HashMap<>();
		// act 212 on this URL is what makes the request return favorites, not answers.
		params.put("act", "212");
		params.put("pageid", pageId+"");
		params.put("pagecount", "10");
		params.put("username", share.getId());
		GsonRequest<ListTopicFavorite>request =new GsonRequest<>(Method.POST, url, params, 
				ListTopicFavorite.class, dataSuccessListener(), dataErrorListener());
		// Tagging with this fragment lets onDestroy's cancelAll find the request.
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}
	
	private Response.Listener<ListTopicFavorite> dataSuccessListener() {
		return new Response.Listener<ListTopicFavorite>() {
			@Override
			public void onResponse(ListTopicFavorite response) {
				// Both the loading view and the pull spinner are cleared whatever the response
				// holds.
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if(response != null){
					// The favorite list goes to setData for every page, page 1 after a pull
					// included; nothing here clears the adapter first, so what the rows become
					// depends on setData.
					adapter.setData(response.getFavoriteTopicList());
				}
			}
		};
	}
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure pageId is rolled back, so a retry requests the failed page again.
				if(pageId > 1){
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				// Only a toast reports the failure; rows already shown stay.
				Toast.makeText(getActivity(), R.string.load_data_error, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		// Only the back-button id acts, popping the back stack.
		switch (v.getId()) {
		case R.id.btn_fun_back:
			getFragmentManager().popBackStack();
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// With two non-data rows first, positions 2 to getCount()+1 are items; with 10 items,
		// position 2 is item 0, position 11 is item 9, and position 12, the footer, is skipped.
		if(position >1 && position <adapter.getCount()+2){
			Intent intent =new Intent(getActivity(), DetailTopic.class);
			// The detail screen gets the item's id under the extra key "topId".
			intent.putExtra("topId", adapter.getItem(position-2).getId());
			startActivity(intent);
		}
	}
}
