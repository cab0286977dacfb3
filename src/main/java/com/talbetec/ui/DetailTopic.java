/*
 * Shows one discussion topic and its comments, and lets the user favorite the topic, delete a
 * comment or open the comment-publishing screen. On start it reads the topic id from the launching
 * intent and posts a detail query. The reply fills a header view holding the topic fields, plus a
 * CommentAdapter holding the comment rows. Every request goes to the same URL, and the "act" form
 * parameter selects the action. favoriteFlag is shared state: it is set when a topic loads,
 * chooses which favorite action to send, and is flipped only by a successful favorite reply.
 * Deleting a comment and returning from a published comment both reload the whole detail.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.adapter.CommentAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.DetailTopicEntity;
import com.talbetec.modle.DetailTopicResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情
 */
public class DetailTopic extends BaseActivity implements View.OnClickListener {

	private String TAG = LogUtils.makeLogTag(DetailTopic.class);

	private ImageButton fun_back, btn_fun_more;

	private TextView view_title;

	private ListView comment_list;

	private CommentAdapter adapter;

	private LinearLayout add_favorite;

	private ImageView icon_favorite, list_data_null;

	private TextView anthor_name, topic_title, topic_content, favorite_count,
			comment_count, txt_time;
	
	/**
	 * Holds the last topic from a successful detail reply and is null until then. deleteComment
	 * indexes into this topic's answer list when the request is sent.
	 */
	private DetailTopicEntity topic;

	/**
	 * Supplies the user id that is sent as "username" with every request. It is set in initValues;
	 * onCreate builds its own local instance only for crash reporting.
	 */
	private SharePreferenceUtil share;

	/**
	 * True when the current user has favorited the topic. It decides both the "act" value sent and
	 * which success or failure message is shown.
	 */
	private boolean favoriteFlag = false;

	private RequestQueue mQueue;

	/**
	 * topId comes from the intent extra "topId". url is the http_topic string resource and is used
	 * for all four request kinds.
	 */
	private String topId, url;

	/**
	 * Request code sent to PublishComment and matched in onActivityResult.
	 */
	private final int PUBLISH_COMMENT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharePreferenceUtil share = new SharePreferenceUtil(this,
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),
				share.getId(), share.getName());
		
		setContentView(R.layout.detail_topic);

		// Order matters: initValues uses the list and header views found here and immediately
		// starts loading, and bindEvent needs add_favorite from the header.
		findViews();
		initValues();
		bindEvent();

	}

	@Override
	public void findViews() {

		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);

		view_title = (TextView) findViewById(R.id.view_title);
		
		// The topic fields live in an inflated header so they scroll together with the comments.
		// This is why they are looked up on headView and not on the activity.
		View headView = LayoutInflater.from(this).inflate(R.layout.detail_topic_head, null);
		comment_list = (ListView) findViewById(R.id.comment_list);

		icon_favorite = (ImageView) headView.findViewById(R.id.icon_favorite);
		add_favorite = (LinearLayout) headView.findViewById(R.id.add_favorite);
		
		list_data_null = (ImageView) headView.findViewById(R.id.list_data_null);
		
		anthor_name = (TextView) headView.findViewById(R.id.anthor_name);
		topic_title = (TextView) headView.findViewById(R.id.topic_title);
		topic_content = (TextView) headView.findViewById(R.id.topic_content);
		txt_time = (TextView) headView.findViewById(R.id.txt_time);

		favorite_count = (TextView) headView.findViewById(R.id.favorite_count);
		comment_count = (TextView) headView.findViewById(R.id.comment_count);
		
		// The header is added before initValues calls setAdapter, which older platform versions
		// require.
		comment_list.addHeaderView(headView);

	}

	@Override
	public void initValues() {

		share = new SharePreferenceUtil(this, Config.SHARE_FILE);

		view_title.setText(R.string.topic_detail);
		btn_fun_more.setImageResource(R.drawable.btn_topic_message);

		adapter = new CommentAdapter(this);
		comment_list.setAdapter(adapter);

		topId = getIntent().getStringExtra("topId");

		mQueue = RequestManager.getRequestQueue();

		url = getString(R.string.http_topic);

		// Starts the first detail load. It runs only after topId, url, share and mQueue are set
		// just above.
		loadTopicDetail();

	}

	@Override
	public void bindEvent() {

		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);

		add_favorite.setOnClickListener(this);

		// Every long-pressed row, including the header, gets a single menu entry with item id 0.
		// onContextItemSelected filters out the header.
		comment_list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, 0, 0, R.string.delete_topic);

			}
		});

	}
	
	
	/**
	 * Posts a form request for the topic with page size 10. GsonRequest parses the reply into
	 * DetailTopicResponse and hands it to the listeners below. It is also called to refresh after
	 * a delete or a published comment.
	 */
	private void loadTopicDetail() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "200");
		params.put("id", topId);
		params.put("pagecount", "10");
		params.put("username", share.getId());

		GsonRequest<DetailTopicResponse> request = new GsonRequest<DetailTopicResponse>(
				Request.Method.POST, url, params, DetailTopicResponse.class,
				dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<DetailTopicResponse> dataSuccessListener() {
		return new Response.Listener<DetailTopicResponse>() {

			@Override
			public void onResponse(DetailTopicResponse response) {

				Log.v(TAG, "response =" + response);
				// A null or unsuccessful reply, or a successful one with no topic, only shows a
				// toast and leaves the current screen as it was.
				if (response != null && response.isSuccess()) {
					
					if(response.getTopic() != null){
						// The topic is stored first so later deletes index the list now shown. If
						// the answer list is null, the adapter keeps its previous rows.
						topic = response.getTopic();
						updateDetailTopicUI(topic);
						if(response.getTopic().getAnswerList() != null){
							adapter.setAnswerList(response.getTopic().getAnswerList());
							adapter.notifyDataSetChanged();
						}
					}else{
						Toast.makeText(DetailTopic.this,
								R.string.query_topic_failed,
								Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(DetailTopic.this,
							R.string.query_topic_failed, Toast.LENGTH_SHORT)
							.show();
				}

			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.v(TAG, "onErrorResponse =" + error.toString());
				// Only parse failures get their own message. Network, timeout and other errors all
				// show the generic load error.
				if (error instanceof ParseError) {
					Toast.makeText(DetailTopic.this,
							R.string.data_parse_error, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(DetailTopic.this, R.string.load_data_error,
							Toast.LENGTH_SHORT).show();
				}

			}
		};
	}

	// 加入或取消喜欢
	private void addOrCancelFavorite() {
		// The body argument is null; the form fields come from the getParams override below.
		JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST,
				url, null, favoriteSuccessListener(), favoriteErrorListener()) {
			// Params are built when Volley sends the request, so favoriteFlag is read at send
			// time: 216 when it is clear, 217 otherwise.
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				if (!favoriteFlag) {
					params.put("act", "216");
				} else {
					params.put("act", "217");
				}
				params.put("id", topId);
				params.put("username", share.getId());
				return params;
			};
		};
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<JSONObject> favoriteSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					// getBoolean throws JSONException when "success" is missing or not a boolean,
					// and that exception leads to the parse-error toast. Example: flag false, so
					// act 216 is sent; a success reply sets the flag true and shows the red icon.
					if (response != null && response.getBoolean("success")) {

						if (!favoriteFlag) {
							favoriteFlag = true;
							icon_favorite
									.setImageResource(R.drawable.favorite_small_red_icon);
							Toast.makeText(DetailTopic.this,
									R.string.add_favorite_success,
									Toast.LENGTH_SHORT).show();
						} else {
							favoriteFlag = false;
							icon_favorite
									.setImageResource(R.drawable.favorite_yunke_n);
							Toast.makeText(DetailTopic.this,
									R.string.cancel_favorite_success,
									Toast.LENGTH_SHORT).show();
						}
					} else if (!favoriteFlag) {
						Toast.makeText(DetailTopic.this,
								R.string.add_favorite_failed,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(DetailTopic.this,
								R.string.cancel_favorite_failed,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(DetailTopic.this, R.string.data_parse_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private Response.ErrorListener favoriteErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// This listener is shared by the favorite and delete requests. NoConnectionError
				// is a NetworkError subclass and lands in the first branch; anything else shows
				// the publish-comment failure string.
				if (error instanceof NetworkError) {
					Toast.makeText(DetailTopic.this,
							R.string.server_cannot_connent, Toast.LENGTH_SHORT)
							.show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(DetailTopic.this,
							R.string.time_out, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailTopic.this,
							R.string.publish_comment_failed, Toast.LENGTH_SHORT)
							.show();
				}

			}
		};
	}

	// 删除评论
	private void deleteComment(final int position) {
		// position indexes the stored topic's answer list. It is read in getParams when the
		// request is sent, so topic must be loaded and the list must cover that index.
		JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST, url,
				null, deleteCommentSuccessListener(), favoriteErrorListener()) {
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("act", "233");
				params.put("id", topic.getAnswerList().get(position).getId());
				params.put("username", share.getId());
				return params;
			};
		};
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<JSONObject> deleteCommentSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					if (response != null && response.getBoolean("success")) {

						Toast.makeText(DetailTopic.this,
								R.string.delete_comment_success,
								Toast.LENGTH_SHORT).show();
						// Reloads the detail so the removed comment and the updated counts show
						// up.
						loadTopicDetail();
					} else {
						Toast.makeText(DetailTopic.this,
								R.string.delete_comment_failed,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Resources.NotFoundException e) {
					Log.v(TAG, "JSONException" + e.getMessage());
				} catch (JSONException e) {
					Log.v(TAG, "JSONException" + e.getMessage());
				}
			}
		};
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		ContextMenu.ContextMenuInfo info = item.getMenuInfo();

		AdapterView.AdapterContextMenuInfo acmInfo = (AdapterView.AdapterContextMenuInfo) info;
		// list positions include the header view
		int pos = acmInfo.position - comment_list.getHeaderViewsCount();

		switch (item.getItemId()) {
		case 0: // 删除
			// Example: with one header, the header row is position 0, giving pos -1, so nothing is
			// deleted; the first comment at position 1 gives pos 0.
			if (pos >= 0) {
				deleteComment(pos);
			}
			break;

		default:
			break;
		}
		// The result of the superclass method is returned whether or not a delete was started.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:// to 发表评论
			Intent intent = new Intent(DetailTopic.this,
					PublishComment.class);
			intent.putExtra("topId", topId);
			// The topic id is passed on so the new comment targets this topic. The outcome comes
			// back through onActivityResult.
			startActivityForResult(intent, PUBLISH_COMMENT);
			break;
		case R.id.add_favorite:
			addOrCancelFavorite();
			break;
		default:
			break;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "requestCode ==" + requestCode + " resultCode== "
				+ resultCode);
		
		// Only a RESULT_OK return reloads the detail; a cancelled publish leaves the list
		// untouched.
		if(resultCode == RESULT_OK){
	
			switch (requestCode) {
			case PUBLISH_COMMENT://评论列表刷新
				loadTopicDetail();
				break;
	
			default:
				break;
			}
		}

	}

	private void updateDetailTopicUI(DetailTopicEntity topic){
		
		anthor_name.setText(topic.getName());
		topic_title.setText(topic.getTitle());
		topic_content.setText(topic.getContent());
		txt_time.setText(topic.getInputTime());
		favorite_count.setText(topic.getFavorCount());
		comment_count.setText(topic.getAnswerCount());
		
		// getIsFavor must be non-null here. Only "1" counts as favorited, and any other value
		// clears the flag and shows the plain icon.
		if(topic.getIsFavor().equals("1")){
			favoriteFlag = true;
			icon_favorite
			.setImageResource(R.drawable.favorite_small_red_icon);
		}else{
			favoriteFlag = false;
			icon_favorite
			.setImageResource(R.drawable.favorite_small_icon);
		}
	}
	

}
