/*
 * Shows the user's topic answers as rows with the answer text, topic title, date and time, and
 * gives each row a pop-up menu with delete and edit actions. Edit opens the EditTopic screen with
 * the answer's id under "topId". Delete shows a progress dialog and posts a Volley request to the
 * topic URL; on a confirmed reply, the success listener removes that same answer from
 * mMyAnswerList, and both listeners close the dialog. The list, the dialog field and the request
 * queue are shared by every row, so one dialog field serves all pending deletes.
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
import com.talbetec.modle.TopicAnswer;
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

public class TopicAnswerAdapter extends BaseAdapter {
    private String TAG = LogUtils.makeLogTag(TopicAnswerAdapter.class);
    private Context mContext = null;
    private LayoutInflater inflater = null;
    private ProgressDialog process_dialog = null;
    private SharePreferenceUtil share;
    /**
     * Public and mutable; setData appends to it and removeItem trims it, and each of them is
     * followed by a refresh.
     */
    public List<TopicAnswer> mMyAnswerList;
    /**
     * Action ids returned by QuickAction's click callback: 1 deletes and 2 edits.
     */
    private static final int ID_EDIT = 2;
    private static final int ID_DELETE = 1;
    /**
     * Built once in the constructor and shared by every row's pop-up menu.
     */
    private ActionItem deleteItem;
    private ActionItem editItem;
    private RequestQueue mQueue;
    private String url;

    public TopicAnswerAdapter(Context context) {
        this.mContext = context;
        share = new SharePreferenceUtil(mContext, Config.SHARE_FILE);
        inflater = LayoutInflater.from(mContext);
        mMyAnswerList = new ArrayList<>();
        deleteItem = new ActionItem(ID_DELETE, mContext.getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.delete_topic));
        editItem = new ActionItem(ID_EDIT, mContext.getString(R.string.edit), mContext.getResources().getDrawable(R.drawable.edt_topic));
        // The queue comes from RequestManager, and the URL is read once from resources and used
        // for every delete.
        mQueue = RequestManager.getRequestQueue();
        url=context.getString(R.string.http_topic);
    }

    public void setData(List<TopicAnswer> list) {
        if (list != null) {
            // Appends to the current rows; a null list adds nothing, but the view still refreshes.
            mMyAnswerList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Out-of-range positions remove nothing; this includes the -1 that indexOf gives for an
        // answer no longer in the list. The refresh still runs.
        if (position >= 0 && position < mMyAnswerList.size()) {
            mMyAnswerList.remove(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMyAnswerList.size();
    }

    @Override
    public TopicAnswer getItem(int position) {
        return mMyAnswerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatHolder holder;
        if (convertView == null) {
            holder = new ChatHolder();
            // A row is inflated only when no recycled one is offered; its views are found once and
            // cached in a ChatHolder kept as the tag.
            convertView = inflater.inflate(R.layout.answer_topic_item, null);
            holder.time_hour = (TextView) convertView.findViewById(R.id.time_hour);
            holder.time_date = (TextView) convertView.findViewById(R.id.time_date);
            holder.titleFriend = (TextView) convertView.findViewById(R.id.topic_answer_title_f);
            holder.titleMe = (TextView) convertView.findViewById(R.id.topic_answer_title_m);
            holder.answered_people_name = (TextView) convertView.findViewById(R.id.answered_people_name);
            holder.answer_content = (TextView) convertView.findViewById(R.id.answer_content);
            holder.topic_add = (ImageView) convertView.findViewById(R.id.topic_add);
            holder.topic_title = (TextView) convertView.findViewById(R.id.topic_title);
            convertView.setTag(holder);
        } else {
            holder = (ChatHolder) convertView.getTag();
        }
        // A final copy, so the click listener can anchor the pop-up to this row's button.
        final ImageView btn_add = holder.topic_add;

        // A new QuickAction is built on each bind, so its callback captures this call's position.
        // A recycled row gets a fresh menu and listener for its new position.
        final QuickAction mQuickAction = new QuickAction(mContext, 0);
        mQuickAction.addActionItem(deleteItem);
        mQuickAction.addActionItem(editItem);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                if (actionId == ID_DELETE) {
                    deleteTopic(position);
                } else if (actionId == ID_EDIT) {
                    // Reads the answer at the captured position when the item is clicked, so it
                    // acts on whichever answer sits there at that moment.
                    edtTopic(mMyAnswerList.get(position).getId());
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

        // Text is bound only for positions inside the list.
        if (position < mMyAnswerList.size()) {
            holder.answer_content.setText(mMyAnswerList.get(position).getAnswerContent());
            holder.topic_title.setText(mMyAnswerList.get(position).getTitle());
            holder.time_date.setText(mMyAnswerList.get(position).getAnswerDate());
            holder.time_hour.setText(mMyAnswerList.get(position).getAnswerTime());
        }
        return convertView;
    }

    private void edtTopic(String topId) {
        Intent edtTopic = new Intent(mContext, EditTopic.class);
        // EditTopic receives the answer's id under the extra key topId.
        edtTopic.putExtra("topId", topId);
        mContext.startActivity(edtTopic);
    }

    /**
     * The answer is taken at the tap: the list may be reset or reloaded before the reply.
     */
    private void deleteTopic(final int position) {
        final TopicAnswer answer = mMyAnswerList.get(position);
        // The dialog is shown before the request is queued and is closed by whichever listener
        // Volley calls.
        showProcessDialog();
        // The listeners are built for each request; the success listener holds the answer taken
        // above.
        JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST, url, null, dataSuccessListener(answer), dataErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The request fields are act 203, the answer id, and the user id read from shared
                // preferences, sent as username.
                params.put("act", "203");
                params.put("id", answer.getId());
                params.put("username", share.getId());
                return params;
            }
        };
        mQueue.add(request);
        mQueue.start();
    }

    private Response.Listener<JSONObject> dataSuccessListener(final TopicAnswer answer) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                closedProcessDialog();
                try {
                    // A null body or a false success value reports failure. getBoolean throws
                    // JSONException when success is absent or not a boolean (a "true" or "false"
                    // string also passes), and that shows the parse-error toast instead. Only a
                    // true value removes the row.
                    if(jsonObject==null || !jsonObject.getBoolean("success")){
                        Toast.makeText(mContext, R.string.delete_topic_failed, Toast.LENGTH_SHORT).show();
                    }else{
                        // The row is found again with indexOf, which uses equals, so the removal
                        // hits the answer's current index even if rows moved since the tap. If the
                        // answer is gone, indexOf gives -1 and removeItem changes nothing.
                        removeItem(mMyAnswerList.indexOf(answer));
                        Toast.makeText(mContext, R.string.delete_topic_success, Toast.LENGTH_SHORT).show();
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
                // NoConnectionError is a NetworkError subclass in Volley, so it gets the
                // connection toast too. Other errors, such as server or auth failures, only close
                // the dialog.
                if (volleyError instanceof NetworkError) {
                    Toast.makeText(mContext, R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
                } else if (volleyError instanceof TimeoutError) {
                    Toast.makeText(mContext, R.string.time_out, Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    private void showProcessDialog() {
        // Creates a dialog only when none is held, so a second delete started while one is in
        // progress reuses the first dialog. The dialog has an empty title and an indeterminate
        // spinner, and the user can cancel it.
        if (process_dialog == null) {
            process_dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.edting), true, true);
        }

    }

    private void closedProcessDialog() {
        // Dismisses and forgets the dialog only while it is showing, which lets the next delete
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
        private TextView titleFriend, titleMe, time_hour, time_date, answered_people_name, answer_content, topic_title;
        private ImageView iconPlus, topic_add;
    }
}
