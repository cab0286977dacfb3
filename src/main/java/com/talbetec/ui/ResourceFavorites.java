/*
 * Shows the stored user's favorite resources in a pull-to-refresh list, fetched in pages of 10 by
 * POST requests to one server address. onCreateView runs findViews, initValues and bindEvent in
 * that order. findViews wires the pull-down and last-item listeners, initValues creates the queue
 * and adapter and loads page 1, and bindEvent makes a row tap open DetailResourse with that row's
 * id. pageId and the loading flag are shared by both listeners and both response callbacks. Every
 * request is tagged with the fragment, so a pull or onDestroy can cancel what is still pending.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.ResourseAdapter;
import com.talbetec.base.BaseFragment;
import com.talbetec.modle.ListHotResources;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 收藏夹
 * 
 */
public class ResourceFavorites extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * 内容视图
	 */
	private View mContentView;
	/**
	 * The ListView inside mPullRefreshListView, taken from getRefreshableView in findViews;
	 * initValues and bindEvent both use it, which is why onCreateView calls findViews first.
	 */
	private ListView favoriteList;
	/**
	 * Page number sent as "pageid". It starts at 1; the pull-down sets it back to 1 and the
	 * last-item listener adds one before loading.
	 */
	private int pageId = 1;
	/**
	 * True from the moment a page request is queued until its success or error callback runs; the
	 * last-item listener checks it so reaching the bottom does not queue a second page while one
	 * is pending.
	 */
	private boolean loading = false;
	/**
	 * 资源
	 */
	private ResourseAdapter res_adapter;

	/**
	 * Server address from R.string.http_study_space; every request here is a POST to it, told
	 * apart by the act parameter.
	 */
	private String url;
	/**
	 * Filled in findViews; its getId value is sent as username, so the list holds the favorites of
	 * the stored user.
	 */
	private SharePreferenceUtil share;
	private PullToRefreshListView mPullRefreshListView;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Builds its own SharePreferenceUtil only to pass the stored id and name to
		// CrittercismTool; the share field is filled later, in findViews.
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
		mContentView = inflater.inflate(R.layout.resources_favorite, null);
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
		// Requests carry this fragment as their tag, so this drops any still pending and Volley
		// does not deliver their callbacks to a destroyed fragment.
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
		share = new SharePreferenceUtil(getActivity(), Config.SHARE_FILE);
		mPullRefreshListView = (PullToRefreshListView) mContentView.findViewById(R.id.favorite_list);
		loadingView = (LinearLayout) mContentView.findViewById(R.id.loading);

		// 设置刷新监听器(下拉)
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull drops the rows shown, and any page still coming, and loads the first
				// page again.
				mQueue.cancelAll(ResourceFavorites.this);
				res_adapter.getResourcesList().clear();
				res_adapter.notifyDataSetChanged();
				pageId = 1;
				loadFavoriteResources();
			}
		});

		// 设置最后刷新监听器(上拉)
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (!loading) {
					pageId = pageId + 1;
					loadFavoriteResources();
				}

			}
		});
		favoriteList = mPullRefreshListView.getRefreshableView();

	}

	/**
	 * 初始化需要使用的数据
	 * 
	 */
	@Override
	public void initValues() {
		mQueue = RequestManager.getRequestQueue();
		url = getString(R.string.http_study_space);
		res_adapter = new ResourseAdapter(getActivity());
		favoriteList.setAdapter(res_adapter);
		// The first load runs as soon as the adapter is attached, with pageId still at 1.
		loadFavoriteResources();

	}

	/**
	 * 实现监听方法
	 * 
	 */
	@Override
	public void bindEvent() {
		favoriteList.setOnItemClickListener(this);
	}

	/**
	 * Builds the POST body: act 405 names the favorites query, pageid and pagecount ask for pages
	 * of 10, and username picks whose favorites; on the third page, for example, the body carries
	 * pageid 3 and pagecount 10.
	 */
	private void loadFavoriteResources() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "405");
		params.put("pageid", pageId + "");
		params.put("pagecount", "10");
		params.put("username", share.getId());
		GsonRequest<ListHotResources> request = new GsonRequest<ListHotResources>(Request.Method.POST, url, params,
				ListHotResources.class, dataSuccessListener(), dataErrorListener());
		request.setTag(this);
		// Set before the request is queued, so a last-item event that arrives meanwhile is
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
				// The progress view is hidden and the pull animation ended on every response, even
				// a null one, which leaves the rows as they were.
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				if (response != null) {
					res_adapter.setResourcesList(response.getResourceList());
				}

			}
		};
	}

	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The failed page is asked for again next time.
				loading = false;
				// Worked example: if page 3 fails, pageId falls back to 2, so the next last-item
				// event adds one and asks for 3 again; page 1 stays at 1.
				if (pageId > 1) {
					pageId--;
				}
				loadingView.setVisibility(View.GONE);
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(getActivity(), R.string.load_data_error, Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		// Row positions run one ahead of adapter indexes, so location is checked against getCount
		// and then location - 1 is read; with 10 rows, location 10 opens item 9 and anything above
		// 10 is ignored.
		if (location <= res_adapter.getCount()) {
			Intent detail = new Intent(getActivity(), DetailResourse.class);
			detail.putExtra("id", res_adapter.getItem(location - 1).getId());
			startActivity(detail);
		}
	}

}
