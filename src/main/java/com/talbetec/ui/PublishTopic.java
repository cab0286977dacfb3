/*
 * Lets the user write a topic with a title, a body and one or more labels, then post it to the
 * server. Labels are picked in ConcernAreas and come back through onActivityResult. Each one is
 * shown as a removable chip in tag_layout, and its id is kept in labels in the order it was added.
 * The send button runs checkInputParams, and if that passes, publishTopic queues a POST whose
 * fields come from the two text boxes, the label list and the stored user id. The outcome is only
 * reported with a toast, and the screen stays open on success and on failure.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.Label;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.MyViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishTopic extends BaseActivity implements View.OnClickListener {

	private String TAG = LogUtils.makeLogTag(PublishTopic.class);
	private LinearLayout add_topic_tag;
	private ImageButton fun_back, btn_fun_more;
	private RequestQueue mQueue;
	private SharePreferenceUtil share;
	private EditText topic_title, topic_content;
	private TextView view_title;
	MyViewGroup tag_layout;
	private String url;
	final int REQUEST_CODE = 1;
	/**
	 * Ids of the labels shown as chips, in the order they were added. addTagView appends to it,
	 * TagDeleteListener removes from it, and listToString joins it for the request.
	 */
	private List<String> labels = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local instance only serves the setup call below. The field share, which is used
		// when posting, is assigned later in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		// init Crittercism service
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());

		// findViews must run before initValues and bindEvent, because both use the views it looks
		// up.
		setContentView(R.layout.publish_topic);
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
		tag_layout=(MyViewGroup)findViewById(R.id.tags_layout);
	}

	@Override
	public void initValues() {
		url = getString(R.string.http_topic);
		mQueue = RequestManager.getRequestQueue();
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		view_title.setText(R.string.publish_topic);
		btn_fun_more.setImageResource(R.drawable.btn_send_common);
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
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			// Nothing is sent unless the title, the content and at least one label are present.
			if (checkInputParams()) {
				publishTopic();
			}
			break;
		case R.id.add_topic_tag:
			showAddTopicView();
			break;
		default:
			break;
		}
	}

	private void publishTopic() {
		// The body argument is null and getParams is overridden, so the request's fields are
		// supplied by that method.
		JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST, url, null, dataSuccessListener(),
				dataErrorListener()) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("act", "201");
				params.put("title", topic_title.getText().toString());
				params.put("content", topic_content.getText().toString());
				// Label ids are joined with commas, so ids 3 and 7 are sent as "3,7".
				params.put("label", listToString(labels));
				params.put("username", share.getId());
				return params;
			}
		};
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<JSONObject> dataSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A null reply counts as failure. A reply without a success key makes
					// getBoolean throw, and that ends in the parse-error toast below.
					if (response != null && response.getBoolean("success")) {
						Toast.makeText(PublishTopic.this, R.string.publish_topic_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PublishTopic.this, R.string.publish_topic_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(PublishTopic.this, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only the error types listed here show a toast. Any other VolleyError shows
				// nothing.
				if (error instanceof NetworkError) {
					Toast.makeText(PublishTopic.this, R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
				} else if (error instanceof ServerError) {
					Toast.makeText(PublishTopic.this, R.string.publish_topic_failed, Toast.LENGTH_SHORT).show();
				} else if (error instanceof AuthFailureError) {
					Toast.makeText(PublishTopic.this, R.string.publish_topic_failed, Toast.LENGTH_SHORT).show();
				} else if (error instanceof ParseError) {
					Toast.makeText(PublishTopic.this, R.string.publish_topic_failed, Toast.LENGTH_SHORT).show();
				} else if (error instanceof NoConnectionError) {
					Toast.makeText(PublishTopic.this, R.string.publish_topic_failed, Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(PublishTopic.this, R.string.time_out, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private void showAddTopicView() {
		// Opens ConcernAreas so the user can pick a label. The pick comes back to onActivityResult
		// under REQUEST_CODE.
		Intent intent = new Intent(this, ConcernAreas.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked. Any returned Intent with this request code is read, and a
		// missing or null "Label" extra adds nothing.
		if (data != null&&requestCode==REQUEST_CODE) {
			Label.ChildLabel label = (Label.ChildLabel) data.getSerializableExtra("Label");
			if(label!=null){
				// The picked child label is copied into a new Label that holds only its id and
				// name.
				Label topicLabel=new Label();
				topicLabel.setId(label.getId());
				topicLabel.setName(label.getName());
				addTagView(topicLabel);
			}
		}

	}

	private void addTagView(final Label label) {
		// Each tag is a horizontal row with a red background, holding the label name and a delete
		// button that stays hidden until the row is touched.
		final LinearLayout line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
				// Returning false leaves the touch unconsumed, so the row's normal touch handling
				// still runs after the delete button is revealed.
				return false;
			}
		});
		// The listener keeps both this row and this id, so one click removes the view and the id
		// together.
		delete.setOnClickListener(new TagDeleteListener(label.getId(),line));
		tag_layout.addView(line);
		// No duplicate check is made, so picking the same label twice adds two rows and two ids.
		labels.add(label.getId());
	}

	

	class TagDeleteListener implements android.view.View.OnClickListener {

		private String labelId;
		private LinearLayout layout;
		public TagDeleteListener(String labelId,LinearLayout layout) { // 将绑定的数据存在构造方法中
			this.labelId = labelId;
			this.layout = layout;
		}

		@Override
		public void onClick(View v) {
			 tag_layout.removeView(layout);
			// The iterator allows removal while looping. Every entry equal to labelId is removed,
			// not only the first.
			Iterator<String> sListIterator = labels.iterator();
			while (sListIterator.hasNext()) {
				String entry = sListIterator.next();
				if (entry.equals(labelId)) {
					sListIterator.remove();
				}
			}
		}
	}

	private boolean checkInputParams() {
		boolean flag = true;
		// toString does not return null here, so each check comes down to an empty field. The
		// checks run in order and only the first failure gets a toast.
		if (topic_title.getText().toString() == null || topic_title.getText().toString().length() <= 0) {
			flag = false;
			Toast.makeText(this, R.string.topic_title_null, Toast.LENGTH_SHORT).show();
		} else if (topic_content.getText().toString() == null || topic_content.getText().toString().length() <= 0) {
			flag = false;
			Toast.makeText(this, R.string.topic_content_null, Toast.LENGTH_SHORT).show();
		} else if (labels == null || labels.size() <= 0) {
			flag = false;
			Toast.makeText(this, R.string.topic_tags_null, Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	/**
	 * Joins with commas and no spaces: ["a","b","c"] gives "a,b,c", an empty list gives "" and a
	 * null list gives null. flag holds back the comma before the first item.
	 */
	public static String listToString(List<String> stringList) {
		if (stringList != null) {
			StringBuilder result = new StringBuilder();
			boolean flag = false;
			for (String string : stringList) {
				if (flag) {
					result.append(",");
				} else {
					flag = true;
				}
				result.append(string);
			}
			return result.toString();
		}
		return null;
	}

}
