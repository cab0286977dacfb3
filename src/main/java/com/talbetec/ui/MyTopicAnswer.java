/*
 * Shows a paged list of the current user's topic answers, posting act 214 with pageid, a fixed
 * pagecount of 10 and the stored user id to the http_topic URL through the shared Volley queue.
 * onCreateView runs findViews, initValues and bindEvent in that order: findViews wires the
 * pull-to-refresh list, its header and the adapter; initValues adds the footer, attaches the
 * adapter and sends the first request; bindEvent hooks item clicks. The refresh and last-row
 * listeners and both response callbacks share pageId. Every request is tagged with the fragment so
 * onDestroy can cancel whatever is still pending.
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
import com.talbetec.adapter.TopicAnswerAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListTopicAnswer;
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
 * @description 我回答的话题 
 */
public class MyTopicAnswer extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	private View mContentView,headerView;
	private String TAG = LogUtils.makeLogTag(MyTopicAnswer.class);
	private String url;
	private RequestQueue mQueue;
	private SharePreferenceUtil share;
	
	private PullToRefreshListView mPullRefreshListView;
	private LinearLayout loadingView;
	private TopicAnswerAdapter adapter;
	private ListView answer_topic_list;
	private LayoutInflater mInflate;
	/**
	 * Page number sent as pageid. The first load and every pull use 1, and every scroll to the
	 * end raises it by one before the request; a failed request gives its page back.
	 */
	private int pageId =1;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A local SharePreferenceUtil is built here only to hand the stored id and name to
        // CrittercismTool; the field of the same name is set later in findViews.
        SharePreferenceUtil share =new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
        CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
     
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContentView = inflater.inflate(R.layout.answer_topic, null);
    	// The order matters: initValues uses answer_topic_list and adapter, which exist only after
    	// findViews, and bindEvent needs the list too.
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
		// onItemClick treats positions 0 and 1 as non-data rows, and this header is one of them,
		// so the first answer arrives at position 2.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.time_line_header, null);
		share =new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mPullRefreshListView =(PullToRefreshListView)mContentView.findViewById(R.id.my_topic_list);
		loadingView = (LinearLayout)mContentView.findViewById(R.id.loading);
		
		// A pull reloads page 1.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				pageId = 1;
				loadAnswerTopics();
			}
		});
		// Reaching the last row loads the next page.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {				
				// Example: with pages 1 and 2 loaded, pageId is 2; reaching the end makes it 3 and
				// requests page 3, and if that fails the error callback puts it back to 2.
				pageId++;
				loadAnswerTopics();
			}
		});
		answer_topic_list =mPullRefreshListView.getRefreshableView();
		answer_topic_list.addHeaderView(headerView);
		// The adapter is created here but only attached to the list in initValues.
		adapter = new TopicAnswerAdapter(getActivity());
	}
	@Override
	public void initValues() {
		// mQueue must be set before the first load and before onDestroy, which calls cancelAll on
		// it.
		mQueue = RequestManager.getRequestQueue();
		url =getString(R.string.http_topic);
		share =new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mInflate =LayoutInflater.from(getActivity());
		View footerView = mInflate.inflate(R.layout.my_topic_end_view, null);
		// The footer is added before setAdapter because ListView on Android versions before API 19
		// accepts header and footer views only before an adapter is set.
		answer_topic_list.addFooterView(footerView);
		answer_topic_list.setAdapter(adapter);
		// This first request goes out with pageId still at 1.
		loadAnswerTopics();
	}

	
	@Override
	public void bindEvent() {
		answer_topic_list.setOnItemClickListener(this);
	}

	private void loadAnswerTopics(){
		Map<String, String>params =new HashMap<>();
		params.put("act", "214");
		// pageId is sent as a decimal string, and pagecount is always 10.
		params.put("pageid", pageId+"");
		params.put("pagecount", "10");
		params.put("username", share.getId());
		GsonRequest<ListTopicAnswer>request =new GsonRequest<>(Method.POST, url, params, 
				ListTopicAnswer.class, dataSuccessListener(), dataErrorListener());
		// The tag is what cancelAll(this) in onDestroy matches on.
		request.setTag(this);
		mQueue.add(request);
		Log.v(TAG, "request ="+request);
		mQueue.start();
	}
	
	private Response.Listener<ListTopicAnswer> dataSuccessListener() {
		return new Response.Listener<ListTopicAnswer>() {
			@Override
			public void onResponse(ListTopicAnswer response) {
				// The loading view and the pull spinner are reset on every response, including a
				// null one.
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if(response != null){
					// A null response leaves the adapter's current data in place; page 1 replaces it.
					if(pageId == 1){
						// On page 1 the adapter's public list is emptied directly before setData
						// receives the new page, so a pull does not stack onto rows from earlier
						// loads.
						adapter.mMyAnswerList.clear();
					}
					adapter.setData(response.getAnswerList());
				}
			}
		};
	}
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the loading view is hidden. pageId is rolled back, so the next
				// request asks for the page that failed again.
				if(pageId > 1){
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				// The toast is the only sign of failure; rows already shown stay.
				Toast.makeText(getActivity(), R.string.load_data_error, Toast.LENGTH_SHORT).show();
			}
		};
	}
	@Override
	public void onClick(View v) {
		// The back-button id pops the fragment manager's back stack; any other id is ignored.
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
		// Valid positions run from 2 to getCount()+1, because two non-data rows come first; with
		// 10 items, position 2 maps to item 0, position 11 to item 9, and position 12 is the
		// footer and is skipped.
		if(position >1 && position <adapter.getCount()+2){
			Intent intent =new Intent(getActivity(), DetailTopic.class);
			// DetailTopic receives the clicked item's id under the extra key "topId".
			intent.putExtra("topId", adapter.getItem(position-2).getId());
			startActivity(intent);
		}
	}
}
