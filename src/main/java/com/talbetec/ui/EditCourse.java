/*
 * An activity screen that builds a list of weekly time slots for an existing course and submits
 * them. The list starts with one blank CourseTime row. Tapping a row records its view holder and
 * position and shows a panel of three wheels: day, start and end. Each wheel's change listener
 * writes the chosen value into that row's views and into the adapter's CourseTime at currentIndex.
 * The confirm button posts the adapter's serialized time list with the course id taken from the
 * launching intent, but only when the stored role is 2, and the response listeners hide the
 * submitting indicator and show a toast.
 */
package com.talbetec.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.adapter.AddTimeAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.CourseTime;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.AbstractWheelTextAdapter;
import com.talbetec.view.OnWheelChangedListener;
import com.talbetec.view.WheelView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCourse extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private LinearLayout layout_submit;
	private LinearLayout layout_add_time; //添加上课时间按钮布局
	private LinearLayout change_time_layout; //更改时间菜单布局
	private ListView courseTimeList; //上课时间列表
	private RelativeLayout root;//主布局
	private ImageButton btn_back, btn_ok;
	private AddTimeAdapter adapter;
	private RequestQueue mQueue;
	private String url;
	private SharePreferenceUtil share;
	private TextView view_title;
	private WheelView day, time_begin, time_end;
	/**
	 * View holder of the last tapped row; it stays null until a row is tapped, so the wheel
	 * listeners ignore changes before then.
	 */
	private AddTimeAdapter.TimeHolder holder;
	/**
	 * Filled from string-array resources in initTimePickValues; a wheel index n is shown from
	 * these arrays or stored as n + 1.
	 */
	private String [] weekDay, courseTimeBeigin, courseTimeEnd;
	private String courseId;
	/**
	 * Position in the adapter's list of the row the wheels currently edit; the wheel listeners
	 * index getTimeList() with it.
	 */
	private int currentIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_course);
		// A local instance is used here because the share field is only assigned later, in
		// initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		// The order matters: findViews fills the view fields that initValues and bindEvent
		// dereference.
		findViews();
		initValues();
		bindEvent();
	}
	
	@Override
	public void findViews() {
		view_title = (TextView) findViewById(R.id.view_title);
		btn_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_ok = (ImageButton) findViewById(R.id.btn_fun_next);
		root = (RelativeLayout) findViewById(R.id.root);
		layout_submit = (LinearLayout) findViewById(R.id.layout_submit);
		change_time_layout = (LinearLayout) findViewById(R.id.change_time_layout);
		layout_add_time = (LinearLayout) findViewById(R.id.layout_add_time);
		courseTimeList = (ListView) findViewById(R.id.add_time_group);
		day = (WheelView) findViewById(R.id.day);
		time_begin = (WheelView) findViewById(R.id.time_begin);
		time_end = (WheelView) findViewById(R.id.time_end);
	}
	
	@Override
	public void initValues() {
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		url = getString(R.string.http_schedule);
		mQueue = RequestManager.getRequestQueue();
		view_title.setText(R.string.edt_course);
		courseId = getIntent().getStringExtra("courseId");
		adapter = new AddTimeAdapter(this);
		courseTimeList.setAdapter(adapter);
		// One empty CourseTime is added up front so there is a row to tap as soon as the screen
		// opens.
		adapter.addTime(new CourseTime());
		// This runs before bindEvent attaches the wheel change listeners.
		initTimePickValues();
	}
	
	@Override
	public void bindEvent() {
		btn_back.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		root.setOnClickListener(this);
		setTimePickItemListener();
		layout_add_time.setOnClickListener(this);
		courseTimeList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.root: //点击整体布局
			// A tap on the background closes the wheel panel if it is open; otherwise nothing
			// happens.
			if(change_time_layout.getVisibility() == View.VISIBLE) {
				change_time_layout.setVisibility(View.GONE);
			}
			break;
		case R.id.layout_add_time: //点击添加时间按钮
			addCourseTime();
			break;
		case R.id.btn_fun_back: //点击回退按钮
			finish();
			break;
		case R.id.btn_fun_next: //点击完成按钮
			editCourse();
			break;
		}
		
	}
	
	/**
	 * 提出课程信息
	 */
	private void editCourse() {
		
		// 角色 2 才有编辑课程的权限
		if(share.getRole() == 2) {
			// Shows the submitting indicator; both response listeners hide it again.
			layout_submit.setVisibility(View.VISIBLE);
			// The form fields come from the getParams override, and the third constructor argument
			// is null.
			JsonObjectPostRequest request = new JsonObjectPostRequest(Request.Method.POST, url, null, 
					editCourseSuccessListener(), editCourseErrorListener())
					{
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							
							Map<String, String> params = new HashMap<String, String>();
							params.put("act", "313");
							params.put("id", courseId);
							// Holds the adapter's string form of every time row, including rows
							// the user never changed.
							params.put("items", adapter.getTimeListString());
							params.put("username", share.getId());
							return params;
						};
					};
					// The request goes on the shared queue from RequestManager, and start is
					// called after each add.
					mQueue.add(request);
					mQueue.start();
		} else {
			// Any other role gets a toast and nothing is sent, so the submitting indicator is
			// never shown.
			Toast.makeText(this, R.string.add_course_without_permission, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private Response.Listener<JSONObject> editCourseSuccessListener() {
		return new Response.Listener<JSONObject> () {
			@Override
			public void onResponse(JSONObject response) {
				// Hiding the indicator before parsing clears it on every outcome, including a
				// parse error.
				layout_submit.setVisibility(View.GONE);
				try {
					// A null response or success=false shows the failure toast; a missing
					// "success" key throws JSONException and shows the parse-error toast instead.
					if(response != null && response.getBoolean("success")) {
						Toast.makeText(EditCourse.this, R.string.add_course_success, Toast.LENGTH_SHORT).show();
						
					} else {
						Toast.makeText(EditCourse.this, R.string.add_course_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(EditCourse.this, R.string.data_parse_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	private Response.ErrorListener editCourseErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				layout_submit.setVisibility(View.GONE);
				// In Volley, NoConnectionError extends NetworkError, so it lands here; errors
				// other than network and timeout fall through to the generic failure message.
				if (error instanceof NetworkError){
					Toast.makeText(EditCourse.this, R.string.server_cannot_connent, Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError){
					Toast.makeText(EditCourse.this, R.string.time_out, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EditCourse.this, R.string.add_course_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	//添加上课时间
	private void addCourseTime() {
		// Each tap appends another blank row; there is no upper limit here.
		adapter.addTime(new CourseTime());
	}
	
	//点击列表课程条目
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's tag is cast to AddTimeAdapter.TimeHolder. Storing the holder and position
		// points the wheel listeners at this row; the wheels keep their previous positions rather
		// than moving to this row's values.
		holder = (AddTimeAdapter.TimeHolder) view.getTag();
		currentIndex = position;
		change_time_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 更新选择时间的相关值
	 */
	public void initTimePickValues() {
		weekDay = getResources().getStringArray(R.array.week);
		courseTimeBeigin = getResources().getStringArray(R.array.course_time_begin);
		courseTimeEnd =  getResources().getStringArray(R.array.course_time_end);
		CommendTextAdapter<String> adapterDay = new CommendTextAdapter<String>(this, weekDay);
		adapterDay.setTextSize(20);
		day.setViewAdapter(adapterDay);
		day.setCyclic(true);
		// The day wheel wraps around and starts in the middle; with seven entries it starts at
		// index 3.
		day.setCurrentItem(weekDay.length / 2);
		
		CommendTextAdapter<String> adapterTimeBeigin = new CommendTextAdapter<String>(this, courseTimeBeigin);
		adapterTimeBeigin.setTextSize(18);
		time_begin.setViewAdapter(adapterTimeBeigin);
		// The begin and end wheels are also positioned using the day array's length, so with seven
		// days both start at index 3. Unlike the day wheel, they are not cyclic.
		time_begin.setCurrentItem(weekDay.length / 2);
		
		CommendTextAdapter<String> adapterTimeEnd = new CommendTextAdapter<String>(this, courseTimeEnd);
		adapterTimeEnd.setTextSize(18);
		time_end.setViewAdapter(adapterTimeEnd);
		time_end.setCurrentItem(weekDay.length / 2);
	}
	
	
	/**
	 * 监听事件
	 */
	private void setTimePickItemListener() {
		day.addChangingListener(new OnWheelChangedListener() {
				
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(holder != null) {
					// The row shows the txt_week prefix plus the day name, while the stored week
					// is 1-based: index 0 is stored as "1".
					holder.week_day.setText(getString(R.string.txt_week) + weekDay[newValue]);
					adapter.getTimeList().get(currentIndex).setWeek(String.valueOf(newValue + 1));
				}
			}
			});
		
		time_begin.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(holder != null) {
					// The row shows the index plus one, not the array text; index 2 shows and
					// stores "3".
					holder.course_time_begin.setText(String.valueOf(newValue + 1));
					adapter.getTimeList().get(currentIndex).setTime_start(String.valueOf(newValue + 1));
				}
			}
		});
		
		time_end.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(holder != null) {
					holder.course_time_end.setText(String.valueOf(newValue + 1));
					// Same numbering as the begin wheel: index n is shown and stored as n + 1.
					adapter.getTimeList().get(currentIndex).setTime_end(String.valueOf(newValue + 1));
				}
			}
		});
		
	}
	
	/**
	 * Wheel text adapter over a fixed array; getItemsCount is the array length.
	 */
	private class CommendTextAdapter<T> extends AbstractWheelTextAdapter {
		
		private T[] items;
		
		public CommendTextAdapter(Context context, T[] items) {
			
			super(context);
			this.items = items;
		}

		@Override
		public CharSequence getItemText(int index) {
			CharSequence text;
			// An out-of-range index yields null text instead of throwing.
			if (index >= 0 && index < items.length) {
				T item = items[index];
				// CharSequence items are returned as they are; any other type is converted with
				// toString.
				if (item instanceof CharSequence) {
					text = (CharSequence) item;
				} else {
					text = item.toString();
				}
			} else {
				text = null;
			}

			return text;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}
	}
	
}
