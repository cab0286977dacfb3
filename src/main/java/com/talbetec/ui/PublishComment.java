/*
 * Lets the user write and send a comment on a topic, with emoticons, an "@" shortcut and a send
 * button in the title bar. onCreate sets the layout, then runs findViews, initValues and bindEvent
 * in that order; initValues needs the looked-up views and reads the topic id from the "topId"
 * extra. The send button calls publishComment, which posts act 230 with the topic id, the typed
 * text and the stored user id. On success the activity returns RESULT_OK and finishes. The
 * emoticon panel reports picks through onEmoSelect, which either inserts an image tag at the
 * cursor or deletes backwards.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.talbetec.base.BaseActivity;
import com.talbetec.base.EmoSelectListener;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.FileUtils;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.tool.SmileyParser;
import com.talbetec.view.CommonExpression;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishComment extends BaseActivity implements View.OnClickListener, EmoSelectListener {

	private String TAG = LogUtils.makeLogTag(PublishComment.class);
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private ImageButton btn_expression;
	private ImageButton btn_and;
	private TextView view_title;
	private EditText comment_content;
	private RequestQueue mQueue;
	/**
	 * Number of characters removed by the last backspace; deleteText recomputes it on every call,
	 * starting from 1.
	 */
	protected int       beforeLength = 1;
	protected CommonExpression mEmoView;
	private SharePreferenceUtil share;
	private String url;
	private String topId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),share.getId(),share.getName());
	    // The layout must be set before findViews, because every lookup there searches this
	    // content view.
	    setContentView(R.layout.publish_comment);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
		btn_expression = (ImageButton) findViewById(R.id.btn_expression);
		btn_and = (ImageButton) findViewById(R.id.btn_and);
		view_title = (TextView)findViewById(R.id.view_title);
		comment_content = (EditText)findViewById(R.id.comment_content);
		mEmoView = (CommonExpression) findViewById(R.id.common_expression);
	}

	@Override
	public void initValues() {
		url    = this.getString(R.string.http_topic);
		mQueue = RequestManager.getRequestQueue();
		// Null when the caller passes no "topId" extra; it is sent unchanged as the "id" field.
		topId  = this.getIntent().getStringExtra("topId");
		view_title.setText(R.string.publish_comment);
		btn_fun_more.setImageResource(R.drawable.btn_send_common);
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        mEmoView.setSystemEmoSelectListener(this);
		SmileyParser.init(this);

	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
		btn_expression.setOnClickListener(this);
		btn_and.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			publishComment();
			break;
		case R.id.btn_expression:
			// The button toggles the emoticon panel: a hidden panel is shown, and a visible one is
			// hidden.
			if(mEmoView.getVisibility() == View.GONE){
				mEmoView.setVisibility(View.VISIBLE);
			}else
				mEmoView.setVisibility(View.GONE);
			break;
		case R.id.btn_and:
			// Appends "@" at the end of the text, not at the cursor position.
			comment_content.getText().append("@");
			break;
		default:
			break;
		}
	}

	private void publishComment(){
		// The body argument is null; the form fields are supplied by the getParams override below
		// instead.
		JsonObjectPostRequest jsObjRequest = new JsonObjectPostRequest(
				                   Request.Method.POST, url,
				                   null,
                                   dataSuccessListener(), dataErrorListener()) {
	        @Override
	        protected Map<String, String> getParams() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	    	    params.put("act", "230");
	    	    params.put("id", topId);
	    	    params.put("content", comment_content.getText().toString());
	    	    params.put("username", share.getId());
	            return params;
	        }
		};
		
		mQueue.add(jsObjRequest);
		mQueue.start();
	}
	
	private Response.Listener<JSONObject> dataSuccessListener(){
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					// A missing "success" key throws JSONException and reaches the parse-error
					// toast; a false value shows the publish-failed toast.
					if(response != null && response.getBoolean("success")){
						Toast.makeText(PublishComment.this, 
								                   R.string.publish_comment_success,
								                   Toast.LENGTH_SHORT).show();
						// An empty result intent carries only RESULT_OK, so the caller learns that
						// a comment was posted.
						Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
						finish();
					}else{
						Toast.makeText(PublishComment.this, 
									                    R.string.publish_comment_failed,
									                    Toast.LENGTH_SHORT).show();
					}
				}catch(JSONException e){
					Toast.makeText(PublishComment.this, 
                                                        R.string.data_parse_error, 
                                                        Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
   private Response.ErrorListener dataErrorListener(){
	      return new Response.ErrorListener() {
			  @Override
			  public void onErrorResponse(VolleyError error) {
				  if (error instanceof NetworkError) {
						Toast.makeText(PublishComment.this,R.string.server_cannot_connent,
                                                           Toast.LENGTH_SHORT).show();
					} else if (error instanceof TimeoutError) {
						Toast.makeText(PublishComment.this,R.string.time_out,
								                           Toast.LENGTH_SHORT).show();
					} else{
						Toast.makeText(PublishComment.this, 
                                                           R.string.publish_comment_failed,
                                                           Toast.LENGTH_SHORT).show();
					}
			  }
		  };
	  }
   
	//common emotion
	@Override
	public void onEmoSelect(int type, Object object) {
		// Type 0 carries a system emoticon index whose string form must parse as an integer; type
		// 3 means delete, and all other types are ignored.
		switch(type) {
		case 0:
			dealSystemEmoSelect(Integer.parseInt(object.toString()));
			break;
		case 3:
			deleteText(comment_content);
			break;
		default:
			break;
		}

	}
	private void deleteText(EditText mEditText){
		Editable edt = mEditText.getText();
		// A trailing emoticon tag, "[7]" or "[12]" under its ImageSpan, is removed whole. Otherwise
		// one character is removed.
		ImageSpan[] tags = edt.getSpans(edt.length(), edt.length(), ImageSpan.class);
		if(edt.toString().endsWith("]") && tags.length > 0){
			// Example: "hi[12]" has length 6 and its span starts at 2, so beforeLength is 4 and
			// the delete removes positions 2 to 6, leaving "hi".
			beforeLength = edt.length() - edt.getSpanStart(tags[0]);
		}else{
			beforeLength = 1;
		}
		Log.v(TAG,"beforeLength =="+beforeLength);
			// Empty text is left alone, so a backspace on an empty field does nothing.
			if (!FileUtils.isNullOrEmpty(edt.toString())) {
				// When the count reaches the whole length, as with "[7]" alone (3 of 3), the
				// entire text is cleared from 0.
				if(beforeLength < edt.length()){
					edt.delete(edt.length() - beforeLength, edt.length());
				}else{
					edt.delete(0, edt.length());
				}
			} 
	}
	private void dealSystemEmoSelect(int faceTitle){
		int start = comment_content.getSelectionStart();
		// Example: index 7 with the cursor at 3 inserts "[7]" over positions 3 to 6, and the span
		// below covers exactly that range.
		Spannable ss = comment_content.getText().insert(start,"["+faceTitle+"]");				
		Drawable d = getResources().getDrawable(
				SmileyParser.DEFAULT_SMILEY_RES_IDS[faceTitle]);
		// The emoticon is drawn at a fixed 30 by 30 pixels, whatever size the text is.
		d.setBounds(0,0,30,30);
		ImageSpan span = new ImageSpan(d, faceTitle+".gif", ImageSpan.ALIGN_BASELINE);					
		// With exclusive bounds, text typed right before or after the tag is not taken into the
		// image span.
		ss.setSpan(span,start,start+("["+faceTitle+"]").length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		
	}
}
