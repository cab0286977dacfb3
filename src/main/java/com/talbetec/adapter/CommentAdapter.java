/*
 * Lists topic answers as rows and lets the user like an answer, reply to it or open it. getView
 * binds each row's text and wires four clicks: the like area runs supportComment, the answer image
 * toggles the reply panel, send posts the typed reply through publishComment, and the row itself
 * opens DetailComment. Both network actions post to the same URL through the shared Volley queue,
 * show one progress dialog while waiting, and close it in the success or error listener. A like is
 * tied to its row through currentPosition and currentView, which the click sets and the like
 * request and its success listener read back.
 */
package com.talbetec.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.talbetec.modle.TopicAnswers;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.DetailComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter
{
    private String TAG = LogUtils.makeLogTag(CommentAdapter.class);
    
    private Context mContext = null;
    
    private LayoutInflater inflater = null;
    
    private ProgressDialog process_dialog = null;
    
    /**
     * Starts empty and is replaced by setAnswerList; getCount, every row binding and both requests
     * index into this list, so it must hold every row the list view shows.
     */
    private List<TopicAnswers> answerList;
    
    //当前用户登录信息
    private SharePreferenceUtil share;
    
    //网络请求基础类
    private RequestQueue mQueue;

    //点赞时保存当前选项
    private int currentPosition;
    
    //点赞时保存当前操作的view
    private View currentView;
    
    //不同的网络请求对应的URL
    private String url;
    
    //保存评论按钮状态，是否已经评论过
    private boolean commentFlag = false;

    public CommentAdapter(Context context)
    {
        super();
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        answerList = new ArrayList<TopicAnswers>();
        // The stored user id from this preference file is sent as username with every request.
        share = new SharePreferenceUtil(mContext,Config.SHARE_FILE);
        //获取requestqueue
        mQueue = RequestManager.getRequestQueue();
        //获取接口URL
        url = context.getString(R.string.http_topic);
    }

    @Override
    public int getCount()
    {
        return answerList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the boxed position, not the answer; callers that need the TopicAnswers get it
        // from getAnswerList.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ChatHolder chatHolder;
        //如果convertView为空的时候则重新设置并赋予相关元素的引用
        if(convertView == null){
            chatHolder = new ChatHolder();
            convertView = inflater.inflate(R.layout.comment_list_item,
                null);
            //初始化view id
            chatHolder.item = (LinearLayout)convertView.findViewById(R.id.main);
            chatHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            chatHolder.timeTextView = (TextView) convertView.findViewById(R.id.txt_time);
            chatHolder.contentTextView = (TextView) convertView.findViewById(R.id.answer_content) ;
            chatHolder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar) ;
            chatHolder.answerImage = (ImageView) convertView.findViewById(R.id.answer_image) ;
            chatHolder.answerReply = (LinearLayout) convertView.findViewById(R.id.replay_layout);
            chatHolder.btn_send = (ImageView) convertView.findViewById(R.id.btn_send);
            chatHolder.btn_cancel = (ImageView) convertView.findViewById(R.id.btn_cancel);
            chatHolder.txt_like = (TextView) convertView.findViewById(R.id.txt_like);
            chatHolder.iconPlus = (ImageView) convertView.findViewById(R.id.icon_plus);
            chatHolder.answer_txt = (EditText) convertView.findViewById(R.id.answer_txt);
            chatHolder.btn_plus = (LinearLayout) convertView.findViewById(R.id.btn_like);
            convertView.setTag(chatHolder); 
        }else{
            chatHolder = (ChatHolder)convertView.getTag();
        }
        final EditText answer = chatHolder.answer_txt;
        ImageView plus = chatHolder.iconPlus;
        // Listeners are rebuilt on every call because rows are recycled; a listener kept from an
        // earlier binding would act on the position the row used to show.
        chatHolder.btn_plus.setOnClickListener(new MyOnClickListener(position,plus));
        
        final LinearLayout replyLayout = chatHolder.answerReply;
        
        /********************************评论列表和时间个别赋值 个别特殊处理*********************************/
        if(answerList != null && position < answerList.size()){
            
            // A null entry leaves the row's previous texts in place, since a reused row is not
            // cleared first. Content is trimmed here, so leading and trailing spaces of an answer
            // are not shown.
            if(answerList.get(position) != null){
                // Appending an empty string turns the numeric count into text for setText.
                chatHolder.txt_like.setText(answerList.get(position).getAgreeCount()+"");
                chatHolder.timeTextView.setText(answerList.get(position).getUpdateTime());
                chatHolder.contentTextView.setText(answerList.get(position).getContent().trim());
                chatHolder.user_name.setText(answerList.get(position).getAnswerName());
            }
        }
        chatHolder.answerImage.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // replyLayout is this row's panel, captured from the holder, so each tap flips
                // only that row between visible and gone.
                if(replyLayout.getVisibility() == View.VISIBLE){
                    replyLayout.setVisibility(View.GONE);
                }else{
                    replyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        
        chatHolder.btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                replyLayout.setVisibility(View.GONE);
            }
        });
        
        chatHolder.btn_send.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Sends the text typed in this row's box for this row's answer, then hides the
                // panel right away, before the request finishes; the typed text stays in the box.
                publishComment(position,answer.getText().toString());
                replyLayout.setVisibility(View.GONE);
            }
        });
        
        //item点击事件
        
        chatHolder.item.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext,DetailComment.class);
                // The answer's id goes to DetailComment under the extra key commentId, using the
                // position captured when this row was bound.
                intent.putExtra("commentId", answerList.get(position).getId());
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }
    
    /**
     * Caches the row's child views in the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    class ChatHolder{
       
        //时间
        private TextView timeTextView;
        //内容
        private TextView contentTextView;
        //用户头像
        private ImageView userAvatar;
        //答案图片
        private ImageView answerImage;
        //回复布局
        private LinearLayout answerReply;
        //发送按钮
        private ImageView btn_send;
        //取消按钮
        private ImageView btn_cancel;
        //点赞
        private LinearLayout btn_plus;
        //点赞数
        private TextView txt_like;
        //加一图标
        private ImageView iconPlus;
        //回复内容
        private EditText answer_txt;
        //用户名
        private TextView user_name;
        //listItem
        private LinearLayout item;
    }

    public List<TopicAnswers> getAnswerList()
    {
        return answerList;
    }

    /**
     * Replaces the list by reference without notifying; the caller must call notifyDataSetChanged
     * for rows to change. The list must not be null, since getCount calls size on it.
     */
    public void setAnswerList(List<TopicAnswers> answerList)
    {
        this.answerList = answerList;
    }
    
    //加一动画
    private void showAnimation(final View v,final int id){
        // Plays the plus-one animation on the row's icon: at the start it rebinds the rows so the
        // raised agree count appears and shows the given drawable, and at the end it swaps in
        // plus_one_hide so the icon disappears until the next like.
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.plus_one);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            
            @Override
            public void onAnimationStart(Animation animation)
            {
                notifyDataSetChanged();
                ((ImageView) v).setImageResource(id);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                ((ImageView) v).setImageResource(R.drawable.plus_one_hide);
            }
        });
        v.startAnimation(anim);
        notifyDataSetChanged();
    }
    
    //点赞按钮的监听类
    private class MyOnClickListener implements View.OnClickListener 
    {
        /**
         * Position and icon are fixed when getView builds the listener, and copied into the shared
         * fields only on click.
         */
        private int postion;
        
        private ImageView view;
        public MyOnClickListener(int postion,ImageView view) 
        {
            this.postion = postion;
            this.view = view;
        }
        
        public void onClick(View v) 
        {
            // Only the like area, whose id is btn_like, reaches the request; currentPosition and
            // currentView must be set before supportComment because both its parameters and its
            // success listener read them.
            switch (v.getId()) 
            {
                //点赞
                case R.id.btn_like:
                    currentPosition = postion;
                    currentView = view;
                    supportComment();
                    break;
                default :
                    break;
            }
        }
        
    }
    
    
    /**发表评论
     * 
     */
    private void publishComment(final int position ,final String answer){
        // position and answer are captured as finals, so this request posts for the row that was
        // tapped even if other rows are clicked before it is sent. Example: tapping send on row 2
        // posts row 2's answer id with the typed text as content.
        showProcessDialog();
        JsonObjectPostRequest request = new JsonObjectPostRequest(
            Method.POST, url, null,
            publishCommentSuccessListener(), dataErrorListener())
        {
            
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("act", "230");
                params.put("id", answerList.get(position).getId());
                params.put("content", answer);
                params.put("username", share.getId());
                return params;
            }
        };
        mQueue.add(request);
        mQueue.start();
    }
    
    /**
     * 点赞网络请求
     */
    private void supportComment(){
        // Unlike publishComment, the answer id is read from currentPosition whenever getParams
        // runs, and the success listener reads currentPosition again when the response arrives; a
        // like on another row in between moves both to that row.
        showProcessDialog();
        JsonObjectPostRequest request = new JsonObjectPostRequest(
            Method.POST, url, null,
            supportCommentSuccessListener(), dataErrorListener())
        {
            
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("act", "231");
                params.put("id", answerList.get(currentPosition).getId());
                params.put("username", share.getId());
                return params;
            }
        };
        mQueue.add(request);
        mQueue.start();
    }
    
    /**点评返回函数
     * @return
     */
    private Response.Listener<JSONObject> publishCommentSuccessListener()
    {
        return new Response.Listener<JSONObject>()
        {
            public void onResponse(JSONObject response)
            {
                closedProcessDialog();
                try
                {
                    // A null response or a success flag of false shows the failure toast; a
                    // response without a boolean success key throws JSONException and shows the
                    // parse error toast instead.
                    if (response != null && response.getBoolean("success"))
                    {
                        Toast.makeText(mContext,R.string.publish_comment_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext,R.string.publish_comment_failed, Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException ex)
                {
                    Toast.makeText(mContext, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    
    /**点赞返回函数
     * @return
     */
    private Response.Listener<JSONObject> supportCommentSuccessListener()
    {
        return new Response.Listener<JSONObject>()
        {
            public void onResponse(JSONObject response)
            {
                closedProcessDialog();
                try
                {
                    if (response != null && response.getBoolean("success"))
                    {
                        // The count is raised locally by one rather than reloaded; for example 4
                        // becomes 5, and the animation's redraw then shows 5.
                        answerList.get(currentPosition).setAgreeCount(answerList.get(currentPosition).getAgreeCount()+1);
                        showAnimation(currentView,R.drawable.plus_one);
                    } else {
                        Toast.makeText(mContext,R.string.support_comment_error, Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException ex)
                {
                    Toast.makeText(mContext, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    
    /**数据错误
     * @return
     */
    private Response.ErrorListener dataErrorListener()
    {
        return new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                closedProcessDialog();
                // Only NetworkError (and its subclasses) and TimeoutError get a toast; any other
                // VolleyError just closes the dialog with no message.
                if (error instanceof NetworkError)
                {
                    Toast.makeText(mContext,R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
                } else if (error instanceof TimeoutError)
                {
                    Toast.makeText(mContext, R.string.time_out, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    
    /**显示进度条
     * 
     */
    private void showProcessDialog(){
        if (process_dialog == null)
        {
            // Created only when no dialog is held, so overlapping requests share one dialog; the
            // last argument lets the user cancel it.
            process_dialog = ProgressDialog.show(mContext, "",
                mContext.getString(R.string.edting), true, true);
        }
    }
    
    /**执行关闭操作
     * 
     */
    private void closedProcessDialog(){
        // The field is cleared only when the dialog was still showing, so the next
        // showProcessDialog builds a new one.
        if (null != process_dialog && process_dialog.isShowing())
        {
            process_dialog.dismiss();
            process_dialog = null;
        }
    }

    public boolean isCommentFlag()
    {
        return commentFlag;
    }

    public void setCommentFlag(boolean commentFlag)
    {
        this.commentFlag = commentFlag;
    }

}
