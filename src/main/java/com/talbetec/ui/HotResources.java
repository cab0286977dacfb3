/*
 * Shows a paged list of resources fetched by POST through the shared Volley queue, with an ad
 * gallery added as a list header that advances on a timer. onCreateView runs findViews, initValues
 * and bindEvent in that order: findViews wires the gestures and builds the ad header and the
 * adapter, and initValues attaches the adapter and asks for page 1. Page requests carry this
 * fragment as their tag so a refresh can cancel them, and the loading flag lets end-of-list paging
 * send only one request at a time. The timer thread only posts messages, and the scroll itself
 * runs in the handler.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.AdGalleryAdapter;
import com.talbetec.adapter.ResourseAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListHotResources;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.FlowIndicator;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment listing popular resources under a self-advancing ad gallery. A refresh reloads the first
 * page; each reach of the list end asks for the next page.
 */
public class HotResources extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private String TAG = LogUtils.makeLogTag(HotResources.class);
	private LinearLayout loadingView;
	private View mContentView;
	private PullToRefreshListView mPullRefreshListView;
	private ListView res_list;
	private ResourseAdapter res_adapter;
	private RequestQueue mQueue;
	private RelativeLayout ad_view;
	private Gallery adGallery;
	private FlowIndicator adIndicator;
	private AdGalleryAdapter adGalleryAdapter;
	/**
	 * Number of distinct ads, used to fold any gallery position into an indicator index; it must
	 * be nonzero, because the position is taken modulo it.
	 */
	private int realcount = 0;
	private Timer mTimer;
	static final int SCROLL_ACTION = 0x0;
	private ImageView btn_delete_ad;
	/**
	 * Page last requested; it starts at 1, rises before a next-page load and falls again if that
	 * load fails.
	 */
	private int pageId = 1;
	/**
	 * True from the moment a request is queued until either listener runs; while it is set,
	 * reaching the list end asks for nothing.
	 */
	private boolean loading = false;
	private String url;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),
				Config.SHARE_FILE);
		// Crash reporting is set up with the id and name read from the shared preferences file.
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(),
				share.getId(), share.getName());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.hot_resources, null);

		// findViews must run first, because initValues and bindEvent use the list and the adapter
		// it creates.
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
		// Drops any scroll step that was posted but not yet handled.
		mHandler.removeMessages(SCROLL_ACTION);
	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping the shared queue halts its dispatch; every load calls start again after adding
		// its request, so paging works once the fragment is back.
		mQueue.stop();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// The ad strip's timer belongs to this view; a new view starts its own.
		mTimer.cancel();
		// Scroll steps posted just before the cancel would still reach the gallery, so they are
		// removed as well.
		mHandler.removeMessages(SCROLL_ACTION);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void findViews() {
		mPullRefreshListView = (PullToRefreshListView) mContentView
				.findViewById(R.id.resourse_list);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull drops the rows shown, and any page still coming, and loads the first
				// page again.
				mQueue.cancelAll(HotResources.this);
				res_adapter.getResourcesList().clear();
				res_adapter.notifyDataSetChanged();
				pageId = 1;
				loadHotResourcesData();

			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!loading) {
					pageId++;
					loadHotResourcesData();
				}
			}
		});

		// The list inside the pull wrapper; headers, the adapter and click handling all go on it.
		res_list = mPullRefreshListView.getRefreshableView();

		// The ad header is added here, before initValues sets the adapter, because older ListView
		// versions reject addHeaderView after setAdapter.
		initAdGallery();

		res_adapter = new ResourseAdapter(getActivity());

	}

	@Override
	public void initValues() {
		url = getString(R.string.http_study_space);
		mQueue = RequestManager.getRequestQueue();
		res_list.setAdapter(res_adapter);
		loadHotResourcesData();
	}

	private void loadHotResourcesData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "400");
		params.put("pageid", pageId+"");
		params.put("pagecount", "10");
		// The reply is parsed into ListHotResources and handed to one of the two listeners below.
		GsonRequest<ListHotResources> request = new GsonRequest<ListHotResources>(
				Method.POST, url, params, ListHotResources.class,
				dataSuccessListener(), dataErrorListener());
		// The tag lets the refresh handler cancel exactly this fragment's pending pages with
		// cancelAll(this).
		request.setTag(this);
		// Set before queuing, so a second end-of-list event that arrives in the meantime is
		// ignored.
		loading = true;
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<ListHotResources> dataSuccessListener() {
		return new Response.Listener<ListHotResources>() {
			@Override
			public void onResponse(ListHotResources response) {
				loading = false;
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				// A null reply leaves the rows as they are; the flag and the spinners are cleared
				// first either way.
				if(response != null)
					res_adapter.setResourcesList(response.getResourceList());
			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The failed page is asked for again next time.
				loading = false;
				// For example, a failure at pageId 3 sets it to 2, so the next end-of-list event
				// asks for 3 again; page 1 never drops below 1.
				if (pageId > 1) {
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.load_data_error,
							Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, "data failed ");
			}
		};
	}

	@Override
	public void bindEvent() {
		res_list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete:
			// 关闭广告栏，停止它的自动滚动
			mTimer.cancel();
			mHandler.removeMessages(SCROLL_ACTION);
			// Once the header is gone, getHeaderViewsCount falls by one and onItemClick shifts its
			// positions to match.
			res_list.removeHeaderView(ad_view);
			break;
		default:
			break;
		}
	}

	private void initAdGallery() {// 初始化广告栏

		ad_view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.ad_resourse, null);
		mTimer = new Timer();
		// The first run is immediate, then one every 10000 ms; a TimerTask runs on the timer's own
		// thread, which is why MyTask only posts a message.
		mTimer.scheduleAtFixedRate(new MyTask(), 0, 10000);

		adGallery = (Gallery) ad_view.findViewById(R.id.ad_gallery);
		adIndicator = (FlowIndicator) ad_view.findViewById(R.id.ad_indicator);
		btn_delete_ad = (ImageView) ad_view.findViewById(R.id.btn_delete);

		adGalleryAdapter = new AdGalleryAdapter(getActivity());

		realcount = adGalleryAdapter.getRealCount();
		adIndicator.setCount(realcount);

		adGallery.setAdapter(adGalleryAdapter);
		// Starts far from position 0; the indicator shows the position modulo realcount, so with 3
		// ads position 200 lights dot 200 % 3 = 2.
		adGallery.setSelection(200);

		adGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int location, long id) {
				adIndicator.setSeletion(location % realcount);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		adGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Toast.makeText(getActivity(), "Click" + position % realcount,
						10).show();

			}
		});
		res_list.addHeaderView(ad_view);
		btn_delete_ad.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {
		// The header rows (the pull header, and the ad strip until it is closed) are not adapter
		// items, so with both shown position 2 opens item 0.
		int headers = res_list.getHeaderViewsCount();
		// Positions below the header count, or past the last adapter item, open nothing.
		if (location >= headers && location < res_adapter.getCount() + headers) {

			Intent detail = new Intent(getActivity(), DetailResourse.class);
			detail.putExtra("id", res_adapter.getItem(location - headers)
					.getId());
			startActivity(detail);
		}
	}

	/**
	 * Bound to the looper of the thread that builds the fragment, this handler turns each
	 * SCROLL_ACTION message into one fling of the ad gallery.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCROLL_ACTION:
				// Simulate a left fling so the ad gallery advances by itself
				MotionEvent downEvent = MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, (float) 89.333336,
						(float) 265.33334, 0);
				MotionEvent upEvent = MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, (float) 300.0, (float) 238.00003, 0);
				// Gallery.onFling is called directly with an x velocity of -800 and a y velocity
				// of 0, so no touch dispatch is involved.
				adGallery.onFling(downEvent, upEvent, -800, 0);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Posts one scroll message per timer tick and leaves the scroll itself to mHandler.
	 */
	private class MyTask extends TimerTask {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(SCROLL_ACTION);
		}

	}

}
