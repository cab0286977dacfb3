/*
 * Shows the answers posted under one comment, identified by the "commentId" intent extra.
 * initValues attaches an empty CommentDetailAdapter, reads the id and posts a query through the
 * shared Volley queue. The success listener swaps the reply's answer list into the adapter. The
 * back button finishes the activity. The next button is hidden, but its handler still opens
 * PublishComment with the same id.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.CommentDetailAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.DetailTopicEntity;
import com.talbetec.modle.DetailTopicResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public class DetailComment extends BaseActivity implements View.OnClickListener{
	private String TAG = LogUtils.makeLogTag(DetailComment.class);
	private CommentDetailAdapter adapter;
	private ListView comment_list;
	private RequestQueue mQueue;
	private String url;
	private LinearLayout loadingView;
	private String commentId;
	private SharePreferenceUtil share;
	
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private TextView view_title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local shadows the field and only feeds the crash-reporting setup; initValues
		// assigns the field.
		SharePreferenceUtil share = new SharePreferenceUtil(DetailComment.this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());		
		setContentView(R.layout.detail_comment);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton)findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton)findViewById(R.id.btn_fun_next);
		view_title = (TextView)findViewById(R.id.view_title);
		
		comment_list=(ListView) findViewById(R.id.comment_list);
		loadingView = (LinearLayout) findViewById(R.id.loading);
	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_topic);
		view_title.setText(R.string.comment_detail);
		// INVISIBLE hides the button but keeps its layout space; its click listener is still
		// bound.
		btn_fun_more.setVisibility(View.INVISIBLE);
		share = new SharePreferenceUtil(DetailComment.this, Config.SHARE_FILE);
		// The adapter is attached empty, so the list shows nothing until the request succeeds.
		adapter = new CommentDetailAdapter(this);
		comment_list.setAdapter(adapter);
		// The id read here is used both for the query and as the "topId" extra when opening
		// PublishComment.
		commentId=getIntent().getStringExtra("commentId");
		loadCommends();
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			Intent intent = new Intent(DetailComment.this, PublishComment.class);
			// PublishComment receives this comment's id under the key "topId".
			intent.putExtra("topId", commentId);
			startActivity(intent);
			break;
        default:
        	break;
		}
	} 
	
	private void loadCommends() {
		Map<String, String> params = new HashMap<String, String>();
		// The act code, comment id, a page count of 10 and the user id are all sent as string form
		// fields.
		params.put("act", "200");
		params.put("id", commentId);
		params.put("pagecount", "10");
		params.put("username", share.getId());
		GsonRequest<DetailTopicResponse> request = new GsonRequest<DetailTopicResponse>(Method.POST, url, params, DetailTopicResponse.class, dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		Log.v(TAG, "request ="+request);						
		// The queue comes from RequestManager; start() is called after add, so the request is
		// already queued when dispatch begins.
		mQueue.start();
	}
	private Response.Listener<DetailTopicResponse> dataSuccessListener() {
		return new Response.Listener<DetailTopicResponse>(){
			
			@Override
			public void onResponse(DetailTopicResponse response) {
				loadingView.setVisibility(View.GONE);	
				Log.v(TAG, "response ="+response);						
				// A null or failed response leaves the adapter's current list unchanged.
				if(response != null && response.isSuccess()){		
					// Replaces the adapter's whole answer list with the reply's, then redraws the
					// list.
					adapter.setAnswerList(response.getTopic().getAnswerList());
					adapter.notifyDataSetChanged();
				}
			}
		};
	}
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener(){				
				@Override
				public void onErrorResponse(VolleyError error) {
					loadingView.setVisibility(View.VISIBLE);
					Toast.makeText(DetailComment.this, R.string.load_data_error, Toast.LENGTH_SHORT).show();
				}};
		
	}
	private void updateDetailTopicUI(DetailTopicEntity topic) {
		
	}
	
}
