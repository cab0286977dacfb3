/*
 * Screen for publishing a new yunke: the next button validates the title and content fields and,
 * if both are filled, posts act 501 with title, content and the stored user id to the http_yunke
 * URL through the shared Volley queue. onCreate sets the layout and then runs findViews,
 * initValues and bindEvent, so views exist before they are read. The success callback checks the
 * JSON "success" flag and shows a toast; network, timeout and other errors each get their own
 * message.
 */
package com.talbetec.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.talbetec.base.BaseActivity;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 发布云课
 */
public class NewYunKe extends BaseActivity implements View.OnClickListener{

	private String url;
	private RequestQueue mQueue;
	private SharePreferenceUtil share;
	
	private ImageButton fun_back, btn_fun_more;
	private TextView view_title;
	private EditText yunke_title,yunke_content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // This local preferences object is only for CrittercismTool; the field share is set in
	    // initValues.
	    SharePreferenceUtil share =new SharePreferenceUtil(this, Config.SHARE_FILE);
	    CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
	    // The layout must be set before findViews, or every findViewById lookup returns null.
	    setContentView(R.layout.new_yunke);
	    findViews();
	    initValues();
	    bindEvent();
	}

	@Override
	public void findViews() {
		fun_back =(ImageButton)findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton)findViewById(R.id.btn_fun_next);
		view_title =(TextView)findViewById(R.id.view_title);
		yunke_title =(EditText)findViewById(R.id.yunke_title);
		yunke_content =(EditText)findViewById(R.id.yunke_content);
	}

	@Override
	public void initValues() {
		url =getString(R.string.http_yunke);
		mQueue =RequestManager.getRequestQueue();
		share =new SharePreferenceUtil(this, Config.SHARE_FILE);
		
		// The shared title bar is reused here, and its text is set to the publish label.
		view_title.setText(R.string.publish_yunke);
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			// Nothing is sent unless checkInputParams passes; it shows its own toast when it
			// fails.
			if(checkInputParams()){
				publishYunke();
			}
			break;
		default:
			break;
		}
	}
	private void publishYunke(){
		// The null argument means no params go through the constructor; the form fields come from
		// the getParams override below.
		JsonObjectPostRequest request =new JsonObjectPostRequest(Method.POST, url, null, 
				dataSuccessListener(), dataErrorListener()){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>params =new HashMap<>();
				params.put("act", "501");
				params.put("title", yunke_title.getText().toString());
				params.put("content", yunke_content.getText().toString());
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
					// A null response or a false flag counts as failure; a missing or non-boolean
					// "success" key makes getBoolean throw, which leads to the parse-error toast.
					if(response != null && response.getBoolean("success")){
						Toast.makeText(NewYunKe.this, R.string.publish_yunke_success, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(NewYunKe.this, R.string.publish_yunke_failed, Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					Toast.makeText(NewYunKe.this, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// NetworkError is tested before TimeoutError; any other VolleyError, such as a
				// server error, gets the general publish-failed toast.
				if(error instanceof NetworkError){
					Toast.makeText(NewYunKe.this, R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
				}else if (error instanceof TimeoutError) {
					Toast.makeText(NewYunKe.this, R.string.time_out, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(NewYunKe.this, R.string.publish_yunke_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * The title is checked first, so with both fields empty only the title toast shows; text is
	 * not trimmed, so a single space passes. Example: title "a" with empty content shows
	 * content_null and returns false.
	 */
	private boolean checkInputParams(){
		boolean flag =true;
		if(yunke_title.getText() != null && 
				yunke_title.getText().toString().length() > 0){
			if (yunke_content.getText() == null 
					|| yunke_content.getText().toString().length() <=0) {
				flag =false;
				Toast.makeText(this, R.string.content_null, Toast.LENGTH_SHORT).show();
			}
			
		}else{
			flag =false;
			Toast.makeText(this, R.string.title_null, Toast.LENGTH_SHORT).show();
		}
		return flag;
	}
}
