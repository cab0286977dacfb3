/*
 * An activity screen for editing an existing topic. On creation it fetches the topic by the id
 * from the launching intent and fills in the title, content and label chips. Labels are added
 * through the ConcernAreas picker, whose result arrives in onActivityResult, and removed through
 * each chip's delete button. The labels list holds one comma-suffixed id per chip: addTagView
 * appends to it and TagDeleteListener removes from it. The confirm button posts the title, content
 * and joined label ids.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.DetailTopicEntity;
import com.talbetec.modle.DetailTopicResponse;
import com.talbetec.modle.Label;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.MyViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTopic extends BaseActivity implements View.OnClickListener{
	
	private String TAG = "EditTopic";
	private ImageButton btn_fun_more, fun_back;
	private RequestQueue mQueue;
	private String url;
	private EditText topic_title, topic_content;
	private TextView view_title;
	private LinearLayout add_topic_tag;
	/**
	 * Topic id read from the "topId" intent extra; it is sent with both the load request and the
	 * edit request.
	 */
	private String topId;
	private SharePreferenceUtil share;
	private MyViewGroup tag_layout;
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int REQUEST_CODE = 1;
	/**
	 * Each entry is a label id followed by a comma, such as "12,". Adding the same label twice
	 * stores two equal entries, and one deletion removes both.
	 */
	private List<String> labels = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A local instance is used because the share field is only assigned in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.edt_topic);
		findViews();
		initValues();
		bindEvent();
	}
	
	@Override
	public void findViews() {
		add_topic_tag = (LinearLayout) findViewById(R.id.add_topic_tag);
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		topic_title = (EditText) findViewById(R.id.topic_title);
		topic_content = (EditText) findViewById(R.id.topic_content);
		tag_layout = (MyViewGroup) findViewById(R.id.tags_layout);
	}
	
	@Override
	public void initValues() {
		topId = getIntent().getStringExtra("topId");
		// This must be assigned before loadTopicDetail below, which reads share.getId().
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		view_title.setText(R.string.edt_topic);
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_topic);
		loadTopicDetail();
	}
	
	@Override
	public void bindEvent() {
		add_topic_tag.setOnClickListener(this);
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_fun_back: // 返回
			finish();
			break;
		case R.id.btn_fun_next: // 编辑主题
			EdtTopic();
			break;
		case R.id.add_topic_tag: //弹出选择相关匹配列表
			showAddTopicView();
			break;
		}
	}
	
	/**
	 * 加载主题详细信息
	 */
	private void loadTopicDetail() {
		// Unlike the edit request, these parameters are passed straight to the GsonRequest
		// constructor.
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "200");
		params.put("id", topId);
		params.put("pagecount", "10");
		params.put("username", share.getId());
		
		GsonRequest<DetailTopicResponse> request = new GsonRequest<DetailTopicResponse>(Request.Method.POST,
				url, params, DetailTopicResponse.class, dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();
	}
	
	private Response.Listener<DetailTopicResponse> dataSuccessListener() {
		return new Response.Listener<DetailTopicResponse>(){
			@Override
			public void onResponse(DetailTopicResponse response) {
				Log.v(TAG, "response =" + response);
				if(response != null && response.isSuccess()) {
					// Server labels go through addTagView, so they also enter the labels list and
					// are sent again on save.
					showTopicInfo(response.getTopic());
				} else {
					Toast.makeText(EditTopic.this, R.string.query_topic_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			
				// Errors other than network and timeout show no message. This listener also serves
				// the edit request.
				if (error instanceof NetworkError){
					Toast.makeText(EditTopic.this, R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError){
					Toast.makeText(EditTopic.this, R.string.time_out, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * 提出编辑主题
	 */
	private void EdtTopic() {
		JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST, url, null, 
				editTopicSuccessListener(), dataErrorListener()) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("act", "202");
						params.put("id", topId);
						// Title and content are read from the EditText fields at the moment
						// getParams runs.
						params.put("title", topic_title.getText().toString());
						params.put("content", topic_content.getText().toString());
						// Joining comma-suffixed ids and stripping the final comma turns ["12,",
						// "7,"] into "12,7,", then "12,7"; an empty list gives "".
						String labelStr = TextUtils.join("", labels);
						params.put("label", labelStr.replaceAll(",$", ""));
						params.put("username", share.getId());
						return params;
					};
				};
				mQueue.add(request);
				mQueue.start();
	}
	
	private Response.Listener<JSONObject> editTopicSuccessListener() {
		return new Response.Listener<JSONObject> () {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response != null && response.getBoolean("success")) {
						Toast.makeText(EditTopic.this, R.string.edt_topic_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(EditTopic.this, R.string.edt_topic_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(EditTopic.this, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	//弹出自定义的主题选择列表
	private void showAddTopicView() {
		// The picker is expected to return a Label.ChildLabel in the "Label" extra.
		Intent intent = new Intent(this, ConcernAreas.class);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result or one without a label, e.g. the picker cancelled, adds no tag.
		// resultCode is not checked.
		if (data != null && data.getSerializableExtra("Label") != null) {
			switch (requestCode) {
			case REQUEST_CODE:
				// The child label is copied into a plain Label so that picked labels and loaded
				// labels share the same addTagView path.
				Label.ChildLabel label = (Label.ChildLabel) data.getSerializableExtra("Label");
				Label topicLabel = new Label();
				topicLabel.setId(label.getId());
				topicLabel.setName(label.getName());
				addTagView(topicLabel);
				break;
			}
		}
	}
	
	private void addTagView(Label label) {
		// Each chip is a horizontal row holding the name text and a delete button that starts
		// hidden.
		final LinearLayout line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		line.setLayoutParams(lp);
		line.setBackgroundResource(R.drawable.shape_bg_topic_red);
		
		TextView nameView = new TextView(this);
		nameView.setPadding(10, 10, 10, 10);
		nameView.setTextColor(getResources().getColor(R.color.white));
		nameView.setText(label.getName());
		line.addView(nameView);
		final ImageButton delete = new ImageButton(this);
		delete.setPadding(0, 0, 10, 0);
		delete.setImageResource(R.drawable.delete_label);
		delete.setBackgroundColor(Color.TRANSPARENT);
		line.addView(delete);
		delete.setVisibility(View.GONE);
		line.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				delete.setVisibility(View.VISIBLE);
				return false;
			}
		});
		// The listener keeps the label id and this chip's row so it can remove both.
		delete.setOnClickListener(new TagDeleteListener(label.getId(), line));
		tag_layout.addView(line);
		// Uses the same comma-suffixed form that TagDeleteListener compares against and EdtTopic
		// joins.
		labels.add(label.getId() + ",");
	}
	
	private void showTopicInfo(DetailTopicEntity topic) {
		topic_title.setText(topic.getTitle());
		topic_content.setText(topic.getContent());
		showTopicLabels(topic.getLabelList());
	}

	private void showTopicLabels(List<Label> labelList) {
		if(labelList != null) {
			for(int i = 0; i < labelList.size(); i++) {
				// Null entries in the server's list are skipped.
				if(labelList.get(i) != null) {
					addTagView(labelList.get(i));
				}
			}
		}
	}
	
	/**
	 * Removes its chip from tag_layout and every labels entry equal to its id plus a comma.
	 */
	class TagDeleteListener implements View.OnClickListener {
		private String labelId;
		private LinearLayout layout;
		public TagDeleteListener(String labelId, LinearLayout layout) {
			this.labelId = labelId;
			this.layout = layout;
		}
		@Override
		public void onClick(View v) {
			tag_layout.removeView(layout);
			// Removing through the iterator lets matching entries be deleted during the traversal
			// without a ConcurrentModificationException.
			Iterator<String> sListIterator = labels.iterator();
			while (sListIterator.hasNext()) {
				String entry = sListIterator.next();
				// labels 中的条目以 "," 结尾
				if (entry.equals(labelId + ",")) {
					sListIterator.remove();
				}
			}
		}
	}
}
