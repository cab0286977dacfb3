/*
 * Shows the current user's course schedule inside a fragment. onCreateView inflates the layout and
 * then runs findViews, initValues and bindEvent in that order. initValues creates the adapter and
 * queue and at once posts act "301" with the stored user id. On success the course list goes to
 * DayCouseAdapter, or, when the list is null, the notify image replaces the list. Both listeners
 * hide the loading view, and the request is tagged with the fragment so onDestroy can cancel it.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.DayCouseAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListCourse;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 每日课程表
 */
public class EveryDayCouse extends BaseFragment implements OnClickListener {

	private String TAG = LogUtils.makeLogTag(EveryDayCouse.class);

	// 数据请求地址
	private String url;

	private RequestQueue mQueue;

	// 当前用户分享文件
	private SharePreferenceUtil share;

	// 显示课程表
	private ListView courseList;

	// 没有课程图标
	private ImageView notify;

	private View mContentView;

	private DayCouseAdapter adapter;

	private LinearLayout loadingView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local preferences object only feeds CrittercismTool. The share field used for
		// requests is set separately in initValues.
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// findViews looks up views in mContentView, so mContentView must be assigned before the
		// three setup calls.
		mContentView = inflater.inflate(R.layout.every_day_course, null);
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
		// Cancels every queued request tagged with this fragment, which loadCourse sets. A reply
		// arriving after destruction is then not delivered to listeners that touch this fragment's
		// views.
		mQueue.cancelAll(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		courseList = (ListView) mContentView.findViewById(R.id.course_list);
		notify = (ImageView) mContentView.findViewById(R.id.notify);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);
	}

	@Override
	public void initValues() {
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		adapter = new DayCouseAdapter(getActivity());
		courseList.setAdapter(adapter);
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_schedule);
		loadCourse();
	}

	@Override
	public void bindEvent() {
		// The adapter itself is the item click listener, so DayCouseAdapter handles row taps.
		courseList.setOnItemClickListener(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			getFragmentManager().beginTransaction().remove(this).commit();
			break;

		default:
			break;
		}
	}

	private void loadCourse() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "301");
		params.put("username", share.getId());
		GsonRequest<ListCourse> request = new GsonRequest<ListCourse>(Method.POST, url, params, ListCourse.class, dataSuccessListener(), dataErrorListener());
		// This tag is the link to the cancelAll call in onDestroy.
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}

	private Listener<ListCourse> dataSuccessListener() {
		return new Listener<ListCourse>() {

			@Override
			public void onResponse(ListCourse response) {
				loadingView.setVisibility(View.GONE);
				Log.v(TAG, "response =" + response);
				if (response != null && response.isSuccess()) {
					// A null list and an empty list are handled differently. Null shows the notify
					// image and hides the list. An empty list is passed to the adapter and the
					// list stays visible.
					if (response.getCourseList() == null) {
						notify.setVisibility(View.VISIBLE);
						courseList.setVisibility(View.GONE);
					} else {
						adapter.setData(response.getCourseList());
					}
				} else {
					// A null or unsuccessful response gets the same toast as a transport error.
					Toast.makeText(getActivity(), R.string.load_data_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private ErrorListener dataErrorListener() {
		return new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Every VolleyError hides the loading view and shows the load error toast,
				// whatever its type.
				loadingView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), R.string.load_data_error, Toast.LENGTH_SHORT).show();
				Log.e(TAG, "data failed ");
			}
		};
	}

}
