/*
 * Shows a paged list of recommended topics that are fetched with Volley POST requests, and lets
 * the user search topics by keyword. onCreateView runs findViews, initValues and bindEvent in that
 * order, and initValues starts the first page load. Pull-to-refresh and reaching the last row both
 * go through loadRecommendTopics and share pageId. The success and error listeners both hide the
 * loading view and end the refresh. Edits in the search box post messages to mHandler, which
 * switches between the list and the empty-result text. Tapping a row opens DetailTopic.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.RecommendTopicAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListTopic;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.SearchEditText;

import java.util.HashMap;
import java.util.Map;

public class RecommendTopic extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private String TAG = LogUtils.makeLogTag(RecommendTopic.class);
	private View mContentView;
	private ListView topic_list;
	private PullToRefreshListView mPullRefreshListView;
	private LinearLayout loadingView;
	private TextView list_title;
	private Button btn_search;
	private TextView resultText;
	private SearchEditText edt_input;
	
	
	private RequestQueue mQueue;
	private RecommendTopicAdapter adapter;
	private String url;
	private SharePreferenceUtil share;
	/**
	 * Page number sent as "pageid", starting at 1. Pull-to-refresh resets it to 1, reaching the
	 * last row raises it, and a failed request lowers it again but never below 1.
	 */
	private int pageId=1;
	
	/**
	 * Only afterTextChanged does anything. It reads edt_input rather than s and posts what 2 when
	 * the box is empty and what 1 otherwise, so the visibility change happens in mHandler.
	 */
	TextWatcher inputWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(edt_input.getText()))
				mHandler.sendEmptyMessage(2);
			else
				mHandler.sendEmptyMessage(1);
				
		}
	};
	/**
	 * For what 1, shows the list under the search-result title and hides resultText. For what 2,
	 * hides the list and shows resultText. Any other value is ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				list_title.setText(R.string.title_search_result);
				topic_list.setVisibility(View.VISIBLE);
				resultText.setVisibility(View.GONE);
				break;
			case 2:
				topic_list.setVisibility(View.GONE);
				resultText.setVisibility(View.VISIBLE);
				break;
			}
		}

	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local shadows the share field and is used only to set up crash reporting with the
		// stored id and name. The field itself is assigned later, in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),
				share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order of the three calls matters: initValues uses topic_list and edt_input, which
		// findViews binds, and bindEvent attaches listeners to those same views.
		mContentView = inflater.inflate(R.layout.recommend_topic, null);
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
		mPullRefreshListView = (PullToRefreshListView) mContentView
				.findViewById(R.id.my_topic_list);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// A refresh starts paging over from the first page.
						pageId = 1;
						loadRecommendTopics();
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// The page is advanced before the request is sent. For example, at page 3
						// the request carries pageid=4, and if it fails the error listener puts
						// pageId back to 3 so the same page is asked for next time.
						pageId++;
						loadRecommendTopics();

					}
				});
		// topic_list is the inner ListView. Its positions include the refresh header, which is why
		// onItemClick shifts positions by one.
		topic_list = mPullRefreshListView.getRefreshableView();
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);
		list_title=(TextView)mContentView.findViewById(R.id.list_title);
		btn_search=(Button)mContentView.findViewById(R.id.btn_search);
		edt_input=(SearchEditText)mContentView.findViewById(R.id.edt_topic);
		resultText=(TextView)mContentView.findViewById(R.id.searchpersonnel_nulltext);
	}

	@Override
	public void initValues() {
		// The queue is shared through RequestManager. Requests are tagged with this fragment so
		// that cancelAll in onDestroy touches only this fragment's requests.
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_topic);
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		adapter=new RecommendTopicAdapter(getActivity());
		topic_list.setAdapter(adapter);
		// Must run after share and adapter are set, because the request reads share.getId() and
		// the success listener writes to adapter.
		loadRecommendTopics();
	}

	@Override
	public void bindEvent() {
		edt_input.addTextChangedListener(inputWatcher);
		topic_list.setOnItemClickListener(this);
		btn_search.setOnClickListener(this);
	}
	/**
	 * Posts act 210 with a page size of 10, the current pageId and the stored user id. The result
	 * goes through the shared listeners into adapter.setData.
	 */
	private void  loadRecommendTopics(){
		Map<String,String> params=new HashMap<String,String>();
		params.put("act", "210");
		params.put("pagecount", "10");
		params.put("pageid", pageId+"");
		params.put("username", share.getId());
		GsonRequest<ListTopic> request=new GsonRequest<ListTopic>(Request.Method.POST, url, params, ListTopic.class, dataSuccessListener(),dataErrorListener());
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}
	/**
	 * Posts act 215 with the box's raw text as key and no paging parameters. The results use the
	 * same listeners, so they fill the same adapter as the recommended list.
	 */
	private void  queryTopics(){
		Map<String,String> params=new HashMap<String,String>();
		params.put("act", "215");
		params.put("key", edt_input.getText().toString());
		GsonRequest<ListTopic> request=new GsonRequest<ListTopic>(Request.Method.POST, url, params, ListTopic.class, dataSuccessListener(),dataErrorListener());
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}
	/**
	 * Builds a new listener for each request. It always hides the loading view and ends the
	 * refresh, and a null response leaves the adapter unchanged.
	 */
	private Response.Listener<ListTopic> dataSuccessListener(){
		return new Response.Listener<ListTopic>() {

			@Override
			public void onResponse(ListTopic response) {
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if(response!=null){
					adapter.setData(response.getTopicList());
				}
				
			}
		};
	}
	private Response.ErrorListener dataErrorListener(){
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Undoes the page advance made in onLastItemVisible. A failed load at page 1
				// leaves pageId at 1.
				if(pageId > 1){
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), R.string.load_data_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// btn_search is the only view given this listener, in bindEvent.
			case R.id.btn_search:
				queryTopics();
				break;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only positions 1 to getCount() are rows. With 10 items, positions 1 to 10 map to items 0
		// to 9, and positions 0 and 11 are ignored.
		if(position<1 || position>=adapter.getCount()+1)
			return;
		Intent intent=new Intent(getActivity(),DetailTopic.class);
		// DetailTopic gets the selected topic's id under the key "topId".
		intent.putExtra("topId", adapter.getItem(position-1).getId());
		startActivity(intent);
		
	}
}
