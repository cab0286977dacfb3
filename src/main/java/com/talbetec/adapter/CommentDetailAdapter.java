/*
 * Lists the answers shown on a comment's detail screen and lets the user like each one. getView
 * binds each row's count, time, content and name, wires the like area to supportComment, and lets
 * the answer image toggle the row's reply panel. A like is a POST through the shared Volley queue
 * with a progress dialog. On success the row's agree count is raised by one locally and a plus-one
 * animation plays on the tapped icon. The click stores the row in currentPosition and currentView,
 * which the request parameters and the success listener read back.
 */
package com.talbetec.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.talbetec.modle.TopicAnswers;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailAdapter extends BaseAdapter
{
    private String TAG = LogUtils.makeLogTag(CommentDetailAdapter.class);
    
    private Context mContext = null;
    
    private LayoutInflater inflater = null;
    
    private ProgressDialog process_dialog = null;
    
    /**
     * Starts empty; setAnswerList replaces it, and getCount, getView and the like request all
     * index into it.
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
    
    public CommentDetailAdapter(Context context)
    {
        super();
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        answerList = new ArrayList<TopicAnswers>();
        // Supplies the user id that is sent as username with each like.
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
        // Returns the boxed position, not the answer; use getAnswerList for the data.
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
            convertView = inflater.inflate(R.layout.comment_detail_item,
                null);
            //初始化view id
            chatHolder.item = (LinearLayout)convertView.findViewById(R.id.main);
            chatHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            chatHolder.timeTextView = (TextView) convertView.findViewById(R.id.txt_time);
            chatHolder.contentTextView = (TextView) convertView.findViewById(R.id.answer_content) ;
            chatHolder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar) ;
            chatHolder.answerImage = (ImageView) convertView.findViewById(R.id.answer_image) ;
            chatHolder.answerReply = (LinearLayout) convertView.findViewById(R.id.replay_layout);
            chatHolder.txt_like = (TextView) convertView.findViewById(R.id.txt_like);
            chatHolder.iconPlus = (ImageView) convertView.findViewById(R.id.icon_plus);
            chatHolder.btn_plus = (LinearLayout) convertView.findViewById(R.id.btn_like);
            convertView.setTag(chatHolder); 
        }else{
            chatHolder = (ChatHolder)convertView.getTag();
        }
        ImageView plus = chatHolder.iconPlus;
        // Rebuilt on every bind because rows are recycled, so the listener carries this call's
        // position and icon rather than those of the row's earlier use.
        chatHolder.btn_plus.setOnClickListener(new MyOnClickListener(position,plus));
        
        final LinearLayout replyLayout = chatHolder.answerReply;
        
        /********************************评论列表和时间个别赋值 个别特殊处理*********************************/
        if(answerList != null && position < answerList.size()){
            
            // Content is shown as stored, untrimmed; a null entry leaves whatever a reused row
            // showed before.
            if(answerList.get(position) != null){
                chatHolder.txt_like.setText(answerList.get(position).getAgreeCount()+"");
                chatHolder.timeTextView.setText(answerList.get(position).getUpdateTime());
                chatHolder.contentTextView.setText(answerList.get(position).getContent());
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
        return convertView;
    }
    
    /**
     * Holds the row's child views in the row's tag so findViewById runs only when a row is first
     * inflated, not on every rebind.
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
        
        //加一布局
        private LinearLayout btn_plus;
        
        //点赞数
        private TextView txt_like;
        
        private TextView favoriteCount;
        
        private TextView txt_dislike;
        
        //加一图标
        private ImageView iconPlus;
        
        private ImageView iconDecrease;
                
        private TextView user_name;
        
        private LinearLayout item;
    }

    public List<TopicAnswers> getAnswerList()
    {
        return answerList;
    }

    /**
     * Replaces the list by reference without notifying; call notifyDataSetChanged afterwards. The
     * list must not be null, since getCount calls size on it.
     */
    public void setAnswerList(List<TopicAnswers> answerList)
    {
        this.answerList = answerList;
    }
    
    //加一动画
    private void showAnimation(final View v,final int id){
        // At the start it rebinds the rows so the raised count shows and sets the given drawable
        // on the icon; at the end it swaps in plus_one_hide so the icon disappears until the next
        // like.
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
        private int postion;
        
        private ImageView view;
        public MyOnClickListener(int postion,ImageView view) 
        {
            this.postion = postion;
            this.view = view;
        }
        
        public void onClick(View v) 
        {
            // Only a view with id btn_like triggers the request; the shared fields must be set
            // first because supportComment and its success listener read them.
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
    
    /**
     * 点赞网络请求
     */
    private void supportComment(){
        // The answer id comes from currentPosition whenever getParams runs, and the success
        // listener reads currentPosition again, so a like on another row before the response
        // arrives moves both to that row.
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
                    // A response without a boolean success key throws JSONException and shows the
                    // parse error toast; a false flag or a null response shows the like error
                    // toast.
                    if (response != null && response.getBoolean("success"))
                    {
                        // Raised locally by one, for example 7 becomes 8, instead of being
                        // reloaded from the server.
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
                // Only network and timeout failures are reported; any other VolleyError just
                // closes the dialog.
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
            // Made only when no dialog is held, so overlapping likes share one; the last argument
            // lets the user cancel it.
            process_dialog = ProgressDialog.show(mContext, "",
                mContext.getString(R.string.edting), true, true);
        }
    }
    
    /**执行关闭操作
     * 
     */
    private void closedProcessDialog(){
        // The field is cleared only if the dialog was still showing, so the next request creates a
        // fresh one.
        if (null != process_dialog && process_dialog.isShowing())
        {
            process_dialog.dismiss();
            process_dialog = null;
        }
    }

}
