/*
 * Shows a user's favourite Yunke items and lets each one be removed or opened. getView binds the
 * title, content and counts, splits the date into day and month/year, and attaches a QuickAction
 * popup offering delete or look to each row's add icon. Delete sends a POST through the shared
 * Volley queue while a progress dialog is open; when the response carries a true success flag, the
 * item is dropped from dataList and the list redraws. Look and row clicks both open DetailYunke
 * with the item id under the "id" extra, and row clicks are offset by one position.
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

public class FavoriteYunkeAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private String TAG = LogUtils.makeLogTag(FavoriteYunkeAdapter.class);
	private Context mContext = null;
	private LayoutInflater inflater = null;
	public List<Yunke> dataList;
	private RequestQueue mQueue;
	private String url;
	private ProgressDialog process_dialog = null;
	/**
	 * Shared-preferences helper whose getId supplies the username parameter of the delete request.
	 */
	private SharePreferenceUtil share;
    /**
     * Built once in the constructor and added to every row's QuickAction; ID_DELETE and ID_LOOK
     * are the action ids the popup listener switches on.
     */
    private ActionItem deleteItem;
    private ActionItem lookItem;
	private static final int ID_DELETE = 1;
	private static final int ID_LOOK = 2;

	public FavoriteYunkeAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		dataList = new ArrayList<Yunke>();
		share = new SharePreferenceUtil(mContext, Config.SHARE_FILE);
		inflater = LayoutInflater.from(mContext);
		dataList = new ArrayList<Yunke>();
	    deleteItem     = new ActionItem(ID_DELETE, mContext.getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.delete_topic));
	    lookItem  = new ActionItem(ID_LOOK, mContext.getString(R.string.look), mContext.getResources().getDrawable(R.drawable.look));
		mQueue = RequestManager.getRequestQueue();
		// Endpoint for the delete POST, read from a string resource.
		url = context.getString(R.string.http_yunke);
	}
	
	/**
	 * Removes by index and redraws; an index outside 0..size-1 throws IndexOutOfBoundsException
	 * from the list.
	 */
	public void removeItem(int position){
		dataList.remove(position);
		notifyDataSetChanged();
	}
	
	
	/**
	 * 根据数据更新适配器
	 * 
	 * @param list
	 */
	public void setData(List<Yunke> list) {
		// Appends rather than replaces, exactly like addDataList; to replace the items, call
		// resetData first.
		if (list != null)
			dataList.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * 添加新的一页数据
	 * 
	 * @param list
	 */
	public void addDataList(List<Yunke> list) {
		if (list != null)
			dataList.addAll(list);
		notifyDataSetChanged();
	}
	/**
	 * 重置数据
	 */
	public void resetData() {
		// Only clears the list and sends no notifyDataSetChanged, so the view changes on the next
		// setData, addDataList or removeItem.
		dataList.clear();
	}
	/**
	 *  返回数据长度
	 * @return
	 */
	public int getDataCount() {
		return dataList.size();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatHolder holder = null;
		// Inflates a row only when none is recycled and caches its views in a holder on the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.favorite_yunke_item, null);
			holder = new ChatHolder();
			holder.yunkeID = (TextView) convertView
					.findViewById(R.id.yunke_day);
			holder.title = (TextView) convertView
					.findViewById(R.id.yunke_title);
			holder.content = (TextView) convertView.findViewById(R.id.yunke_content);
			holder.publish_time = (TextView) convertView.findViewById(R.id.yunke_publish_time);
			holder.reply_count = (TextView) convertView.findViewById(R.id.yunke_reply_count);
			holder.favorite_count = (TextView) convertView.findViewById(R.id.favorite_count);
			holder.add = (ImageView) convertView.findViewById(R.id.add_icon);
			convertView.setTag(holder);
		} else {
			holder = (ChatHolder) convertView.getTag();
		}

        final ImageView btn_add = holder.add;
        // A fresh QuickAction is built on each bind, and its listeners capture this call's final
        // position, so delete and look act on the item the row shows now.
        final QuickAction mQuickAction 	= new QuickAction(mContext, 0);        
        mQuickAction.addActionItem(deleteItem);
        mQuickAction.addActionItem(lookItem);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				if(actionId == ID_DELETE){
					deleteFavorite(position);
				}else if(actionId == ID_LOOK){
					lookDetail(dataList.get(position).getId());
				}
				
			}		            
        });           
		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {
				Toast.makeText(mContext, mContext.getString(R.string.closed), Toast.LENGTH_SHORT).show();
			}
		});        
        holder.add.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
	            mQuickAction.show(btn_add);
	            mQuickAction.setAnimStyle(3);	
				
			}
		});        

		if (position < dataList.size()) {
			holder.title.setText(dataList.get(position).getTitle());
			holder.content.setText(dataList.get(position).getContent());
			holder.reply_count.setText(dataList.get(position).getCommentCount());
			Date date;
			try {
				// The input time must match yyyy-MM-dd HH:mm. The day of month goes to yunkeID and
				// month/year goes to publish_time, with one added to Calendar's zero-based month,
				// so March (stored as 2) shows as 3. On a ParseException only a log line is
				// written, and both date views keep their previous text.
				SimpleDateFormat sf = new  SimpleDateFormat("yyyy-MM-dd HH:mm");
				date = sf.parse(dataList.get(position).getInputTime());
		        Calendar cal      = Calendar.getInstance();
		        cal.setTime(date);
		        
				holder.yunkeID.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				holder.publish_time.setText((cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.YEAR));
			} catch (ParseException e) {
				Log.v(TAG, "ParseException =" + e.getMessage());
			}

			holder.favorite_count.setText(dataList.get(position).getFavorCount());
		}

		return convertView;
	}

	class ChatHolder {
		private TextView yunkeID;
		private TextView title;
		private TextView content;
		private TextView publish_time;
		private TextView reply_count;
		private TextView favorite_count;
		private ImageView add;
		private LinearLayout item;
	}
	
	private void lookDetail(String id){
		Intent detail = new Intent(mContext, DetailYunke.class);
		detail.putExtra("id", id);
		mContext.startActivity(detail);
	}
	
	
	private void deleteFavorite(final int position) {
		// The item is captured before the request, so the success callback removes that object
		// rather than whatever sits at this position by then.
		final Yunke yunke = dataList.get(position);
		showProcessDialog();
		JsonObjectPostRequest request = new JsonObjectPostRequest(
				Method.POST, url, null, dataSuccessListener(yunke),

				dataErrorListener()) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Form fields of the POST: a fixed act code, the item id and the stored user id.
				Map<String, String> params = new HashMap<String, String>();
	
				params.put("act", "516");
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
					// A missing or false "success" value shows the failure toast. A response
					// without that key makes getBoolean throw JSONException, which shows the
					// parse-error toast.
					if (response != null && response.getBoolean("success")) {
						dataList.remove(yunke);
						notifyDataSetChanged();
						Toast.makeText(mContext, R.string.cancel_favorite_success, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext, R.string.cancel_favorite_failed, Toast.LENGTH_SHORT).show();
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
			public void onErrorResponse(VolleyError volleyError) {
				closedProcessDialog();
				// Only network and timeout errors get a toast; any other VolleyError just closes
				// the dialog.
				if (volleyError instanceof NetworkError) {
					Toast.makeText(mContext,
							R.string.server_cannot_connent,
							Toast.LENGTH_SHORT).show();
				} else if (volleyError instanceof TimeoutError) {
					Toast.makeText(mContext, R.string.time_out,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	/* 删除收藏时弹出进度对话框 */
	private void showProcessDialog() {
		// A dialog is created only when none is held, so repeated deletes don't stack dialogs; it
		// is indeterminate and the user can cancel it.
		if (process_dialog == null)
			process_dialog =
					ProgressDialog.show(
							mContext,
							"",
							mContext
									.getString(R.string.delete_yunke_poptxt),
							true, true);
	}

	private void closedProcessDialog() {
		// Nulling the field after dismiss lets the next showProcessDialog create a new dialog.
		if (process_dialog != null && process_dialog.isShowing()) {
			process_dialog.dismiss();
			process_dialog = null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {
		// the end row after the items opens nothing
		if (location < 1 || location > dataList.size())
			return;
		// Item i sits at location i+1, so location 1 opens dataList entry 0 and location 0 returns
		// early.
		Intent detail = new Intent(mContext, DetailYunke.class);
		detail.putExtra("id", dataList.get(location-1).getId());
		mContext.startActivity(detail);
		
	}

}
