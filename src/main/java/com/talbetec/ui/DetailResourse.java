/*
 * Shows a resource's picture, introduction and a gallery of recommendations, plays its video and
 * toggles it as a favorite. initValues reads the id extra and posts an act 401 request. Its reply
 * is stored in resource and rendered by updateUI, which also sets favoriteFlag from the server's
 * value. The favorite button posts act 420 or 421 depending on favoriteFlag, and it flips the flag
 * and icon only when the server reports success. Playing needs a loaded resource with a video
 * path; on a mobile connection with the stored mobile-download option off, it first asks for
 * confirmation.
 */
package com.talbetec.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.adapter.RecommentVideoAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.DetailResourceEntity;
import com.talbetec.modle.DetailResourceResponse;
import com.talbetec.tool.Config;
import com.talbetec.tool.Connectivity;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.util.image.ImageCacheManager;
import com.talbetec.view.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源详情
 */
public class DetailResourse extends BaseActivity implements View.OnClickListener {

	private ImageButton fun_back; // 返回按钮
	private ImageButton fun_next; // 收藏资源按钮
	private TextView view_title; // 标题
	private LinearLayout loadingView; // 加载数据进度

	private ImageView video_image; // 资源图片
	private ImageView play_video; // 播放按钮
	private TextView video_introduce; // 资源简介
	
	/**
	 * Horizontal list of recommended items backed by video_adapter, which also handles the item
	 * clicks.
	 */
	private Gallery recomment_video;//相关推荐列表
	private RecommentVideoAdapter video_adapter;//相关推荐适配章

	private RequestQueue mQueue;// http请求队列
	private String url;// 资源详情链接请求地址
	private String resId;// 资源id
	private SharePreferenceUtil share;
	private String TAG = "DetailResourse";

	/**
	 * Null until a detail reply arrives carrying a resource; the play button checks it before
	 * building a video URL.
	 */
	private DetailResourceEntity resource; //资源详情
	/**
	 * Set from the server's favorite state in the last detail reply and flipped by each toggle that
	 * succeeds; it selects the act code the favorite toggle sends (420 adds when false).
	 */
	private boolean favoriteFlag = false;//true:收藏，false：取消收藏
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_resourse);
		findViews();
		initValues();
		bindEvent();
		// A local preference reader separate from the share field; it only feeds the
		// crash-reporting setup, which here runs after the detail request has already been queued.
		SharePreferenceUtil share = new SharePreferenceUtil(this,Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		loadingView = (LinearLayout) findViewById(R.id.loading);

		play_video = (ImageView) findViewById(R.id.play_video);
		video_image = (ImageView) findViewById(R.id.video_image);
		video_introduce = (TextView) findViewById(R.id.video_introduce);
		recomment_video = (Gallery) findViewById(R.id.recomment_video);

	}

	@Override
	public void initValues() {
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		// The id extra is sent unchanged as the id parameter of both the detail and the favorite
		// requests.
		resId = this.getIntent().getStringExtra("id");// 获取资源id
		view_title.setText(R.string.detail_resourse);
		fun_next.setImageResource(R.drawable.add_favorite_resource);

		video_adapter = new RecommentVideoAdapter(this);
		recomment_video.setAdapter(video_adapter);
		// count/2 - 1 picks an index at or just before the centre: 6 items give index 2, 5 give 1,
		// and an empty adapter gives -1.
		recomment_video.setSelection(video_adapter.getCount()/2 -1); //默认选择中间项
		recomment_video.setOnItemClickListener(video_adapter);
		
		mQueue = RequestManager.getRequestQueue();
		url = this.getString(R.string.http_study_space);
		loadResourseDetail();// 加载资源详情
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
		play_video.setOnClickListener(this);
		fun_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fun_back:
			this.finish();
			break;
		case R.id.btn_fun_next:
			addOrCancelFavorite();//收藏或取消收藏
			break;
		case R.id.play_video://播放视频  
			// A missing resource or an empty video path means no usable detail reply arrived, so
			// the network message is shown instead of launching a player.
			if(resource!=null && resource.getVideoPath()!=null && resource.getVideoPath().length()>0){
				// The confirmation dialog appears only when the stored mobile-download option is
				// off and the connection is mobile; with the option on, or on any other
				// connection, playback starts at once.
				if(!share.getPullWifi()){//关闭从移动网络下载视频
					if (Connectivity.isConnectedMobile(DetailResourse.this)){
						showPlayDialog(); //显示播放对话框
					}else{
						watchVideo();//播放资源
					}
				}else{
					watchVideo();//播放资源
				}
			}else{
				Toast.makeText(this, R.string.network_can_not_connect, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 加载资源详情
	 */
	private void loadResourseDetail() {
		Log.v(TAG, "resId ="+resId);
		Map<String, String> params = new HashMap<String, String>();// 请求参数
		// Posts act 401 with the resource id and the stored user id; GsonRequest maps the reply
		// onto DetailResourceResponse.
		params.put("act", "401");
		params.put("id", resId);
		params.put("username", share.getId());
		GsonRequest<DetailResourceResponse> request = new GsonRequest<DetailResourceResponse>(
				Method.POST, url, params, DetailResourceResponse.class,
				dataSuccessListener(), dataErrorListener());
		mQueue.add(request); // 添加到请求队列中
		mQueue.start();// 启动队列
	}

	/**
	 * 加载数据成功
	 * 
	 * @return
	 */
	private Response.Listener<DetailResourceResponse> dataSuccessListener() {
		return new Response.Listener<DetailResourceResponse>() {
			public void onResponse(DetailResourceResponse response) {
				if (response != null) {
					// The entity is kept for the play button and passed to updateUI; a response
					// without a resource sets the field to null and leaves the screen unchanged.
					resource = response.getResource();
					updateUI(response.getResource());
				} else {
					Toast.makeText(DetailResourse.this,
							R.string.query_video_detail_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 加载数据失败
	 * 
	 * @return
	 */
	private Response.ErrorListener dataErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(DetailResourse.this, R.string.load_data_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * 收藏或取消收藏
	 */
	private void addOrCancelFavorite(){
		
		// The parameters are passed as null and supplied by the overridden getParams instead, so
		// the act code reflects favoriteFlag at the moment the request asks for its parameters,
		// not when it is built.
		JsonObjectPostRequest request = new JsonObjectPostRequest(
				Method.POST, url,null, favoriteSuccessListener(), favoriteErrorListener()) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();// 请求参数
				// false (not a favorite) sends 420 to add; true sends 421 to cancel.
				if(!favoriteFlag){
					params.put("act", "420");
				}else{
					params.put("act", "421");
				}
				params.put("id", resId);
				params.put("username", share.getId());
				return params;
			}
		};
		mQueue.add(request); // 添加到请求队列中
		mQueue.start();// 启动队列
	}
	
	/**
	 * 收藏资源成功
	 * @return
	 */
	private Response.Listener<JSONObject> favoriteSuccessListener() {
		return new Response.Listener<JSONObject>(){
			public void onResponse(JSONObject object) {
				try{
					// getBoolean throws JSONException when success is missing or not convertible
					// to a boolean, which leads to the parse-error toast; favoriteFlag changes
					// only on a true success, so failures keep the current state and icon.
					if (object != null && object.getBoolean("success")) {
						if(!favoriteFlag){
							favoriteFlag = true;
							fun_next.setImageResource(R.drawable.icon_favorite_pressed);//设置收藏效果
							Toast.makeText(DetailResourse.this, R.string.add_favorite_success,Toast.LENGTH_SHORT).show();
						}else{
							favoriteFlag = false;
							fun_next.setImageResource(R.drawable.icon_favorite);//设置收藏效果
							Toast.makeText(DetailResourse.this, R.string.cancel_favorite_success,Toast.LENGTH_SHORT).show();
						}
					}else{
						// The failure toast names the action that was attempted, read from the
						// unchanged flag.
						if(!favoriteFlag){
							Toast.makeText(DetailResourse.this, R.string.add_favorite_failed,Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(DetailResourse.this, R.string.cancel_favorite_failed,Toast.LENGTH_SHORT).show();
						}
					}
				}catch(JSONException e){
					Toast.makeText(DetailResourse.this, R.string.data_parse_error,Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 *收藏资源失败
	 * 
	 * @return
	 */
	private Response.ErrorListener favoriteErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// Connection and timeout errors get their own messages; every other error shows
				// the publish_comment_failed string.
				if (error instanceof NetworkError) {
					Toast.makeText(DetailResourse.this, R.string.server_cannot_connent,Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(DetailResourse.this, R.string.time_out,Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailResourse.this, R.string.publish_comment_failed,Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	
	/**
	 * 更新UI
	 * 
	 * @param resource
	 */
	private void updateUI(DetailResourceEntity resource) {
		if (resource != null) {
			//设置收藏图片
			if(resource.getIsFavor().equals("1")){//收藏
				favoriteFlag = true;
				fun_next.setImageResource(R.drawable.icon_favorite_pressed);
			}else{//未收藏
				favoriteFlag = false;
				fun_next.setImageResource(R.drawable.icon_favorite);
			}
			
			// The picture URL is the http_server string followed by the relative picPath; this
			// local hides the request url field only inside this method.
			String url =getString(R.string.http_server)+resource.getPicPath();
			// The image is requested only when the cache manager has a loader; default_video_image
			// is shown while it loads and on error.
			if (ImageCacheManager.getInstance().getImageLoader() != null) {
				ImageCacheManager.getInstance().getImageLoader()
				.get(url,ImageLoader.getImageListener(
					video_image, R.drawable.default_video_image,
					R.drawable.default_video_image));
			}
			video_introduce.setText(resource.getIntroduce());
			// A null recommendation list keeps the adapter's current items and selection.
			if (resource.getRecomentList() != null){
				video_adapter.setRecommentList(resource.getRecomentList());
				recomment_video.setSelection(video_adapter.getCount()/2 -1); //默认选择中间项
			}
		}

	}
	/**
	 * 播放资源
	 */
	private void watchVideo(){
		// The player URL is http_resourse_url plus the relative video path; resource is non-null
		// here because onClick checks it on every path that reaches this method.
		String videoUrl = getString(R.string.http_resourse_url)+resource.getVideoPath();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
		intent.setDataAndType(Uri.parse(videoUrl), "video/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	
	/**
	 * 未开启移动网络播放状态下，显示播放确认显示对话框
	 */
	private void showPlayDialog() {
		// Cancel only dismisses the dialog; OK dismisses it and then starts playback through
		// watchVideo.
		ConfirmDialog.Builder customBuilder = new ConfirmDialog.Builder(this);
		customBuilder
				.setTitle(R.string.notify_msg)
				.setMessage(R.string.internet_type_notify)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						})

				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								watchVideo(); //播放资源
							}
						});
		customBuilder.create().show();
	}
	
}
