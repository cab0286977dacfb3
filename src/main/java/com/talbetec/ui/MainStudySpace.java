/*
 * Fragment for the study space that fills the action bar's drop-down list from
 * R.array.study_resourse. For each entry it swaps one of five resource fragments into
 * resource_content_frame, starting with HotResources. Its options menu opens the resource search
 * and upload activities. The current HotResources instance is kept in a field so that
 * onSaveInstanceState can store it in the bundle while it is attached.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainStudySpace extends SherlockFragment implements View.OnClickListener,
                                                              ActionBar.OnNavigationListener {
	private View mContentView;
	
	/**
	 * The latest HotResources shown; it is reassigned whenever entry 0 is chosen and keeps
	 * pointing at the old instance when another entry replaces it.
	 */
	private HotResources hotResource;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Required so this fragment's options-menu callbacks run.
        setHasOptionsMenu(true);
       
        getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSherlockActivity().getSupportActionBar().setTitle("");
        
        SharePreferenceUtil share = new SharePreferenceUtil(getSherlockActivity(), Config.SHARE_FILE);
        // Same crash-report setup as MainSession, keyed by the stored user id and name.
        CrittercismTool.initCrittercism(getSherlockActivity().getApplicationContext(), share.getId(), share.getName());
    }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.main_study_space, null);
	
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
	}

	public void initValues() {
		// Entries come from R.array.study_resourse; their order must match positions 0 to 4 in
		// onNavigationItemSelected.
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
                getSherlockActivity().getSupportActionBar().getThemedContext(), 
                R.array.study_resourse, R.layout.menu_spinner_item);
              list.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
        getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(list, this);
        
        hotResource = new HotResources();
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		
		// Shows hot resources first; plain commit() throws if the activity has already saved its
		// state.
		ft.replace(R.id.resource_content_frame, hotResource);
		
		//commit a transaction.
		ft.commit();
		
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the hot resources fragment into the state bundle
        if (hotResource != null && hotResource.isAdded()) {
            // Only an attached fragment is stored; once another entry has replaced it, isAdded is
            // false and nothing is saved under stream_fragment.
            getSherlockActivity().getSupportFragmentManager().putFragment(outState, "stream_fragment", hotResource);
        }
    }
	
	public void bindEvent() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			default:
				break;
		}
	}

	@Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // When the given tab is selected, show the tab contents in the container
		FragmentTransaction mTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();   
		// Entries 0 to 4 map to hot, latest, favourite and classified resources and to upload
		// records; any other position commits an empty transaction.
		switch (itemPosition) {
			case 0:
				hotResource = new HotResources();
				mTransaction.replace(R.id.resource_content_frame, hotResource);
				break;
			case 1:
				LatestResource latest = new LatestResource();
				mTransaction.replace(R.id.resource_content_frame, latest);
				break;
			case 2:
				ResourceFavorites favorites = new ResourceFavorites();
				mTransaction.replace(R.id.resource_content_frame, favorites);
				break;
			case 3:
				ResourseClassify classify = new ResourseClassify();
				mTransaction.replace(R.id.resource_content_frame, classify);
				break;
			case 4:
				UploadRecord record = new UploadRecord();
				mTransaction.replace(R.id.resource_content_frame, record);
				break;
			default:
				break;
			}

			//commit a transaction.
			mTransaction.commit();
			
        // Returning true tells the action bar that the selection was handled.
        return true;
    }
	
	/* Display the menu options */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.study_sapce, menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starting an activity does not consume the event: every path returns the superclass
		// result.
		switch (item.getItemId()) {
		
			case R.id.resourse_search:
				Intent searchResourse = new Intent(getActivity(), ResourseSearch.class);
				startActivity(searchResourse);
				break;
			case R.id.resourse_upload:
				Intent upload = new Intent(getActivity(), UpLoadResourse.class);
				startActivity(upload);
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Pairs each title with the image string at the same index, in maps keyed icon and title; the
	 * image array must be at least as long as the title array or the indexing throws.
	 */
	private List<Map<String, Object>> getMenuItems() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		
		String[] titles = getResources().getStringArray(R.array.study_resourse);
		String[] images  = getResources().getStringArray(R.array.study_resourse_image);
		for(int i = 0; i < titles.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", images[i]);
			item.put("title", titles[i]);
			items.add(item);
		}
		
		return items;
	}
	
}
