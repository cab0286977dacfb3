/*
 * Fragment placed in the main content frame that turns the action bar into a drop-down list and
 * swaps one child fragment per list entry into seeeion_content_frame. The chosen position is kept
 * in a static field, saved in the state bundle and reselected on resume. A broadcast receiver,
 * registered while the view is built, records incoming presence.subscribe requests as recent
 * contacts and switches the list to entry 3. onDestroy unregisters that receiver.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talbetec.R;
import com.talbetec.adapter.RecentPeopleAdapter;
import com.talbetec.db.RecentContactDao;
import com.talbetec.modle.RecentContact;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.Calendar;

public class MainSession extends SherlockFragment implements View.OnClickListener,
                                                   ActionBar.OnNavigationListener {


	private View mContentView;
	
	/**
	 * Static, so it is shared by all instances and outlives a recreated fragment within the
	 * process; 0 is the friends list and 3 the recent-people list.
	 */
	private static int mCurCheckPosition = 0;
	
	public Button btn_menu;
	public Button view_title;

	private String TAG = LogUtils.makeLogTag(MainSession.class);

	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
       
        // Switches the host's action bar to list mode with an empty title; initValues later
        // supplies the list entries and registers this fragment as the listener.
        getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSherlockActivity().getSupportActionBar().setTitle("");
        
        SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(), Config.SHARE_FILE);
        CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext(), share.getId(), share.getName());
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout parameters from the container are not applied to the
		// root view.
		mContentView = inflater.inflate(R.layout.main_content, null);
	
		
		initValues();
		bindEvent();

		return mContentView;
	}
	

	
	@Override
	public void onStart() {
		super.onStart();
		
	} 
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a recreated fragment gets a bundle; the stored index then overrides the static
        // value, and it falls back to 0 if the key is missing.
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("ViewIndex", 0);
        }

    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ViewIndex", mCurCheckPosition);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Puts the list back on the remembered entry, including entry 3 when the receiver set it.
		getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(mCurCheckPosition);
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
		// The receiver is created in initValues during onCreateView; the null check covers a
		// fragment destroyed before its view was made.
		if(receiver != null){
			getSherlockActivity().unregisterReceiver(receiver);
		}
	}
	
	@Override
	 public void onDetach() {
		super.onDetach();
		
	}
	
	

	private void initValues() {
		// Entries come from R.array.session; their order must match the cases in
		// onNavigationItemSelected.
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
                getSherlockActivity().getSupportActionBar().getThemedContext(), 
                R.array.session, R.layout.menu_spinner_item);
        list.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
        getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(list, this);
        
        registerReceiver();
        
        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        FriendsFragment friends = new FriendsFragment();
		ft.replace(R.id.seeeion_content_frame, friends);
		
		//commit a transaction; the frame may add this screen after its state was saved.
		ft.commitAllowingStateLoss();

		
	}

	private void bindEvent() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	/* Creates the menu items */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.session, menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case R.id.menu_search:
				// Opens FindFriend as a separate activity and consumes the event.
				Intent searchFriend = new Intent(getActivity(), FindFriend.class);
				startActivity(searchFriend);
				return true;
		
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // When the given tab is selected, show the tab contents in the container
		mCurCheckPosition = itemPosition;
		
		// Positions 0 to 3 map to friends, organization, groups and recent people, and any other
		// position commits an empty transaction. The position is stored first so
		// onSaveInstanceState and onResume see it.
		FragmentTransaction mTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();   
		switch (itemPosition) {
			case 0:
				FriendsFragment friends = new FriendsFragment();
				mTransaction.replace(R.id.seeeion_content_frame, friends);
				break;
			case 1:
				Organization organization = new Organization();
				mTransaction.replace(R.id.seeeion_content_frame, organization);
				break;
			case 2:
				GroupsFragment groups = new GroupsFragment();
				mTransaction.replace(R.id.seeeion_content_frame, groups);
				break;
			case 3:
				RecentPeople recentPeople = new RecentPeople();
				mTransaction.replace(R.id.seeeion_content_frame, recentPeople);
				break;
			default:
				break;
			}

			//commit a transaction.
			mTransaction.commit();
			
        // Returning true tells the action bar that the selection was handled.
        return true;
    }
	

	MessageReceiver receiver;
	/**
	 * Handles only presence.subscribe; the sender string is stored as the id, the name and the
	 * message text of a new unread recent contact.
	 */
	private class MessageReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Log.v(TAG, "action =" + action);
			
			if("presence.subscribe".equals(action)){
				String content = intent.getStringExtra("presence.subscribe.from");
				
				RecentContactDao db = new RecentContactDao(getSherlockActivity());
				
				RecentContact message = new RecentContact();
				message.setUserId(content);
				message.setUserName(content);
				message.setMsgContent(content);
				message.setViewType(RecentPeopleAdapter.TYPE_MESSAGE);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());

				// Hour and minute are joined without zero padding, so 9:05 is stored as "9:5".
				message.setMsgTime(cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE));
				message.setMsgIsRead(false);
				db.saveRecentContact(message);
				
				// Entry 3 is the recent-people list, so selecting it shows the contact just saved.
				mCurCheckPosition = 3;
				
				Log.v(TAG, "mCurCheckPosition =" + mCurCheckPosition);
				
				getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(mCurCheckPosition);
			}
			
			
		}
	}
	
	
	
	/**
	 * Registered on the host activity rather than on the fragment, so onDestroy must unregister it
	 * from that same activity.
	 */
	private void registerReceiver(){
		Log.v(TAG, "---registerReceiver----");
		//register a broadcast receiver for receiving subscribe message.
		IntentFilter filter = new IntentFilter();  
		filter.addAction("presence.subscribe");
		
		// Associates the receiver with a broadcast receiver instance.  
		receiver = new MessageReceiver();
		
		getSherlockActivity().registerReceiver(receiver, filter);  

	}

}
