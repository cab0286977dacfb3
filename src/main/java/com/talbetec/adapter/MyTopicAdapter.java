/*
 * Shows a list of topics as rows, each with a popup menu that either opens an editor for that
 * topic or deletes it on the server. A delete shows a progress dialog and posts the topic id and
 * the stored user id through a shared Volley queue. On a success reply the topic is removed from
 * mTopicList and the list refreshes; a failure only shows a message. setData and addDataList
 * append to mTopicList and resetData empties it, while each row and the popup callbacks read it.
 */
package com.talbetec.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.modle.Topic;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.EditTopic;
import com.talbetec.view.ActionItem;
import com.talbetec.view.QuickAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTopicAdapter extends BaseAdapter {
	private String TAG = LogUtils.makeLogTag(MyTopicAdapter.class);
	private Context mContext = null;
	private LayoutInflater inflater = null;
	/**
	 * Public and read by index in getView and the popup callbacks, so a caller that changes it
	 * directly must call notifyDataSetChanged.
	 */
	public List<Topic> mTopicList;
	/**
	 * At most one dialog is held at a time: showProcessDialog creates it only when this field is
	 * null, and closedProcessDialog dismisses and clears it.
	 */
	private ProgressDialog process_dialog = null;
	private SharePreferenceUtil share;
	private static final int ID_DELETE = 1;
	private static final int ID_EDIT = 2;
	private ActionItem deleteItem;
	private ActionItem editItem;
	private RequestQueue mQueue;
	private String url;

	public MyTopicAdapter(Context context) {
		mContext = context;
		share = new SharePreferenceUtil(mContext, Config.SHARE_FILE);
		inflater = LayoutInflater.from(context);
		mTopicList = new ArrayList<Topic>();
		deleteItem = new ActionItem(ID_DELETE,
				mContext.getString(R.string.delete), mContext.getResources()
						.getDrawable(R.drawable.delete_topic));
		editItem = new ActionItem(ID_EDIT, mContext.getString(R.string.edit),
				mContext.getResources().getDrawable(R.drawable.edt_topic));
		mQueue = RequestManager.getRequestQueue();
		// Endpoint for topic requests; the delete sends act 203 in the form body.
		url = context.getString(R.string.http_topic);
	}

	public void removeItem(int position) {
		mTopicList.remove(position);
		this.notifyDataSetChanged();
	}

	/**
	 * Appends rather than replaces, the same as addDataList; call resetData first to show only the
	 * new list.
	 */
	public void setData(List<Topic> list) {
		if (list != null) {
			mTopicList.addAll(list);
		}
		this.notifyDataSetChanged();
	}

	public void addDataList(List<Topic> list) {
		if (list != null) {
			mTopicList.addAll(list);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Does not notify the list view; the setData or addDataList call that follows does.
	 */
	public void resetData() {
		mTopicList.clear();
	}

	public int getCount() {
		return mTopicList.size();
	}

	public Topic getItem(int position) {
		return mTopicList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ChatHolder holder = null;
		if (convertView == null) {

			holder = new ChatHolder();
			// Inflated without a parent, so the layout params on the row layout's root are not
			// applied.
			convertView = inflater.inflate(R.layout.my_topic_item, null);

			holder.topic_title = (TextView) convertView
					.findViewById(R.id.topic_title);
			holder.topic_content = (TextView) convertView
					.findViewById(R.id.topic_content);
			holder.time_hour = (TextView) convertView
					.findViewById(R.id.time_hour);
			holder.time_date = (TextView) convertView
					.findViewById(R.id.time_date);
			holder.replyCount = (TextView) convertView
					.findViewById(R.id.txt_reply_count);
			holder.topic_add = (ImageView) convertView
					.findViewById(R.id.topic_add);

			convertView.setTag(holder);
		} else {
			holder = (ChatHolder) convertView.getTag();
		}

		final ImageView btn_add = holder.topic_add;
		// A new popup is built on each bind, so the listeners below capture this bind's position
		// even when the row view is recycled.
		final QuickAction mQuickAction = new QuickAction(mContext, 0);

		mQuickAction.addActionItem(deleteItem);
		mQuickAction.addActionItem(editItem);
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction quickAction, int pos,
							int actionId) {
						if (actionId == ID_DELETE) {
							// position is the row index at bind time; deleteTopic reads the topic
							// at once, before any request goes out.
							deleteTopic(position);
						} else if (actionId == ID_EDIT) {
							edtTopic(mTopicList.get(position).getId());
						}
					}
				});

		holder.topic_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.show(btn_add);
				mQuickAction.setAnimStyle(3);
			}
		});
		// A position that is no longer in the list leaves the recycled row's text in place.
		if (position < mTopicList.size()) {
			holder.topic_title.setText(mTopicList.get(position).getTitle());
			holder.topic_content
					.setText(mTopicList.get(position).getContent());
			holder.replyCount.setText(mTopicList.get(position).getAnswerCount());
			holder.time_date.setText(mTopicList.get(position).getDate());
			holder.time_hour.setText(mTopicList.get(position).getTime());
		}

		return convertView;
	}

	private void edtTopic(String topId) {
		Intent edtTopic = new Intent(mContext, EditTopic.class);
		edtTopic.putExtra("topId", topId);
		mContext.startActivity(edtTopic);
	}

	private void deleteTopic(final int position) {
		// If a dialog from an earlier delete is still held, no second one is shown.
		showProcessDialog();
		// Taken at the tap: the list may be reset or reloaded before the reply.
		final Topic topic = mTopicList.get(position);

		JsonObjectPostRequest request = new JsonObjectPostRequest(
				Method.POST, url, null, dataSuccessListener(topic),
				dataErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("act", "203");
				params.put("id", topic.getId());
				// username is filled from the id stored in shared preferences.
				params.put("username", share.getId());

				return params;
			}

		};
		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * A listener is built for each request, so each reply removes the very topic it asked about,
	 * whatever that topic's current index is.
	 */
	private Response.Listener<JSONObject> dataSuccessListener(final Topic topic) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// On success the deleted row leaves mTopicList.
				closedProcessDialog();
				try {

					// A reply without a boolean success key throws JSONException and shows the
					// parse error message instead.
					if (response != null && response.getBoolean("success")) {
						// List.remove(Object) drops the first element equal to topic; if the list
						// was reset in the meantime, nothing is removed.
						mTopicList.remove(topic);
						notifyDataSetChanged();
						Toast.makeText(mContext,
								R.string.delete_topic_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.delete_topic_failed,
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {

					Toast.makeText(mContext, R.string.data_parse_error,
							Toast.LENGTH_SHORT).show();

				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closedProcessDialog();
				// Only network and timeout errors show a message; any other error just closes the
				// dialog.
				if (error instanceof NetworkError) { // 当前无可用网络
					Toast.makeText(mContext,
							R.string.server_cannot_connent,
							Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError) { // 请求超时
					Toast.makeText(mContext, R.string.time_out,
							Toast.LENGTH_SHORT).show();
				}

			}

		};
	}

	private void showProcessDialog() {
		if (process_dialog == null) {
			// The dialog is indeterminate, can be cancelled by the user, and has an empty title.
			process_dialog = ProgressDialog.show(mContext, "",
					mContext.getString(R.string.edting), true, true);
		}
	}

	private void closedProcessDialog() {
		if (process_dialog != null && process_dialog.isShowing()) {
			process_dialog.dismiss();
			process_dialog = null;
		}
	}

	static class ChatHolder {
		private LinearLayout item;
		private TextView topic_title, topic_content, time_hour, time_date,
				replyCount;
		private ImageView topic_add;

	}

}
