/*
 * Loads the signed-in user's weekly course timetable and draws it in a CurriculumView.
 * onCreateView inflates the layout, then findViews, initValues (which posts the request) and
 * bindEvent run in that order. The success listener checks the "success" flag and passes the reply
 * to parseCourseWeek. That method turns the rows into Course objects, merging back-to-back slots
 * of one course on one day, and loads them into the table. The request is tagged with this
 * fragment so that onDestroy can cancel it.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.Course;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.CurriculumView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseSchedule extends BaseFragment{
	private String TAG = LogUtils.makeLogTag(CourseSchedule.class);
	private View mContentView;
	private CurriculumView courseTable;
	private RequestQueue mQueue;
	private String url;
	private LinearLayout loadingView;
	private SharePreferenceUtil share;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local shadows the field and serves only the crash-reporting setup; initValues
		// assigns the field used by the request.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params come from the container the
		// fragment is later added to.
		mContentView = inflater.inflate(R.layout.course_schedule_layout, null);
		// findViews must come first: the listeners built in initValues use courseTable and
		// loadingView.
		findViews();
		initValues();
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
		// Cancels every request tagged with this fragment in loadSchedule, so Volley delivers no
		// callbacks for it after destroy.
		mQueue.cancelAll(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		courseTable = (CurriculumView)mContentView.findViewById(R.id.course_table);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);
	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_schedule);
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		loadSchedule();
	}
	
	@Override
	public void bindEvent() {
		
	}
	
	private void loadSchedule() {
		// No JSON body is passed; the form fields come from the getParams override. Volley calls
		// it while building the request body, so share.getId() is read at send time.
		JsonObjectPostRequest request = new JsonObjectPostRequest(Method.POST, url, null, 
				dataSuccessListener(), dataErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("act", "300");
				params.put("username", share.getId());
				return params;
			}
			
		};	
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}
	
	private Response.Listener<JSONObject> dataSuccessListener() {
		
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.v(TAG, "response ="+response);						
					loadingView.setVisibility(View.GONE);
					// A missing "success" key makes getBoolean throw, which lands in the catch
					// below and shows the load error toast instead of the failure toast.
					if(response != null && response.getBoolean("success")){
						parseCourseWeek(response);
					} else {
						Toast.makeText(getActivity(), R.string.publish_comment_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getActivity(),
							R.string.load_data_error, Toast.LENGTH_SHORT)
							.show();
				}
			}

		};
	}
	
	private Response.ErrorListener dataErrorListener() {
		
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loadingView.setVisibility(View.GONE);
				if (error instanceof NetworkError) {
					Toast.makeText(getActivity(),
							R.string.server_cannot_connent, Toast.LENGTH_SHORT)
							.show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(getActivity(), R.string.time_out,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.publish_comment_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}
	
	private void parseCourseWeek(JSONObject response) {
		List<Course> courses = new ArrayList<Course>();
		try {
			// "info" holds the rows as a JSON array encoded in a string, so it is read as a string
			// and parsed a second time.
			JSONArray rows = new JSONArray(response.getString("info"));
			// Start with no previous course, so a row can only extend a course created by an
			// earlier row of this loop.
			String preCourseId = "";
			Course preCourse = new Course();
			for(int i=0;i<rows.length();i++){
				JSONObject row = (JSONObject) rows.opt(i);
				Course course = new Course();
				String courseId = row.optString("courseID");
				course.setId(row.optString("id"));
				course.setTime(row.optString("time"));
				course.setDayofWeek(row.optString("col"));
				course.setCourseId(courseId);
				course.setCourseName(row.optString("courseName"));
				course.setTeaName(row.optString("name"));
				// consecutive slots of the same course on one day extend the end time of the course already listed
				if (preCourseId.equals(courseId) && course.getDayofWeek().equals(preCourse.getDayofWeek())
						&& row.optInt("row") == preCourse.getTimeEnd() + 1) {
					try {
						// On a parse failure the error is only logged and the previous course
						// keeps its old end.
						preCourse.setTimeEnd(Integer.parseInt(row.optString("row")));
					} catch (Exception e) {
						Log.v(TAG, "Num 1 parse error ="+e.getMessage());
					}
				} else {
					try {
						course.setTimeBegin(Integer.parseInt(row.optString("row")));
						course.setTimeEnd(Integer.parseInt(row.optString("row")));
					} catch (Exception e) {
						Log.v(TAG, "Num 2 parse error ="+e.getMessage());
					}
					// The course is added even when the row number fails to parse; its begin and
					// end then stay at whatever Course starts with.
					courses.add(course);
					preCourse = course;
				}
				// Updated for merged rows too, so a run of three or more consecutive slots keeps
				// extending the same Course.
				preCourseId = courseId;
			}
		} catch (JSONException e) {
			Log.v(TAG, "parseCourseWeek JSONException ="+e.getMessage());
		}
		
		// Runs even after a JSONException, so the table gets whatever rows were parsed before the
		// error, possibly none.
		courseTable.loadClasstable(courses, getActivity());
		
	}
}
