/*
 * Lists yunke entries as rows that show a title, content, counts and a publish day taken from the
 * entry's input time. Each row has a popup menu to edit or delete the entry, and tapping a row
 * opens a detail screen. A delete shows a progress dialog and sends a Volley form post with act
 * 503, the entry id and the stored user id. On a success reply the entry leaves dataList. The
 * adapter also serves as the list's item-click listener and maps list positions to dataList
 * indices by subtracting one.
 */
package com.talbetec.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.talbetec.modle.Yunke;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.DetailYunke;
import com.talbetec.ui.EditYunke;
import com.talbetec.view.ActionItem;
import com.talbetec.view.QuickAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyYunkeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private String TAG = LogUtils.makeLogTag(MyYunkeAdapter.class);
	private Context mContext = null;
	private LayoutInflater inflater = null;
	/**
	 * Public. setData and addDataList append to it, resetData empties it without a refresh, and
	 * getView, the popup callbacks and onItemClick read it by index.
	 */
	public List<Yunke> dataList;
	private ProgressDialog process_dialog = null;
	private SharePreferenceUtil share;
	private static final int ID_DELETE = 1;
	private static final int ID_EDIT = 2;
	private ActionItem deleteItem;
	private ActionItem editItem;
	private RequestQueue mQueue;
	private String url;

	public MyYunkeAdapter(Context context) {
		mContext = context;
		share = new SharePreferenceUtil(mContext, Config.SHARE_FILE);
		inflater = LayoutInflater.from(mContext);
		dataList = new ArrayList<Yunke>();
		deleteItem = new ActionItem(ID_DELETE,
				mContext.getString(R.string.delete), mContext.getResources()
						.getDrawable(R.drawable.delete_topic));
		editItem = new ActionItem(ID_EDIT, mContext.getString(R.string.edit),
				mContext.getResources().getDrawable(R.drawable.edt_topic));
		mQueue = RequestManager.getRequestQueue();
		url = context.getString(R.string.http_yunke);
	}

	public void removeItem(int position) {
		dataList.remove(position);
		this.notifyDataSetChanged();
	}

	/**
	 * Appends like addDataList rather than replacing; pair it with resetData to replace the
	 * content.
	 */
	public void setData(List<Yunke> list) {
		if (list != null) {
			dataList.addAll(list);
		}
		this.notifyDataSetChanged();
	}

	public void addDataList(List<Yunke> list) {
		if (list != null) {
			dataList.addAll(list);
		}
		this.notifyDataSetChanged();
	}

	public void resetData() {
		dataList.clear();
	}

	public int getDataCount() {
		return dataList.size();
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View itemView, ViewGroup parent) {

		ChatHolder holder = null;
		if (itemView == null) {

			holder = new ChatHolder();
			itemView = inflater.inflate(R.layout.my_yunke_item, null);

			holder = new ChatHolder();
			holder.yunkeID = (TextView) itemView.findViewById(R.id.yunke_day);
			holder.title = (TextView) itemView.findViewById(R.id.yunke_title);
			holder.content = (TextView) itemView
					.findViewById(R.id.yunke_content);
			holder.publish_time = (TextView) itemView
					.findViewById(R.id.yunke_publish_time);
			holder.reply_count = (TextView) itemView
					.findViewById(R.id.yunke_reply_count);
			holder.favorite_count = (TextView) itemView
					.findViewById(R.id.favorite_count);
			holder.add = (ImageView) itemView.findViewById(R.id.add_icon);

			itemView.setTag(holder);
		} else {
			holder = (ChatHolder) itemView.getTag();
		}
		final ImageView btn_add = holder.add;
		// A new popup is built on every bind, so the click callbacks capture this bind's position
		// and not one from an earlier use of a recycled row.
		final QuickAction mQuickAction = new QuickAction(mContext, 0);

		mQuickAction.addActionItem(deleteItem);
		mQuickAction.addActionItem(editItem);
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction quickAction, int pos,
							int actionId) {
						if (actionId == ID_DELETE) {
							// deleteYunke resolves the entry from this index as soon as the menu
							// item is picked.
							deleteYunke(position);
						} else if (actionId == ID_EDIT) {
							edtYunke(dataList.get(position).getId());
						}
					}
				});

		// Each time the popup is dismissed, a short closed message is shown.
		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {

			@Override
			public void onDismiss() {
				Toast.makeText(mContext, mContext.getString(R.string.closed),
						Toast.LENGTH_SHORT).show();
			}
		});

		holder.add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mQuickAction.show(btn_add);
				mQuickAction.setAnimStyle(3);
			}
		});

		// Positions past the end of dataList keep their recycled content.
		if (position < dataList.size()) {
			holder.title.setText(dataList.get(position).getTitle());
			holder.content.setText(dataList.get(position).getContent());
			holder.reply_count.setText(dataList.get(position).getCommentCount());

			try {
				// The input time must match this pattern. For an input time in March, the day of
				// month goes to yunkeID and publish_time reads 3/ followed by the year, because
				// Calendar.MONTH counts from 0 and the code adds 1.
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = sf.parse(dataList.get(position).getInputTime());
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				holder.yunkeID.setText(cal.get(Calendar.DAY_OF_MONTH) + "");
				holder.publish_time.setText(cal.get(Calendar.MONTH) + 1 + "/"
						+ cal.get(Calendar.YEAR));

			} catch (ParseException e) {
				// On a parse failure the day and month/year views keep what a recycled row showed,
				// while the title, content and counts are still set.
				Log.v(TAG, "ParseException =" + e.getMessage());
			}
			holder.favorite_count.setText(dataList.get(position)
					.getFavorCount());
		}

		return itemView;
	}

	class ChatHolder {
		private LinearLayout item;
		private ImageView add;
		private TextView yunkeID, publish_time, content, title, reply_count,
				favorite_count;

	}

	private void edtYunke(String id) {
		Intent edtYunke = new Intent(mContext, EditYunke.class);
		edtYunke.putExtra("id", id);
		mContext.startActivity(edtYunke);
	}

	/**
	 * Shows the dialog after the entry is read, then queues a post whose body and reply both use
	 * that captured entry.
	 */
	private void deleteYunke(final int position) {
		// Read here, on the main thread: the list may change before Volley builds the body or the
		// reply comes.
		final Yunke yunke = dataList.get(position);
		showProcessDialog();
		JsonObjectPostRequest request = new JsonObjectPostRequest(
				Method.POST, url, null, dataSuccessListener(yunke),
				dataErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("act", "503");
				params.put("id", yunke.getId());
				params.put("username", share.getId());

				return params;
			}

		};
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<JSONObject> dataSuccessListener(final Yunke yunke) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				closedProcessDialog();
				try {

					// A reply without a boolean success value throws JSONException and shows the
					// parse error message.
					if (response != null && response.getBoolean("success")) {
						// Removal happens only on success and takes this request's own item.
						dataList.remove(yunke);
						notifyDataSetChanged();
						Toast.makeText(mContext, R.string.delete_yunke_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.delete_yunke_failed,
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
				// Only network and timeout failures produce a message; other errors just close the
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
		// No new dialog is created while an earlier one is still held, so overlapping deletes
		// share one dialog and the first reply closes it.
		if (process_dialog == null) {
			process_dialog = ProgressDialog.show(mContext, "",
					mContext.getString(R.string.edting), true, true);
		}
	}

	private void closedProcessDialog() {
		// The reference is cleared only when the dialog was still showing.
		if (process_dialog != null && process_dialog.isShowing()) {
			process_dialog.dismiss();
			process_dialog = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {

		// list positions are one ahead of dataList indices
		if (location >= 1 && location <= dataList.size()) {
			Intent detail = new Intent(mContext, DetailYunke.class);
			// The detail screen gets only the entry id, under the key id, the same key the editor
			// receives.
			detail.putExtra("id", dataList.get(location - 1).getId());
			mContext.startActivity(detail);
		}

	}
}
