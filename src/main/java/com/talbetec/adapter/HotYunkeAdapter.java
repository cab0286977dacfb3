/*
 * Backs a list of Yunke entries, where each row shows the title, content, author, publish time,
 * comment and favourite counts, plus an avatar loaded through the shared ImageCacheManager loader.
 * Entries build up in dataList: setData and addDataList both append to it, and resetData empties
 * it. Each row view keeps a ViewHolder in its tag, so recycled rows skip the field lookups.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.modle.Yunke;
import com.talbetec.util.image.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class HotYunkeAdapter extends BaseAdapter {

	private Context mContext = null;
	public List<Yunke> dataList;
	private LayoutInflater inflater = null;

	public HotYunkeAdapter(Context context) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		dataList = new ArrayList<Yunke>();
	}

	/**
	 * Removes one entry and redraws; positions after it move down by one.
	 */
	public void removeItem(int position) {
		dataList.remove(position);
		notifyDataSetChanged();
	}

	public void setData(List<Yunke> list) {
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}
	
	public void addDataList(List<Yunke> list){
		if(list != null){
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Clears without calling notifyDataSetChanged, so the view keeps showing the old rows until a
	 * later setData, addDataList or explicit notify.
	 */
	public void resetData(){
		dataList.clear();
	}
	
	public int getDataCount() {
		return dataList.size();
	}
	
	public int getCount() {
		return this.dataList.size();
	}

	public Yunke getItem(int position) {
		return this.dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.hot_yunke_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.yunke_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.yunke_content);
			holder.publish_time = (TextView) convertView
					.findViewById(R.id.yunke_publish_time);
			holder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.replyCount = (TextView) convertView
					.findViewById(R.id.yunke_reply_count);
			holder.favoriteCount = (TextView) convertView
					.findViewById(R.id.yunke_favorite_count);
			holder.portrait = (ImageView) convertView
					.findViewById(R.id.user_avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position past the end of the list is skipped, and the recycled row is returned with
		// its old contents.
		if(position <dataList.size()){
			holder.title.setText(dataList.get(position).getTitle());
			holder.content.setText(dataList.get(position).getContent());
			holder.replyCount.setText(dataList.get(position).getCommentCount());
			holder.userName.setText(dataList.get(position).getAuthor());
			holder.publish_time.setText(dataList.get(position).getInputTime());
			holder.favoriteCount.setText(dataList.get(position).getFavorCount());
			// The avatar URL is the http_avatar_url string resource followed by the entry's
			// portrait path; when no image loader is set, the request is skipped and the avatar is
			// left as it was.
			String url = mContext.getString(R.string.http_avatar_url)+dataList.get(position).getPortrait();
			if(ImageCacheManager.getInstance().getImageLoader() != null){
				SquareImageListener listener = new SquareImageListener(holder.portrait, mContext);
		        listener.setDefaultImage(R.drawable.stu_man);
		        ImageCacheManager.getInstance().getImageLoader().get(url, listener);
			}
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView portrait;
		private TextView title;
		private TextView content;
		private TextView publish_time;
		private TextView userName;
		private TextView replyCount;
		private TextView favoriteCount;
	}
}
