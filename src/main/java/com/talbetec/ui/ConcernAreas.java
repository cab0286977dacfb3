/*
 * Shows two linked wheel pickers for choosing a topic label. The first wheel lists parent labels
 * and the second lists the children of whichever parent is selected. Creation runs findViews, then
 * initValues, which posts the label query through the shared Volley queue, then bindEvent. The
 * success listener fills both wheels. Confirm puts the chosen child label into the result intent
 * under "Label". Cancel and back return an empty "select" extra instead.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.modle.Label;
import com.talbetec.modle.ListLabel;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.ArrayWheelAdapter;
import com.talbetec.view.OnSimpleWheelChangedListener;
import com.talbetec.view.WheelViewSimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConcernAreas extends Activity implements View.OnClickListener{
	private String TAG = LogUtils.makeLogTag(ConcernAreas.class);
	private Button btn_cancel;
	private Button btn_confirm;
	private WheelViewSimple title_tag;
	private WheelViewSimple topic_tag;
	private ArrayWheelAdapter<Label> parent_adapter;
	private ArrayWheelAdapter<Label.ChildLabel> child_adapter;
	/**
	 * Starts empty and is replaced by the server list in addTopicLabelData; the wheel listener and
	 * the confirm button both index into it by wheel position.
	 */
	private List<Label> labelList = new ArrayList<Label>();
	/**
	 * Holds the children of the parent currently shown in title_tag, refreshed on every parent
	 * wheel change.
	 */
	private List<Label.ChildLabel> childList = new ArrayList<Label.ChildLabel>();
	private RequestQueue mQueue;
	private String url;
	/**
	 * One result Intent, created in initValues and reused by back, cancel and confirm, so extras
	 * put by one path stay on it.
	 */
	private Intent intent;
	private LinearLayout loadingView;
	private SharePreferenceUtil share;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local shadows the field and only feeds the crash-reporting setup; the field itself
		// is assigned in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(ConcernAreas.this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.wheel_select);
		// findViews must run before initValues, which calls setCyclic on topic_tag and starts the
		// request whose listener uses both wheels.
		findViews();
		initValues();
		bindEvent();
	}
	
	public void findViews(){
		title_tag=(WheelViewSimple) findViewById(R.id.title_tag);
		topic_tag=(WheelViewSimple) findViewById(R.id.topic_tag);
		btn_cancel=(Button) findViewById(R.id.btn_cancel);
		btn_confirm=(Button) findViewById(R.id.btn_confirm);
	}

	public void initValues(){
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_topic);
		// A cyclic child wheel wraps from its last item back to its first when scrolled.
		topic_tag.setCyclic(true);
		intent=new Intent();
		share = new SharePreferenceUtil(ConcernAreas.this, Config.SHARE_FILE);
		// The request is asynchronous, so both wheels stay without adapters until the success
		// listener runs.
		loadLabelList();
	}
	
	private void loadLabelList() {
		Map<String, String> params = new HashMap<String, String>();
		// The act code and the stored user id are sent as POST form parameters; GsonRequest maps
		// the reply onto ListLabel.
		params.put("act", "220");
		params.put("username", share.getId());
		GsonRequest<ListLabel> request = new GsonRequest<ListLabel>(Method.POST, url, params, ListLabel.class, dataSuccessListener(), dataErrorListener());
		mQueue.add(request);
		mQueue.start();
	}
	private Response.Listener<ListLabel> dataSuccessListener() {
		return new Response.Listener<ListLabel>(){
			
			@Override
			public void onResponse(ListLabel response) {
				if(loadingView != null){
					loadingView.setVisibility(View.GONE);
				}
				Log.v(TAG, "response ="+response);						
				// A null response only shows a failure toast. A non-null one hands over its list,
				// which addTopicLabelData ignores when it is null or empty.
				if(response != null){		
					addTopicLabelData(response.getLabelList());
				}else{
					Toast.makeText(ConcernAreas.this, R.string.query_topic_label_failed, Toast.LENGTH_SHORT).show();
				}
			}};
		
	}
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener(){				
				@Override
				public void onErrorResponse(VolleyError error) {
					if(loadingView != null){
						loadingView.setVisibility(View.VISIBLE);
					}
					Toast.makeText(ConcernAreas.this, R.string.load_data_error, Toast.LENGTH_SHORT).show();
					Log.e(TAG, "data failed ");	
				}};
		
	}
	public void bindEvent(){
		title_tag.addChangingListener(new OnSimpleWheelChangedListener() {
			// newValue is the new parent index. The child wheel is re-pointed at that parent's
			// children and centred, so 5 children select index 2 and 4 select index 2.
			public void onChanged(WheelViewSimple wheel, int oldValue, int newValue) {
				// child_adapter is created in addTopicLabelData, so this listener relies on the
				// label list having loaded first.
				childList = labelList.get(newValue).getChildLabel();
				child_adapter.setItems(childList);
				topic_tag.setAdapter(child_adapter);
				topic_tag.setCurrentItem(childList.size()/2);
			}
		});
		btn_cancel.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		
	}
	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity, which sends it.
		intent.putExtra("select","");
		this.setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			intent.putExtra("select","");
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btn_confirm:
			try{
				if(labelList != null){
					// Reads the child at the child wheel's position under the parent at the parent
					// wheel's position. Any exception from this lookup is swallowed, and finally
					// still finishes the activity, in that case with no Label extra set here.
					intent.putExtra("Label",labelList.get(title_tag.getCurrentItem()).getChildLabel().get(topic_tag.getCurrentItem()));
					this.setResult(RESULT_OK, intent);				
				}
			}catch(Exception e){
				
			}
			finally{
				finish();
			}
			
		default:
			break;
		}
	}
	/**
	 * The parameter shadows the field of the same name; the assignment inside the check is what
	 * publishes the new list.
	 */
	private void addTopicLabelData(final List<Label> labelList) {
			if(labelList != null && labelList.size()>0)
			{
				this.labelList = labelList;
			    // Each load builds fresh adapters, selects the first parent and centres the child
			    // wheel on that parent's children, for example index 1 of 3.
			    parent_adapter = new ArrayWheelAdapter<Label>(labelList);
				title_tag.setAdapter(parent_adapter);
				title_tag.setCurrentItem(0);
				child_adapter = new ArrayWheelAdapter<Label.ChildLabel>(labelList.get(0).getChildLabel());
				topic_tag.setAdapter(child_adapter);
				topic_tag.setCurrentItem(labelList.get(0).getChildLabel().size()/2);
		}				
	}
}
