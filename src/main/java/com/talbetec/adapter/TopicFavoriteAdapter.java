/*
 * Lists the topics the user has favourited, with title, reply count, date and time, and gives each
 * row a pop-up menu to remove the favourite or look at the topic. Look opens EditTopic with the
 * topic id under "topId". Remove shows a progress dialog and posts a Volley request; on a
 * confirmed reply, the success listener drops that favourite object from mTopicList, and both
 * listeners close the dialog. The list can be replaced with setData, extended with addDataList or
 * emptied with clearData. Whichever list is current when a reply arrives is the one that changes.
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.modle.TopicFavorite;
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

public class TopicFavoriteAdapter extends BaseAdapter {
    private String TAG = LogUtils.makeLogTag(TopicFavoriteAdapter.class);
    private Context mContext = null;
    private LayoutInflater inflater = null;
    private ProgressDialog process_dialog = null;
    private SharePreferenceUtil share;
    /**
     * Public. After setData swaps in the caller's list, the adapter and the caller share one list
     * object, and changes made through either one are seen by the other.
     */
    public List<TopicFavorite> mTopicList;
    /**
     * Action ids from the pop-up callback: 1 removes the favourite and 2 looks at it.
     */
    private static final int ID_LOOK = 2;
    private static final int ID_DELETE = 1;
    private ActionItem deleteItem;
    private ActionItem lookItem;
    private RequestQueue mQueue;
    private String url;

    public TopicFavoriteAdapter(Context context) {
        this.mContext = context;
        share = new SharePreferenceUtil(mContext, Config.SHARE_FILE);
        inflater = LayoutInflater.from(mContext);
        mTopicList = new ArrayList<>();
        deleteItem = new ActionItem(ID_DELETE, mContext.getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.delete_topic));
        lookItem = new ActionItem(ID_LOOK, mContext.getString(R.string.look), mContext.getResources().getDrawable(R.drawable.look));
        mQueue = RequestManager.getRequestQueue();
        url = context.getString(R.string.http_topic);
    }

    public void removeItem(int position) {
        // There is no range check here: an index outside 0 to size - 1 throws
        // IndexOutOfBoundsException before the refresh runs.
        mTopicList.remove(position);
        notifyDataSetChanged();
    }

    public void setData(List<TopicFavorite> list) {
        // Keeps the given list itself rather than a copy; getCount reads its size, so the argument
        // must not be null.
        mTopicList = list;
        notifyDataSetChanged();
    }

    public void addDataList(List<TopicFavorite> list) {
        if (list != null) {
            // Appends onto the current list, which after setData is the caller's own list. A null
            // argument adds nothing, but the view still refreshes.
            mTopicList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        // Empties the list without a refresh, so the list view updates only on the next setData,
        // addDataList or removal.
        mTopicList.clear();
    }

    @Override
    public int getCount() {
        return mTopicList.size();
    }

    @Override
    public TopicFavorite getItem(int position) {
        return mTopicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatHolder holder;
        if (convertView == null) {
            holder = new ChatHolder();
            // A row is inflated only when no recycled one is offered; its views are cached in a
            // ChatHolder kept as the tag.
            convertView = inflater.inflate(R.layout.favorite_topic_item, null);
            holder.topic_title = (TextView) convertView.findViewById(R.id.topic_title);
            holder.topic_content = (TextView) convertView.findViewById(R.id.topic_content);
            holder.time_hour = (TextView) convertView.findViewById(R.id.time_hour);
            holder.time_date = (TextView) convertView.findViewById(R.id.time_date);
            holder.replyCount = (TextView) convertView.findViewById(R.id.txt_reply_count);
            holder.topic_add = (ImageView) convertView.findViewById(R.id.topic_add);
            convertView.setTag(holder);
        } else {
            holder = (ChatHolder) convertView.getTag();
        }
        final ImageView btn_add = holder.topic_add;

        // A new menu is built on each bind, and it captures this call's position for the callbacks
        // below. The delete and look items are shared across all the menus.
        final QuickAction mQuickAction = new QuickAction(mContext, 0);
        mQuickAction.addActionItem(deleteItem);
        mQuickAction.addActionItem(lookItem);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                if (actionId == ID_DELETE) {
                    deleteFavorite(position);
                } else if (actionId == ID_LOOK) {
                    // Reads the topic at the captured position at click time.
                    favoriteDetail(mTopicList.get(position).getId());
                }
            }
        });

        mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Shows the closed toast each time QuickAction reports a dismissal.
                Toast.makeText(mContext, mContext.getString(R.string.closed), Toast.LENGTH_SHORT).show();
            }
        });

        holder.topic_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.show(btn_add);
                mQuickAction.setAnimStyle(3);
            }
        });

        // Fields are bound only for positions inside the list; the reply-count view shows the
        // answer count.
        if (position < mTopicList.size()) {
            holder.topic_title.setText(mTopicList.get(position).getTitle());
            holder.replyCount.setText(mTopicList.get(position).getAnswerCount());
            holder.time_date.setText(mTopicList.get(position).getFavorDate());
            holder.time_hour.setText(mTopicList.get(position).getFavorTime());
        }
        return convertView;
    }

    private void favoriteDetail(String topId) {
        // Opens the same EditTopic screen that the answer list uses, with the favourite's id under
        // topId.
        Intent edtTopic = new Intent(mContext, EditTopic.class);
        edtTopic.putExtra("topId", topId);
        mContext.startActivity(edtTopic);
    }

    /**
     * The favourite is taken at the tap: the list may be replaced by another page before the reply.
     */
    private void deleteFavorite(final int position) {
        final TopicFavorite favorite = mTopicList.get(position);
        // The progress dialog is shown before the request is queued and is closed by whichever
        // listener Volley calls.
        showProcessDialog();
        JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST, url, null, dataSuccessListener(favorite), dataErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The request fields are act 217, the favourite id, and the user id from shared
                // preferences, sent as username.
                params.put("act", "217");
                params.put("id", favorite.getId());
                params.put("username", share.getId());
                return params;
            }
        };
        mQueue.add(request);
        mQueue.start();
    }

    private Response.Listener<JSONObject> dataSuccessListener(final TopicFavorite favorite) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                closedProcessDialog();
                try {
                    // A null body or "success" false reports failure, and a body without a boolean
                    // "success" reports a parse error. In both outcomes the row stays in the list;
                    // on success it leaves.
                    if (jsonObject == null || !jsonObject.getBoolean("success")) {
                        Toast.makeText(mContext, R.string.cancel_favorite_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // Removes by equals on the captured object, not by position, so the right
                        // row goes even if the list changed since the tap. If setData has swapped
                        // in a list that lacks it, nothing is removed.
                        mTopicList.remove(favorite);
                        notifyDataSetChanged();
                        Toast.makeText(mContext, R.string.cancel_favorite_success, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    private Response.ErrorListener dataErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                closedProcessDialog();
                // NoConnectionError is a NetworkError subclass, so it gets the connection toast
                // too. Errors other than network and timeout failures only close the dialog.
                if (volleyError instanceof NetworkError) {
                    Toast.makeText(mContext, R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
                } else if (volleyError instanceof TimeoutError) {
                    Toast.makeText(mContext, R.string.time_out, Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    private void showProcessDialog() {
        // A dialog is created only when none is held, so overlapping removals share one dialog. It
        // has an empty title and an indeterminate spinner, and the user can cancel it.
        if (process_dialog == null) {
            process_dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.edting), true, true);
        }

    }

    private void closedProcessDialog() {
        // Clears the field only after a dismissal of a showing dialog, so the next removal can
        // create a new one.
        if (process_dialog != null && process_dialog.isShowing()) {
            process_dialog.dismiss();
            process_dialog = null;
        }
    }

    /**
     * Holds the row's views in the row's tag, so recycled rows skip the lookups.
     */
    class ChatHolder {
        private TextView topic_title, topic_content, replyCount, time_hour, time_date, txt_like, txt_dislike;
        private LinearLayout item, btn_like, btn_dislike;
        private ImageView topic_add;
    }
}
