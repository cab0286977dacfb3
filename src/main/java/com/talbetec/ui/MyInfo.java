/*
 * Displays the stored user's profile. onCreate sets the layout and then runs findViews, initValues
 * and bindEvent, and initValues sends one POST with act 110 for that user. A successful reply goes
 * to updateCurrentInfo, which fills the text fields, picks the sex icons and loads the avatar
 * through the shared image cache. A reply that is null or not successful gives a toast instead.
 * The back button closes the screen, and the edit button opens EditUserInfo.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.UserEntity;
import com.talbetec.modle.UserEntityResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;

import java.util.HashMap;
import java.util.Map;

public class MyInfo extends BaseActivity implements View.OnClickListener {
	private String TAG = LogUtils.makeLogTag(MyInfo.class);
	private TextView view_title;
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private SharePreferenceUtil share;
	private ImageView user_avatar;
	private TextView user_name;
	private ImageView icon_user_sex;
	private ImageView icon_user;
	private TextView user_age;
	private TextView user_sigin;
	private TextView user_real_name;
	private TextView user_school;
	private TextView user_class;
	private TextView user_interest;
	public Button btn_item_title;
	public ImageView menu_btn_right;
	private RequestQueue mQueue;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This local helper only serves the CrittercismTool setup; the field share is assigned
		// later, in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(this,
				Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(),
				share.getId(), share.getName());

		// setContentView must come before findViews, since every lookup there searches the
		// inflated layout.
		setContentView(R.layout.my_info);
		findViews();
		initValues();
		bindEvent();
	}

	// 进行界面控件初始化
	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_more);

		view_title = (TextView) findViewById(R.id.view_title);
		user_avatar = (ImageView) findViewById(R.id.user_avatar);
		user_name = (TextView) findViewById(R.id.user_name);
		icon_user_sex = (ImageView) findViewById(R.id.icon_user_sex);
		icon_user = (ImageView) findViewById(R.id.icon_user);
		user_age = (TextView) findViewById(R.id.user_age);
		user_sigin = (TextView) findViewById(R.id.user_sigin);

		user_real_name = (TextView) findViewById(R.id.user_real_name);
		user_school = (TextView) findViewById(R.id.user_school);
		user_class = (TextView) findViewById(R.id.user_class);
		user_interest = (TextView) findViewById(R.id.user_interest);

	}

	@Override
	public void initValues() {
		view_title.setText(R.string.titile_my_information);
		// The right-hand button gets an edit icon here; onClick sends it to EditUserInfo.
		btn_fun_more.setImageResource(R.drawable.btn_edit);

		// Assigned before loadUserInfo, which reads share.getId() for the request body.
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);

		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_person_info);

		loadUserInfo();

	}

	@Override
	public void bindEvent() {
		btn_fun_more.setOnClickListener(this);
		fun_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_more: {
			// This screen is not reloaded when the user comes back, because loadUserInfo runs only
			// from initValues in onCreate.
			Intent EditUser = new Intent(this, EditUserInfo.class);
			startActivity(EditUser);

		}
			break;

		}
	}

	private void loadUserInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "110");
		params.put("username", share.getId());
		GsonRequest<UserEntityResponse> request = new GsonRequest<UserEntityResponse>(
				Method.POST, url, params, UserEntityResponse.class,
				dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<UserEntityResponse> dataSuccessListener() {
		return new Response.Listener<UserEntityResponse>() {
			@Override
			public void onResponse(UserEntityResponse response) {
				Log.v(TAG, "response =" + response);
				// A null body and an isSuccess() of false both lead to the toast, so
				// updateCurrentInfo is never handed a null response.
				if (response != null && response.isSuccess()) {

					updateCurrentInfo(response.getUserEntity());
				} else
					Toast.makeText(MyInfo.this, R.string.query_info_error,
							Toast.LENGTH_SHORT).show();
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// Only NetworkError and TimeoutError show a toast; any other VolleyError, such as
				// a server or parse error, ends without a message.
				if (error instanceof NetworkError)
					Toast.makeText(MyInfo.this, R.string.server_cannot_connent,
							Toast.LENGTH_SHORT).show();
				else if (error instanceof TimeoutError)
					Toast.makeText(MyInfo.this, R.string.time_out,
							Toast.LENGTH_SHORT).show();
			}
		};
	}

	public void updateCurrentInfo(UserEntity card) {

		// This local url shadows the field used for the profile request; the avatar address is
		// http_avatar_url with the portrait value appended.
		String url = getString(R.string.http_avatar_url) + card.getPortrait();
		// The listener is given the target view and a default drawable before the loader request
		// starts, so both are set when it calls back.
		SquareImageListener listener = new SquareImageListener(user_avatar,
				this);
		listener.setDefaultImage(R.drawable.user_avatar_login);
		ImageCacheManager.getInstance().getImageLoader().get(url, listener);

		// Only the exact string 0 selects the boy icons; any other value, including null, selects
		// the girl icons. The null check comes first so equals is never called on null.
		if (card.getSex() != null && card.getSex().equals("0")) {
			icon_user_sex.setImageResource(R.drawable.icon_sex_boy);
			icon_user.setImageResource(R.drawable.boy);
		} else {
			icon_user_sex.setImageResource(R.drawable.icon_sex_girl);
			icon_user.setImageResource(R.drawable.girl);
		}

		user_age.setText(card.getAge());
		// The header name falls back to getJid() when getName() is null, while user_real_name
		// below shows getName() as it is.
		user_name.setText((card.getName() == null) ? (card.getJid()) : (card
				.getName()));
		user_sigin.setText(card.getSignature());

		user_real_name.setText(card.getName());
		user_school.setText(card.getSchoolname());
		user_class.setText(card.getDeptName());
		user_interest.setText(card.getFocusStr());

	}

}
