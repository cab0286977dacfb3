/*
 * Lets the user edit an existing yunke entry identified by the "id" intent extra. On creation it
 * fetches the entry with act "500" through the shared Volley queue, and a successful reply fills
 * the title and content fields through updateUi. Pressing the next button validates both fields.
 * If they pass, it posts them with act "502" to the same URL and reports the outcome in a toast.
 * Both requests send the stored user id as "username" and share one error listener.
 */
package com.talbetec.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.DetailYunkeEntity;
import com.talbetec.modle.DetailYunkeResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改云课界面
 */
public class EditYunke extends BaseActivity implements OnClickListener {

    private String TAG = LogUtils.makeLogTag(EditYunke.class);

    private ImageButton fun_back, btn_fun_more;
    private TextView view_title;
    private EditText yunke_content, yunke_title;

    private SharePreferenceUtil share;

    private String yunkeId, url;

    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The stored user id and name go to CrittercismTool before the layout is set. findViews must
	// then run before initValues and bindEvent, because both use the view fields it assigns.
	SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
	CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
	setContentView(R.layout.edit_yunke);
	findViews();
	initValues();
	bindEvent();
    }

    @Override
    public void findViews() {
	fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
	btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
	view_title = (TextView) findViewById(R.id.view_title);
	yunke_title = (EditText) findViewById(R.id.yunke_title);
	yunke_content = (EditText) findViewById(R.id.yunke_content);

    }

    @Override
    public void initValues() {
	share = new SharePreferenceUtil(this, Config.SHARE_FILE);
	view_title.setText(R.string.publish_yunke);
	// yunkeId must be read before loadYunkeDetail sends it. The same value is reused later by
	// editYunke.
	yunkeId = getIntent().getStringExtra("id");
	mQueue = RequestManager.getRequestQueue();
	url = getString(R.string.http_yunke);
	loadYunkeDetail();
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
			// Nothing is sent unless checkInputParams returns true. That method shows its own
			// toast when it fails.
			if (checkInputParams()) {
				editYunke();
			}
			break;
		default:
			break;
	}
    }

    private void loadYunkeDetail() {
	Map<String, String> params = new HashMap<String, String>();
	params.put("act", "500");
	params.put("id", yunkeId);
	params.put("username", share.getId());
	GsonRequest<DetailYunkeResponse> request = new GsonRequest<DetailYunkeResponse>(Method.POST, url, params, DetailYunkeResponse.class,
			dataSuccessListener(), dataErrorListener());
	mQueue.add(request);
	mQueue.start();
    }

    private Listener<DetailYunkeResponse> dataSuccessListener() {
	return new Listener<DetailYunkeResponse>() {

		@Override
		public void onResponse(DetailYunkeResponse response) {
			Log.v(TAG, "response =" + response);
			// The fields are filled only on a non-null response whose isSuccess is true. Anything
			// else, including a null body, shows the query error toast and leaves the fields
			// unchanged.
			if (response != null && response.isSuccess()) {
				updateUi(response.getYunkeEntity());
			} else {
				Toast.makeText(EditYunke.this, R.string.query_info_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
    }

    private ErrorListener dataErrorListener() {
	return new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Only network and timeout failures produce a toast, and any other VolleyError passes
			// without feedback. This listener serves both the detail request and the edit request.
			if (error instanceof NetworkError) {
				Toast.makeText(EditYunke.this, R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
			} else if (error instanceof TimeoutError) {
				Toast.makeText(EditYunke.this, R.string.time_out, Toast.LENGTH_SHORT).show();
			}
		}
	};
    }

    private void editYunke() {
	JsonObjectPostRequest request = new JsonObjectPostRequest(Method.POST, url, null, editInfoSuccessListener(), dataErrorListener()) {

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			Map<String, String> params = new HashMap<String, String>();
			params.put("act", "502");
			params.put("id", yunkeId);
			params.put("title", yunke_title.getText().toString());
			params.put("content", yunke_content.getText().toString());
			params.put("username", share.getId());
			return params;
		}
	};
	mQueue.add(request);
	mQueue.start();
    }

    private Listener<JSONObject> editInfoSuccessListener() {
	return new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				// getBoolean throws JSONException when "success" is absent or not a boolean. The
				// catch below shows that case as a parse error.
				if (response != null && response.getBoolean("success")) {
					Toast.makeText(EditYunke.this, R.string.edt_info_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EditYunke.this, R.string.edt_info_failed, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(EditYunke.this, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
    }

    /**
     * 检查输入参数
     */
    private boolean checkInputParams() {
	boolean valid = true;
	// The title is checked first, so when both fields are empty only the title message appears.
	// Text is not trimmed, so a single space has length 1 and passes.
	if (yunke_title.getText() == null || yunke_title.getText().toString().length() <= 0) {
		valid = false;
		Toast.makeText(this, R.string.title_null, Toast.LENGTH_SHORT).show();
	} else if (yunke_content.getText() == null || yunke_content.getText().toString().length() <= 0) {
		valid = false;
		Toast.makeText(this, R.string.content_null, Toast.LENGTH_SHORT).show();
	}
	return valid;
    }

    private void updateUi(DetailYunkeEntity detail) {
	// A null entity leaves both fields untouched.
	if (detail != null) {
		yunke_title.setText(detail.getTitle());
		yunke_content.setText(detail.getContent());
	}
    }

}
