/*
 * Shows home-page video recommendations as rows of a thumbnail and a name. It also serves as the
 * list's item click handler, opening the detail screen for the tapped video. setRecommentList
 * replaces the whole list and redraws. Thumbnails are requested through the shared image loader,
 * with default_resourse_image set on each listener.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.modle.RecommentVideo;
import com.talbetec.ui.DetailResourse;
import com.talbetec.util.image.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页视频推荐的适配器
 *
 */
public class RecommentVideoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener   {
	
	private Context mContext;
	private LayoutInflater mInflate;
	private List<RecommentVideo> recommentList;
	
	public RecommentVideoAdapter(Context context) {
		this.mContext = context;
		mInflate = LayoutInflater.from(context);
		this.recommentList = new ArrayList<RecommentVideo>();
	}

	public List<RecommentVideo> getRecommentList() {
		return recommentList;
	}
	
	public void setRecommentList(List<RecommentVideo> recommentList) {
		// Stored by reference, not copied. A null list makes getCount throw on the next redraw.
		this.recommentList = recommentList;
		notifyDataSetChanged(); //更新数据源
	}
	 

	@Override
	public int getCount() {
		return recommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return recommentList.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null) {
			holder =new ViewHolder(); 
			convertView = mInflate.inflate(R.layout.recomment_video_item, null);  
			holder.video_image = (ImageView) convertView.findViewById(R.id.video_image);
			holder.video_name = (TextView) convertView.findViewById(R.id.video_name);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A null entry leaves the recycled row's old picture and name in place.
		if(recommentList.get(position)!=null){
			// The picture url is the http_server string resource with the video's pic path
			// appended directly.
			String imageUrl = mContext.getString(R.string.http_server)+recommentList.get(position).getPicPath();
			if (ImageCacheManager.getInstance().getImageLoader() != null) {
				SquareImageListener imageListener = new SquareImageListener(holder.video_image, mContext);
				imageListener.setDefaultImage(R.drawable.default_resourse_image);
				ImageCacheManager.getInstance().getImageLoader().get(imageUrl, imageListener);
			}
			holder.video_name.setText(recommentList.get(position).getSourceName());
		}
		
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
			// Clicks at positions past the end of the list are ignored.
			if(location<recommentList.size()){
				Intent detail = new Intent(mContext,DetailResourse.class);
				detail.putExtra("id", recommentList.get(location).getId());
				// NEW_TASK lets the activity start from a context that is not an activity.
				// CLEAR_TOP finishes activities above an existing DetailResourse in the task
				// instead of stacking another one.
				detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(detail);
			}
	}
	
	static class ViewHolder {
		private ImageView video_image;
		private TextView video_name;
	}
}
