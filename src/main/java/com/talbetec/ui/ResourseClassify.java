/*
 * Shows all resource categories in a list with sticky headers, loaded once by a single POST
 * request with no paging. The first visible row is tracked on each scroll, saved with the instance
 * state and restored in onCreateView before the list is built. onCreateView calls findViews, which
 * registers this fragment as scroll, item and header listener, then initValues, which attaches the
 * adapter and starts the load. Tapping a category opens ResourseSearchResult with the category id.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.ResourcesClassifyAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListClassResources;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.StickyListHeadersListView;

import java.util.HashMap;
import java.util.Map;

public class ResourseClassify extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

	/**
	 * 内容视图
	 */
	private View mContentView;
	/**
	 * Bundle key under which onSaveInstanceState stores firstVisible and onCreateView reads it
	 * back.
	 */
	private final static String KEY_LIST_POSITION = "KEY_LIST_POSITION";
	private StickyListHeadersListView classificationList;
	/**
	 * Index of the first visible row, updated on every scroll callback; it is 0 until the list
	 * scrolls or a saved state is restored.
	 */
	private int firstVisible;
	private ResourcesClassifyAdapter adapter;
	private String url;
	private RequestQueue mQueue;
	/**
	 * 进度条
	 */
	private LinearLayout loadingView;

	/**
	 * fragment被绑定到Activity是的回调
	 * 
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the last scrolled position so a recreated fragment can reopen the list at the same
		// row.
		outState.putInt(KEY_LIST_POSITION, firstVisible);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
	}

	/**
	 * 返回整个fragment的显示内容
	 * 
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The saved position is restored before findViews and initValues run, because initValues
		// passes it to setSelection.
		if (savedInstanceState != null) {
			firstVisible = savedInstanceState.getInt(KEY_LIST_POSITION);
		}
		mContentView = inflater.inflate(R.layout.resourse_classify, null);
		findViews();
		initValues();
		bindEvent();
		return mContentView;
	}

	/**
	 * fragment显示前调
	 * 
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 回退到fragment时调
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 离开fragment时调
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 隐藏fragment时调
	 * 
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 销毁其所包含的view时调
	 * 
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * 销毁fragment时调
	 * 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged with this fragment, so no response callback reaches a
		// destroyed fragment.
		mQueue.cancelAll(this);
	}

	/**
	 * 销毁之后会调
	 * 
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * 初始化view
	 * 
	 */
	@Override
	public void findViews() {
		classificationList = (StickyListHeadersListView) mContentView.findViewById(R.id.class_list);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);
		// The fragment itself is the scroll, item and header listener, so bindEvent has nothing
		// left to register.
		classificationList.setOnScrollListener(this);
		classificationList.setOnItemClickListener(this);
		classificationList.setOnHeaderClickListener(this);

	}

	/**
	 * 初始化需要使用的数据
	 * 
	 */
	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_study_space);
		adapter = new ResourcesClassifyAdapter(getActivity());
		classificationList.setAdapter(adapter);
		// Moves the list to the restored position right after the adapter is set, before the
		// category data has arrived.
		classificationList.setSelection(firstVisible);
		classificationList.setDrawingListUnderStickyHeader(true);
		loadClassifyResources();
	}

	@Override
	public void bindEvent() {
	}

	/**
	 * Asks once for the whole category list with act 410; no page number is sent, so this screen
	 * has no paging or refresh.
	 */
	private void loadClassifyResources() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "410");
		GsonRequest<ListClassResources> request = new GsonRequest<ListClassResources>(Request.Method.POST, url, params,
				ListClassResources.class, dataSuccessListener(), dataErrorListener());
		request.setTag(this);
		mQueue.add(request);
		mQueue.start();
	}

	private Response.Listener<ListClassResources> dataSuccessListener() {
		return new Response.Listener<ListClassResources>() {
			@Override
			public void onResponse(ListClassResources response) {
				// Success always hides the progress view; a null response leaves the adapter as it
				// was.
				loadingView.setVisibility(View.GONE);
				if (response != null) {
					adapter.setClassList(response.getResourceList());
				}

			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the progress view is set visible rather than hidden, and only a toast
				// reports the error; no new request is queued.
				loadingView.setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), R.string.load_data_error, Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// store position of the first visible item
		firstVisible = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent searchResult = new Intent(getActivity(), ResourseSearchResult.class);
		// The position goes straight to getItem with no offset, and the row's id travels as
		// keywordId, which ResourseSearchResult reads when no keyword extra is present, and then
		// searches by category with act 412.
		searchResult.putExtra("keywordId", adapter.getItem(position).getId());
		startActivity(searchResult);
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
			boolean currentlySticky) {

		// A header tap only shows its header id in a toast.
		Toast.makeText(getActivity(), "header " + headerId, Toast.LENGTH_SHORT).show();
	}

}
