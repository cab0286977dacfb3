/*
 * Settings screen, shown as a fragment inside an ActionBarSherlock host activity. onCreateView
 * inflates the layout, then runs findViews, initValues and bindEvent in that order. Stored flags
 * from SharePreferenceUtil are loaded into six checkboxes, and two wheels are filled from the same
 * hour-label array. Toggling a checkbox writes its flag back and shows a toast naming the setting
 * and its new state. The notification-time row opens a panel holding the wheels, whose moves are
 * mirrored into two text views, and logout ends the XMPP session and returns to the login screen.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.IMChatService;
import com.talbetec.service.IMContactService;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.AbstractWheelTextAdapter;
import com.talbetec.view.OnWheelChangedListener;
import com.talbetec.view.WheelView;

public class Setting extends SherlockFragment implements OnClickListener{
	private View mContentView;
	private CheckBox videoWifi;
	/**
	 * Each checkbox mirrors one stored boolean flag and writes it back through listener.
	 */
	private CheckBox soundSetting,vibrateSetting,messageNofify,groupSetting,offlineFrinds;
	private WheelView time_begin,time_end;
	private RelativeLayout nofifyTime,layout_my_info;
	private TextView btn_cancel,btn_ok;
	private Button logout;
	/**
	 * Assigned in initValues and used by listener and onClick. Both handlers are attached in
	 * bindEvent, which runs after initValues, so share is set before either can fire.
	 */
	private SharePreferenceUtil share;
	private LinearLayout layout_nofify_time;
	private TextView txt_time_begin,txt_time_end;
	
	/**
	 * Hour labels shared by both wheels. A wheel's item index is an index into this array.
	 */
	private String[] time;
	private boolean timeSelect = false;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The host's action bar is reset for this screen: tabs removed, standard navigation mode,
		// and the settings title.
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.setting);
		
		// A local variable used only to pass the stored id and name to CrittercismTool. It is
		// separate from the field share, which initValues assigns.
		SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(), Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext() ,  share.getId() ,  share.getName());
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so any layout parameters on the layout's root are ignored. The
		// fragment framework attaches the returned view.
		mContentView = inflater.inflate(R.layout.setting, null);
		// findViews needs mContentView. initValues also sets the checkbox states before bindEvent
		// attaches listener, so restoring saved states neither writes them back nor shows toasts.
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
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void findViews() {
		layout_my_info = (RelativeLayout) mContentView.findViewById(R.id.layout_my_info);
		videoWifi=(CheckBox)mContentView.findViewById(R.id.video_without_wifi);
		soundSetting=(CheckBox)mContentView.findViewById(R.id.soundSetting);
		vibrateSetting=(CheckBox)mContentView.findViewById(R.id.vibrateSetting);
		groupSetting=(CheckBox)mContentView.findViewById(R.id.groupSetting);
		offlineFrinds=(CheckBox)mContentView.findViewById(R.id.offlineFrinds);
		messageNofify=(CheckBox)mContentView.findViewById(R.id.messageNofify);
		time_begin=(WheelView)mContentView.findViewById(R.id.time_begin);
		time_end=(WheelView)mContentView.findViewById(R.id.time_end);
		
		nofifyTime=(RelativeLayout)mContentView.findViewById(R.id.nofify_time);
		
		logout = (Button)mContentView.findViewById(R.id.logout);
		btn_cancel=(TextView)mContentView.findViewById(R.id.btn_cancel);
		btn_ok=(TextView)mContentView.findViewById(R.id.btn_ok);
		
		txt_time_begin=(TextView)mContentView.findViewById(R.id.txt_time_begin);
		txt_time_end=(TextView)mContentView.findViewById(R.id.txt_time_end);
		layout_nofify_time = (LinearLayout) mContentView.findViewById(R.id.layout_nofify_time);
		
	}
	public void initValues() {
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		videoWifi.setChecked(share.getPullWifi());
		soundSetting.setChecked(share.getPullSound());
		vibrateSetting.setChecked(share.getPullVibrate());
		groupSetting.setChecked(share.getPullGroupMsg());
		offlineFrinds.setChecked(share.getPullOffLineFrinds());
		messageNofify.setChecked(share.getPullMsgNotification());
		// Each wheel gets its own adapter, but both adapters read the same label array.
		time=getResources().getStringArray(R.array.hour_time);
		CommendTextAdapter<String> adapterTimeBeigin = new CommendTextAdapter<String>(getSherlockActivity(), time);
		adapterTimeBeigin.setTextSize(18);
		time_begin.setViewAdapter(adapterTimeBeigin );
		// Both wheels start on the middle label: with 24 labels, time.length/2 selects index 12.
		time_begin.setCurrentItem(time.length/2);
		
		CommendTextAdapter<String> adapterTimeEnd = new CommendTextAdapter<String>(getSherlockActivity(), time);
		adapterTimeEnd.setTextSize(18);
		time_end.setViewAdapter(adapterTimeEnd );
		time_end.setCurrentItem(time.length/2);
	}

	public void bindEvent() {
		videoWifi.setOnCheckedChangeListener(listener);
		soundSetting.setOnCheckedChangeListener(listener);
		vibrateSetting.setOnCheckedChangeListener(listener);
		groupSetting.setOnCheckedChangeListener(listener);
		offlineFrinds.setOnCheckedChangeListener(listener);
		messageNofify.setOnCheckedChangeListener(listener);
		logout.setOnClickListener(this);
		nofifyTime.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		layout_my_info.setOnClickListener(this);
		// The changing listeners copy the label at the wheel's new index into the matching text
		// view, so the text views follow the wheels as they move.
		time_begin.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				txt_time_begin.setText(time[newValue]);
			}
		});
		time_end.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				txt_time_end.setText(time[newValue]);
			}
		});
		
	}
	
	/**
	 * One listener serves all six checkboxes and dispatches on the view id. Each case stores
	 * isChecked as its flag, then toasts the setting's label followed by ":" and the open or
	 * closed string.
	 */
	CompoundButton.OnCheckedChangeListener listener= new OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.video_without_wifi:
				if(isChecked){
					share.setPullWifi(true);
				}else{
					share.setPullWifi(false);
				}
				Toast.makeText(getSherlockActivity(), getString(R.string.look_video_without_wifi)+":"+(isChecked?getString(R.string.open):getString(R.string.closed)), Toast.LENGTH_SHORT).show();
				break;
            case R.id.groupSetting:
            	if(isChecked){
            		share.setPullGroupMsg(true);
            	}else{
            		share.setPullGroupMsg(false);
            	}
            	Toast.makeText(getSherlockActivity(), getString(R.string.set_group_message)+":"+(isChecked?getString(R.string.open):getString(R.string.closed)), Toast.LENGTH_SHORT).show();
            	break;
            case R.id.soundSetting:
            	if(isChecked){
            		share.setPullSound(true);
            	}else{
            		share.setPullSound(false);
            	}
            	Toast.makeText(getSherlockActivity(), getString(R.string.set_Sound)+":"+(isChecked?getString(R.string.open):getString(R.string.closed)), Toast.LENGTH_SHORT).show();
            	break;
            case R.id.vibrateSetting:
            	if(isChecked){
            		share.setPullVibrate(true);
            	}else{
            		share.setPullVibrate(false);
            	}
            	Toast.makeText(getSherlockActivity(), getString(R.string.set_Vibrate)+":"+(isChecked?getString(R.string.open):getString(R.string.closed)), Toast.LENGTH_SHORT).show();
            	break;
            case R.id.offlineFrinds:
            	if(isChecked){
            		share.setPullOffLineFrinds(true);
            	}else{
            		share.setPullOffLineFrinds(false);
            	}
            	Toast.makeText(getSherlockActivity(), getString(R.string.set_offline_friend)+":"+(isChecked?getString(R.string.open):getString(R.string.closed)), Toast.LENGTH_SHORT).show();
            	break;
            case R.id.messageNofify:
            	if(isChecked){
            		share.setPullMsgNotification(true);
            	}else{
            		share.setPullMsgNotification(false);
            	}
            	Toast.makeText(getSherlockActivity(), getString(R.string.message_nofification)+":"+(isChecked?getString(R.string.open):getString(R.string.closed)), Toast.LENGTH_SHORT).show();
            	break;
			// Ids other than the six checkboxes are ignored.
			default:
				break;
			}
			
		}
	};
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout:
			// Logout runs in this order: clear the stored login flag, close the XMPP connection,
			// stop both services, start the login screen, and finish the host activity so Back
			// cannot return to it.
			share.setLogined(false);
			// 断开连接并停止服务，和退出一样
			BaseXmpp.closeConnection();
			getActivity().stopService(new Intent(getActivity(), IMContactService.class));
			getActivity().stopService(new Intent(getActivity(), IMChatService.class));
			Intent login=new Intent(getActivity(),LoginActivity.class);
			startActivity(login);
			getActivity().finish();
			break;
		case R.id.btn_cancel:
			// Hides the time panel. The wheels keep their positions, so reopening the panel shows
			// the last selection.
			layout_nofify_time.setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
			layout_nofify_time.setVisibility(View.GONE);
			break;
		case R.id.btn_fun_back:
			getSherlockActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.layout_my_info:
			// Opens MyInfo on top of the host activity, which stays in place beneath it.
			Intent myInfo = new Intent(getSherlockActivity(), MyInfo.class);
			startActivity(myInfo);
			break;
		case R.id.nofify_time:
			// Shows the panel holding the two hour wheels.
			layout_nofify_time.setVisibility(View.VISIBLE);
			break;
		default:

			break;
		}

	}

	/**
	 * Wheel adapter over a fixed array. Items that are CharSequence are returned as they are,
	 * other items as their toString text, and the item count is the array length.
	 */
	private class CommendTextAdapter<T> extends AbstractWheelTextAdapter {
		
		private T[] items;
		public CommendTextAdapter(Context context, T[] items) {
			super(context);
			this.items = items;
		}

		@Override
		public CharSequence getItemText(int index) {
			// Indexes outside 0 to length-1 return null instead of throwing: with 24 items, both
			// index 24 and index -1 yield null.
			if (index >= 0 && index < items.length) {
				T item = items[index];
				if (item instanceof CharSequence) {
					return (CharSequence) item;
				}
				return item.toString();
			}
			return null;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}
	}

	

}
