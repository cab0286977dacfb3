/*
 * Drives the sliding side menu: a fragment whose rows swap the fragment in content_frame, whose
 * header shows the signed-in user's avatar, name and signature, and whose exit row shuts the app
 * down. onCreateView looks up the rows, builds the preferences helper and registers this fragment
 * as each row's click listener; onResume then fetches the profile with a Volley POST whose
 * callbacks fill the header. A click first asks the menu listener to close the menu, resets every
 * row's background and highlights the chosen one. Requests are tagged with this fragment so
 * onDestroy can cancel those still pending.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.CircleImageListener;
import com.bridatix.volley.toolbox.GsonRequest;
import com.slidingmenu.lib.MenuControlInterface;
import com.talbetec.R;
import com.talbetec.modle.UserEntityResponse;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.IMChatService;
import com.talbetec.service.IMContactService;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;
import com.talbetec.view.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

public class MenuFragment extends SherlockFragment implements View.OnClickListener, MenuControlInterface {
	private String TAG = LogUtils.makeLogTag(MenuFragment.class);

	private View mContentView;
	private LinearLayout menu_item_study, menu_item_topic, menu_item_friends,
			menu_item_yunke, menu_item_schedule, menu_item_app,
			menu_item_setting, menu_item_exit, avatar_info;
	private ImageView user_avatar;
	private TextView user_name, user_sign;
	/**
	 * Receives the openMenu and closedMenu calls this fragment forwards; while it is null those
	 * calls do nothing.
	 */
	private MenuControlInterface menuListener;
	/**
	 * Set in initValues during onCreateView; loadUserInfo and the success callback rely on it,
	 * which holds because onCreateView runs before onResume.
	 */
	private SharePreferenceUtil share;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash reporting starts with the stored id and name; this local helper is separate from
		// the share field, which initValues fills later.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),
				 Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),share.getId(),share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order matters: bindEvent attaches listeners to the rows that findViews looked up.
		mContentView = inflater.inflate(R.layout.main_menu, null);
		findViews();
		initValues();
		bindEvent();
		return mContentView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The profile is requested again on every resume, so the header is refreshed each time the
		// fragment returns to the foreground.
		loadUserInfo();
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
		// Cancels the queued requests tagged with this fragment in loadUserInfo, so their
		// callbacks are not delivered after destruction.
		RequestManager.getRequestQueue().cancelAll(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void findViews() {
		avatar_info = (LinearLayout) mContentView.findViewById(R.id.avatar_info);
		menu_item_study = (LinearLayout) mContentView.findViewById(R.id.menu_item_study);
		menu_item_topic = (LinearLayout) mContentView.findViewById(R.id.menu_item_topic);
		menu_item_friends = (LinearLayout) mContentView.findViewById(R.id.menu_item_friends);
		menu_item_yunke = (LinearLayout) mContentView.findViewById(R.id.menu_item_yunke);
		menu_item_schedule = (LinearLayout) mContentView.findViewById(R.id.menu_item_schedule);
		menu_item_app = (LinearLayout) mContentView.findViewById(R.id.menu_item_app);
		menu_item_setting = (LinearLayout) mContentView.findViewById(R.id.menu_item_setting);
		menu_item_exit = (LinearLayout) mContentView.findViewById(R.id.menu_item_exit);
		
		user_avatar = (ImageView) mContentView.findViewById(R.id.user_avatar);
		user_name = (TextView) mContentView.findViewById(R.id.user_name);
		user_sign = (TextView) mContentView.findViewById(R.id.user_sign);
	}

	private void initValues() {
		share = new SharePreferenceUtil(getSherlockActivity(), Config.SHARE_FILE);
	}

	private void bindEvent() {
		avatar_info.setOnClickListener(this);
		menu_item_study.setOnClickListener(this);
		menu_item_topic.setOnClickListener(this);
		menu_item_friends.setOnClickListener(this);
		menu_item_yunke.setOnClickListener(this);
		menu_item_schedule.setOnClickListener(this);
		menu_item_app.setOnClickListener(this);
		menu_item_setting.setOnClickListener(this);
		menu_item_exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The menu is closed and all rows reset before the chosen row is highlighted, so at most
		// one row carries the selected colour.
		closedMenu();
		setDefaultStyle();
		FragmentTransaction mTransaction = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		// The avatar header opens the personal information page but, unlike the rows, is never
		// highlighted.
		case R.id.avatar_info:
			PersonalInfomation personInfo = new PersonalInfomation();
			mTransaction.replace(R.id.content_frame, personInfo);
			break;
		case R.id.menu_item_study:
			menu_item_study.setBackgroundColor(getResources().getColor(
					R.color.menu_item_selected));
			MainStudySpace study = new MainStudySpace();
			mTransaction.replace(R.id.content_frame, study);
			break;
		case R.id.menu_item_topic:
			menu_item_topic.setBackgroundColor(getResources().getColor(
					R.color.menu_item_selected));
			MainTopic topic = new MainTopic();
			mTransaction.replace(R.id.content_frame, topic);
			break;
		case R.id.menu_item_friends:
			menu_item_friends.setBackgroundColor(getResources().getColor(
					R.color.menu_item_selected));
			MainSession session = new MainSession();
			mTransaction.replace(R.id.content_frame, session);
			break;
		case R.id.menu_item_yunke:
			menu_item_yunke.setBackgroundColor(getResources().getColor(
					R.color.menu_item_selected));
			MainYunKe yunke = new MainYunKe();
			mTransaction.replace(R.id.content_frame, yunke);
			break;
		case R.id.menu_item_schedule:
			menu_item_schedule.setBackgroundColor(getResources().getColor(
					R.color.menu_item_selected));
			MainSchedule schedule = new MainSchedule();
			mTransaction.replace(R.id.content_frame, schedule);
			break;
		case R.id.menu_item_app:
			menu_item_app.setBackgroundColor(getResources().getColor(
					R.color.menu_item_selected));
			MainAppCenter app = new MainAppCenter();
			mTransaction.replace(R.id.content_frame, app);
			break;
		case R.id.menu_item_setting:
			menu_item_setting.setBackgroundColor(getResources().getColor(
					R.color.menu_item_selected));
			Setting setting = new Setting();
			mTransaction.replace(R.id.content_frame, setting);
			break;
		case R.id.menu_item_exit:
			// Exit only shows the confirmation dialog and keeps the default colour; the
			// transaction below then holds no operation and commits nothing.
			showAlertDialog(getString(R.string.confirm_exit));
			break;
		}
		// Each row except exit replaces content_frame with a new fragment, with no back stack
		// entry.
		mTransaction.commit();
	}

	/**
	 * Paints all eight rows with the unselected colour; the avatar header is not touched.
	 */
	private void setDefaultStyle() {
		menu_item_study.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
		menu_item_topic.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
		menu_item_friends.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
		menu_item_yunke.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
		menu_item_schedule.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
		menu_item_app.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
		menu_item_setting.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
		menu_item_exit.setBackgroundColor(getResources().getColor(
				R.color.menu_commend_bg));
	}

	public MenuControlInterface getMenuListener() {
		return menuListener;
	}

	public void setMenuListener(MenuControlInterface menuListener) {
		this.menuListener = menuListener;
	}

	@Override
	public void openMenu() {
		if (menuListener != null) {
			menuListener.openMenu();
		}
	}

	@Override
	public void closedMenu() {
		if (menuListener != null) {
			menuListener.closedMenu();
		}

	}

	private void showAlertDialog(String message) {
		// Cancel only dismisses the dialog; OK starts the shutdown task and finishes the activity.
		ConfirmDialog.Builder customBuilder = new ConfirmDialog.Builder(
				getActivity());
		customBuilder.setTitle(R.string.notify_msg);
		customBuilder.setMessage(message);
		customBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		customBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The shutdown task is started and the activity finished at once, without
						// waiting for the task to complete; it keeps the application context.
						new exitApp().execute();
						getSherlockActivity().finish();
					}
				});
		customBuilder.create().show();
	}

	class exitApp extends AsyncTask<Void, Void, Integer> {
		/**
		 * Initialized when exitApp is constructed, which happens in the OK handler before finish()
		 * runs, so the application context is captured while the fragment is still attached.
		 */
		Context context = getSherlockActivity().getApplicationContext();

		@Override
		protected Integer doInBackground(Void... params) {
			// Closes the XMPP connection, stops both services, then ends the process with
			// System.exit(0). Any exception is swallowed, so a failing step skips the rest and
			// this task does not exit the process. The result is always null, and onPostExecute
			// adds nothing.
			try {
				BaseXmpp.closeConnection();
				stopServer(context);
				System.exit(0);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Stops the contact service and the chat service.
	 */
	private void stopServer(Context context){
		Intent server = new Intent(context,IMContactService.class);
		context.stopService(server);
		Intent chatServer = new Intent(context, IMChatService.class);
		context.stopService(chatServer);
	}
	
	public void loadUserInfo() {
		String url = getString(R.string.http_person_info);
		RequestQueue mQueue = RequestManager.getRequestQueue();
		Map<String, String> params = new HashMap<String, String>();
		// The POST body carries act=110 and username set to the stored id; the reply is parsed by
		// Gson into UserEntityResponse.
		params.put("act", "110");
		params.put("username", share.getId());
		GsonRequest<UserEntityResponse> request = new GsonRequest<UserEntityResponse>(Request.Method.POST, url, params,
				UserEntityResponse.class, dataSuccessListener(), dataErrorListener());
		// The tag lets onDestroy cancel this request.
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}
	
	private Response.Listener<UserEntityResponse> dataSuccessListener() {
		return new Response.Listener<UserEntityResponse>() {
			@Override
			public void onResponse(UserEntityResponse response) {
				// A null, unsuccessful or user-less response changes nothing, so the header keeps
				// its previous content.
				if (response != null && response.isSuccess()) {
					if (response.getUserEntity() != null) {
						// The role is written to preferences before any view is updated.
						share.setRole(response.getUserEntity().getRole());
						// The avatar URL is the http_avatar_url string with the portrait value
						// appended, so base "B" and portrait "p.png" give "Bp.png".
						String url=new StringBuilder(getString(R.string.http_avatar_url)).append(response.getUserEntity().getPortrait()).toString();
						// The avatar is fetched only when the image loader exists; the circle
						// listener shows user_avatar_login as its default image.
						if(ImageCacheManager.getInstance().getImageLoader()!=null){
							CircleImageListener listener=new CircleImageListener(user_avatar,getSherlockActivity());
							listener.setDefaultImage(R.drawable.user_avatar_login);
							ImageCacheManager.getInstance().getImageLoader().get(url, listener);
						}
						String name=response.getUserEntity().getName();
						// A null or empty display name falls back to the account user name.
						if(name!=null&&name.length()>0){
							user_name.setText(name);
						}else{
							user_name.setText(response.getUserEntity().getUserName());
						}
						user_sign.setText(response.getUserEntity().getSignature());
						// The signature is drawn in opaque green with a grey shadow of radius 5
						// offset by 1,1.
						user_sign.setTextColor(0xFF38B64A);
						user_sign.setShadowLayer(5, 1, 1, 0xFF888888);
					}
				}
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only connection failures and timeouts produce a toast; other errors, such as
				// server or parse errors, leave the header unchanged and show nothing.
				if (error instanceof NetworkError) {
					Toast.makeText(getSherlockActivity(),R.string.server_cannot_connent,Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(getSherlockActivity(), R.string.time_out,Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
}
