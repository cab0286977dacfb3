/*
 * Shows the school organization as an expandable list and opens a class screen or a chat from it.
 * onCreateView inflates the layout, then runs findViews, bindEvent and initValues in that order;
 * bindEvent and initValues both need the list view that findViews looks up. initValues sets up the
 * adapter and starts loadOrgStruct, which posts act 100 with the stored user id through the shared
 * Volley queue. The success listener hides the loading view and hands the schools to the adapter;
 * the error listener hides it and shows a toast. Child taps go to onChildClick, and the search box
 * goes to onClick.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.OriganizationAdapter;
import com.talbetec.modle.OrgStructEntity;
import com.talbetec.modle.OrgStructResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Organization extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener {
	private String TAG = LogUtils.makeLogTag(Organization.class);
	private View mContentView = null;

	protected ExpandableListView friends;
	protected OriganizationAdapter originzationAdapter;
	protected Resources mRes = null;
	protected List<ArrayList<OrgStructEntity.Department> > departments;
	protected List<ArrayList<OrgStructEntity.StructClass>> classes;
	/**
	 * Backing list passed to the adapter; each successful load refills this same instance in place
	 * rather than replacing it.
	 */
	protected List<OrgStructEntity> schools = new ArrayList<OrgStructEntity>();
	private SharePreferenceUtil share;
    private RequestQueue mQueue;
    private String   url;
	private LinearLayout loadingView;
	/**
	 * Child of the most recent tap, overwritten on every onChildClick.
	 */
	OrgStructEntity.SchoolChild child;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),share.getId(),share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent, so the caller's container is not used for layout
		// parameters here.
		mContentView = inflater.inflate(R.layout.organization_layout, null);
        findViews();
        bindEvent();
        initValues();
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void findViews() {
		friends = (ExpandableListView)mContentView.findViewById(R.id.friendlist);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);
	}
	
	public void initValues() {
		mRes = getResources();
		mQueue = RequestManager.getRequestQueue();
		url    = this.getString(R.string.http_struct);
		// share, url and mQueue must all be set before loadOrgStruct, which reads the user id,
		// target address and queue.
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		originzationAdapter = new OriganizationAdapter(getActivity());
		friends.setAdapter(originzationAdapter);
		loadOrgStruct();

	}
	
	public void bindEvent() {
		friends.setOnChildClickListener(this);
		mContentView.findViewById(R.id.search_box).setOnClickListener(this);
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// A child whose type is "class" in any letter case opens the class screen with its id and
		// name; every other child is taken as a person and opens a one-to-one chat, passing its
		// username under the "userId" key.
		child = originzationAdapter.getChild(groupPosition, childPosition);
		if(child.getType().equalsIgnoreCase("class")){
			Intent classAct = new Intent(getActivity(), ClassActivity.class);
			classAct.putExtra("classId", child.getId());
			classAct.putExtra("ClassName", child.getName());
			startActivity(classAct);
		}else{
		Intent intent=new Intent(getActivity(), SingleChatActivity.class);
		intent.putExtra("userId", child.getUsername());
        intent.putExtra("userName", child.getName());
		startActivity(intent);
		
		}
		// Returning true tells the list that this listener has handled the click.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only the search box is handled; clicks from any other view fall through and do nothing.
		switch(v.getId()){
	        case R.id.search_box:
			Intent intent = new Intent(getActivity(),SearchOrganization.class);
			startActivity(intent);
        	break;
		}

	}

	private void loadOrgStruct(){
		Map<String, String> params = new HashMap<String, String>();
	    params.put("act", "100");
	    params.put("username", share.getId());
	    GsonRequest<OrgStructResponse> request = new GsonRequest<OrgStructResponse>(
	    		                                       Request.Method.POST, url,
	                                                   params,
	                                                   OrgStructResponse.class,
	                                                   dataSuccessListener(),
	                                                   dataErrorListener());
		Log.v(TAG, "request ="+ request.toString());
	    mQueue.add(request);
		mQueue.start();
	}
	

    private Response.Listener<OrgStructResponse> dataSuccessListener(){
    	return new Response.Listener<OrgStructResponse>() {
			@Override
			public void onResponse(OrgStructResponse response) {
				// Hiding the loading view before the check means it also disappears when the
				// server answers with a failure.
				loadingView.setVisibility(View.GONE);
				if(response != null && response.isSuccess()){
					// The loaded schools replace the ones of an earlier load, so a recreated view
					// does not list them twice.
					schools.clear();
					schools.addAll(response.getSchools());
					originzationAdapter.updateData(schools);
				}else{
					// A null response and one whose success flag is false both end here, and the
					// list keeps whatever it showed before.
					Toast.makeText(getActivity(), R.string.load_data_error,
							       Toast.LENGTH_SHORT).show();
				}
				
			}
		};
    }
    
    private Response.ErrorListener dataErrorListener(){
    	return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loadingView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), R.string.load_data_error, 
						       Toast.LENGTH_SHORT).show();
				Log.e(TAG, "data failed ");
			}
		};
    }
}
