/*
 * Shows one course's name, teacher and time, and lets the user open its editor or delete it.
 * onCreate looks up the views first. initValues then reads the course id from the launching intent
 * and posts an act 302 request, whose Course reply fills the three text views through
 * updateCouseDetil. Both detail callbacks hide the loading view, and the back, edit and delete
 * buttons all go through the single onClick switch. Deletion posts act 314 only for users whose
 * stored role is 2, and it closes the screen once the server reports success.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.Course;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DetailCourse extends BaseActivity implements View.OnClickListener{

	private ImageButton fun_back; //返回按钮
	private ImageButton btn_fun_more;//更多按钮
	private TextView     view_title; //标题
	private LinearLayout  loadingView; //加载数据进度
	private TextView     detele_course;//删除课程
	private TextView     course_teacher;//教师
	private TextView     course_name;//课程名
	private TextView     course_time;//时间

	
	private RequestQueue  mQueue;//http请求队列
	private String url;//课程详情链接请求地址
	private String courseId;//课程id
	private SharePreferenceUtil share;
	
	private String TAG  = LogUtils.makeLogTag(DetailCourse.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A local preference reader, separate from the share field assigned later in initValues,
		// supplies the id and name for crash-reporting setup before the layout is inflated.
		SharePreferenceUtil share = new SharePreferenceUtil(this,Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.detail_course);
		// Order matters: initValues writes into views and sends the detail request, so findViews
		// must run first; bindEvent then attaches this activity as the click listener.
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);	
		course_name= (TextView) findViewById(R.id.course_name);
		course_teacher = (TextView) findViewById(R.id.course_teacher);
		course_time = (TextView) findViewById(R.id.course_time);
		detele_course = (TextView) findViewById(R.id.delete_course);
        loadingView = (LinearLayout) findViewById(R.id.loading);
	}

	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = this.getString(R.string.http_schedule);
		share = new SharePreferenceUtil(this,Config.SHARE_FILE);
		view_title.setText(R.string.detail_course);
		btn_fun_more.setVisibility(View.VISIBLE);
		btn_fun_more.setImageResource(R.drawable.btn_edit);
		// The courseId extra is null if the launching intent lacks it; it is sent unchanged in
		// both the detail and the delete requests.
		courseId = this.getIntent().getStringExtra("courseId");//获取课程id
		// Must run after share and url are assigned, since the request reads both.
		loadCourseDetail();//加载课程详情
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		btn_fun_more.setOnClickListener(this);
		detele_course.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_fun_back:
			this.finish();
			break;
		case R.id.btn_fun_next:
			// The editor receives the same course id, under the same "courseId" key this screen
			// was started with.
			Intent edtCourse = new Intent(DetailCourse.this,EditCourse.class);
			edtCourse.putExtra("courseId", courseId);
			startActivity(edtCourse);
			break;
		case R.id.delete_course:
			deleteCourse();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 加载课程详情
	 */
	private void loadCourseDetail(){
		// Posts act 302 with the course id and the stored user id as username; GsonRequest maps
		// the reply onto Course and hands it to the two listeners below.
		Map<String,String> params = new HashMap<String,String>();//请求参数
		params.put("act", "302");
		params.put("id", courseId);
		params.put("username", share.getId());
		GsonRequest<Course> request = new GsonRequest<Course>(Method.POST,url,params,Course.class,
				dataSuccessListener(),dataErrorListener());
        mQueue.add(request); //添加到请求队列中
        Log.v(TAG, "request ="+request);
        mQueue.start();//启动队列
	}
	
	/**
	 * 加载数据成功
	 * @return
	 */
	private Response.Listener<Course> dataSuccessListener(){
		return new Response.Listener<Course>(){
			public void onResponse(Course course) {
				// The loading view is hidden whether or not a course came back; a null course
				// shows the query-failed toast instead of filling the fields.
				loadingView.setVisibility(View.GONE);
				if(course!=null ){
					//课程详情
					updateCouseDetil(course);
				}else{
					Toast.makeText(DetailCourse.this, R.string.query_course_detail_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * 加载数据失败
	 * @return
	 */
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				loadingView.setVisibility(View.GONE);
				Toast.makeText(DetailCourse.this, R.string.load_data_error, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	/**
	 * 删除课程
	 */
	private void deleteCourse(){
		// Only role 2 may delete; any other role gets the permission toast and no request is sent.
		if(share.getRole() == 2){
			loadingView.setVisibility(View.VISIBLE);
			Map<String,String> params = new HashMap<String,String>();
			params.put("act", "314");
			params.put("id", courseId);
			params.put("username", share.getId());
			JsonObjectPostRequest request = new JsonObjectPostRequest(Method.POST, url, params,
					new Response.Listener<JSONObject>(){
						public void onResponse(JSONObject response) {
							loadingView.setVisibility(View.GONE);
							// optBoolean yields false when the success key is missing or not a
							// boolean, so such replies count as a failed delete instead of
							// throwing.
							if(response.optBoolean("success")){
								Toast.makeText(DetailCourse.this, R.string.delete_course_success, Toast.LENGTH_SHORT).show();
								// Closing the screen after a successful delete stops the user from
								// acting further on a course that no longer exists.
								finish();
							}else{
								Toast.makeText(DetailCourse.this, R.string.delete_course_failed, Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							loadingView.setVisibility(View.GONE);
							Toast.makeText(DetailCourse.this, R.string.delete_course_failed, Toast.LENGTH_SHORT).show();
						}
					});
			mQueue.add(request);
			mQueue.start();
		}else{
			Toast.makeText(this, R.string.add_course_without_permission, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the three Course fields into their text views; a null course leaves the views
	 * unchanged.
	 */
	private void updateCouseDetil(Course course){
		if(course!=null){
			course_name.setText(course.getCourseName());
			course_teacher.setText(course.getTeaName());
			course_time.setText(course.getTime());
		}
	}
	
	
}
