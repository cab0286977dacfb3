/*
 * Shows the signed-in user's profile card and offers an edit action in the action bar. onCreate
 * turns on the options menu and resets the action bar to a titled, tab-free standard mode.
 * onCreateView looks up the views, then initValues reads the stored user id and calls
 * loadUserInfo, which posts act 110 through the shared Volley queue. A successful reply flows into
 * updateCurrentInfo, which fills every field and requests the avatar image. The request is tagged
 * with this fragment, so onDestroy can cancel it if it is still pending.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.modle.UserEntity;
import com.talbetec.modle.UserEntityResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;

import java.util.HashMap;
import java.util.Map;

public class PersonalInfomation extends SherlockFragment {
	
	private View mContentView = null;
	private String TAG = LogUtils.makeLogTag(PersonalInfomation.class);
	private SharePreferenceUtil share;
	private RequestQueue mQueue;
	private String url;
	public ImageView menu_btn_right;
	private ImageView user_avatar;
	private TextView  user_name;
	private TextView  nick_name;
	private ImageView icon_user_sex;
	private ImageView icon_user;
	private TextView  user_age;
	private TextView  user_sigin;
	private TextView  user_real_name;
	private TextView  user_school;
	private TextView  user_class;
	private TextView  user_interest;
	private TextView user_interest_coursem;
	public Button     btn_item_title;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would
		// never be invoked.
		setHasOptionsMenu(true);
		// Removing tabs and switching to standard navigation leaves the action bar showing only
		// the title that is set next.
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.titile_my_information);
		SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(), Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext(),
				                        share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.personal_information, null);
        findViews();
        initValues();
        // bindEvent has an empty body, so the view needs nothing beyond the lookups and the load
        // started in initValues.
        bindEvent();
		return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This matches the tag set in loadUserInfo, so a reply that arrives after destruction is
		// not delivered to the listeners.
		RequestManager.getRequestQueue().cancelAll(this);
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	

	public void findViews() {
		user_avatar = (ImageView)mContentView.findViewById(R.id.user_avatar);
		user_name = (TextView)mContentView.findViewById(R.id.user_name);
		nick_name = (TextView)mContentView.findViewById(R.id.user_nick_name);
		icon_user_sex = (ImageView)mContentView.findViewById(R.id.icon_user_sex);
		icon_user = (ImageView)mContentView.findViewById(R.id.icon_user);
		user_age = (TextView)mContentView.findViewById(R.id.user_age);
		user_sigin = (TextView)mContentView.findViewById(R.id.user_sigin);
		user_real_name = (TextView)mContentView.findViewById(R.id.user_real_name);
		user_school = (TextView)mContentView.findViewById(R.id.user_school);
		user_class = (TextView)mContentView.findViewById(R.id.user_class);
		user_interest = (TextView)mContentView.findViewById(R.id.user_interest);
		user_interest_coursem = (TextView)mContentView.findViewById(R.id.user_interest_coursem);
	}
	
	public void initValues() {
		// Reads the same preference file as onCreate; loadUserInfo takes the user id from this
		// field.
		share = new SharePreferenceUtil(getSherlockActivity(), Config.SHARE_FILE);
		mQueue = RequestManager.getRequestQueue();
		url    = this.getString(R.string.http_person_info);
		loadUserInfo();
	}
	
	public void bindEvent() {
		
	}

	private void loadUserInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "110");
		params.put("username", share.getId());
		GsonRequest<UserEntityResponse> request = new GsonRequest<UserEntityResponse>(
				Request.Method.POST, url, params, UserEntityResponse.class,
				dataSuccessListener(), dataErrorListener());
		// The fragment itself is the tag, which lets onDestroy cancel exactly the requests made
		// here.
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<UserEntityResponse> dataSuccessListener() {
		return new Response.Listener<UserEntityResponse>() {
			@Override
			public void onResponse(UserEntityResponse response) {
				Log.v(TAG, "response =" + response);
				// A null response and an unsuccessful one both show the same toast and leave the
				// views unfilled.
				if (response != null && response.isSuccess()) {
					updateCurrentInfo(response.getUserEntity());
				} else {
					Toast.makeText(getSherlockActivity(),R.string.query_info_error,
							                             Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only network and timeout errors show a message; any other error type returns
				// without feedback.
				if (error instanceof NetworkError) {
					Toast.makeText(getSherlockActivity(),R.string.server_cannot_connent,
                                                         Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(getSherlockActivity(),R.string.time_out,
							                             Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	public void updateCurrentInfo(UserEntity card){
		// The avatar address is the configured base string followed directly by the portrait
		// value, with no separator added.
		String url = this.getString(R.string.http_avatar_url) + card.getPortrait();
		SquareImageListener listener = new SquareImageListener(user_avatar, getSherlockActivity());
		// The default image is shown in the avatar view until the loader delivers the picture, and
		// also if the load fails.
		listener.setDefaultImage(R.drawable.user_avatar_login);
		ImageCacheManager.getInstance().getImageLoader().get(url, listener);
		// Sex "0" selects the boy icons, while any other value, including null, selects the girl
		// icons.
		if(card.getSex() != null && card.getSex().equals("0")){
			icon_user_sex.setImageResource(R.drawable.icon_sex_boy);
			icon_user.setImageResource(R.drawable.boy);
		}else{
			icon_user_sex.setImageResource(R.drawable.icon_sex_girl);
			icon_user.setImageResource(R.drawable.girl);
		}
		user_age.setText(card.getAge());
		// When the name is null the header falls back to the jid; the nickname and real-name
		// fields show the name as it is, even if null.
		user_name.setText(card.getName() == null ? card.getJid() : card.getName());
		nick_name.setText(card.getName());
		user_sigin.setText(card.getSignature());
		user_real_name.setText(card.getName());
		user_school.setText(card.getSchoolname());
		user_class.setText(card.getDeptName());
		user_interest_coursem.setText(card.getInterestNames());
		user_interest.setText(card.getFocusStr());
	}
	@Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        super.onCreateOptionsMenu(menu, inflater);   
        // The menu is inflated through the activity's support inflater rather than the inflater
        // passed in.
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.pesson_info, menu);
    }  
  
	/**
	 * Only the edit entry is handled here, by opening the editor; every other item is passed to
	 * the superclass, and its answer is returned.
	 */
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        boolean flag=true;  
        switch (item.getItemId()){  
            case R.id.menu_edt_info:
            	 Intent EditUser=new Intent(getSherlockActivity(),EditUserInfo.class);
            	 startActivity(EditUser);
                 break;  
            default:  
                flag=super.onOptionsItemSelected(item);  
                break;  
        }  
        return  flag;  
    }   
}
