/*
 * Lists recommended topics. Each row shows title, content, author, time, reply and favourite
 * counts, and an author avatar loaded through the shared image loader. The topic list can be
 * replaced with setData or setmTopicList, or extended with addDataList. Only setData and
 * addDataList notify the list view. getLastID reads the id of the final topic in the current list.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.volley.toolbox.SquareImageListener;
import com.talbetec.R;
import com.talbetec.modle.Topic;
import com.talbetec.util.image.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class RecommendTopicAdapter extends BaseAdapter {

	/**
	 * Public, and replaced by reference in setData and setmTopicList, so whatever list a caller
	 * passes in becomes the adapter's own.
	 */
	public List<Topic> mTopicList;
	private Context mContext = null;
	private LayoutInflater inflater = null;

	public RecommendTopicAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		mTopicList = new ArrayList<Topic>();
	}

	public void removeItem(int pos) {
		mTopicList.remove(pos);
		notifyDataSetChanged();
	}
	/**
	 * Reads the last topic's id. On an empty list get(-1) throws, so this needs at least one
	 * loaded topic.
	 */
	public String getLastID(){
		return mTopicList.get(mTopicList.size()-1).getId();
	}

	public void setData(List<Topic> list) {
		// Replaces the list by reference, unlike addDataList, which appends. A null list makes
		// getCount throw on the next redraw.
		mTopicList = list;
		notifyDataSetChanged();
	}

	public void addDataList(List<Topic> list) {
		if (list != null) {
			mTopicList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public int getDataCount() {
		return mTopicList.size();
	}

	public List<Topic> getmTopicList() {
		return mTopicList;
	}

	public void setmTopicList(List<Topic> mTopicList) {
		// Swaps the list without notifyDataSetChanged, so the screen shows the new data only after
		// a later redraw.
		this.mTopicList = mTopicList;
	}

	@Override
	public int getCount() {
		return mTopicList.size();
	}

	@Override
	public Topic getItem(int position) {
		return mTopicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatHolder holder = new ChatHolder();
		if (convertView == null) {
			// 初始化Holder 伸明 赋值
			convertView = inflater.inflate(R.layout.hot_topic_item,null);

			holder = new ChatHolder();
			holder.topic_title = (TextView) convertView.findViewById(R.id.topic_title);
			holder.topic_content = (TextView) convertView.findViewById(R.id.topic_content);
			holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
			holder.replyCount = (TextView) convertView.findViewById(R.id.txt_reply_count);
			holder.txt_favorite_count = (TextView) convertView.findViewById(R.id.txt_favorite_count);
			holder.avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			convertView.setTag(holder);
		} else {
			// 重新设值
			holder = (ChatHolder) convertView.getTag();
		}
		// A position past the end of the list leaves the recycled row's previous content
		// unchanged.
		if (position < mTopicList.size()) {
			// 最新数据 开始
			holder.topic_title.setText(mTopicList.get(position).getTitle());
			holder.topic_content.setText(mTopicList.get(position).getContent());
			holder.replyCount.setText(mTopicList.get(position).getAnswerCount());
			holder.user_name.setText(mTopicList.get(position).getAuthorName());
			holder.txt_time.setText(mTopicList.get(position).getTime());
			holder.txt_favorite_count.setText(mTopicList.get(position).getFavorCount());
			// The avatar url is the http_avatar_url resource with the topic's portrait path
			// appended. stu_man is set as the listener's default image.
			String strAvatarUrl = mContext.getString(R.string.http_avatar_url)+mTopicList.get(position).getPortrait();
			// Without an image loader the avatar is not touched, so a recycled row keeps the
			// previous topic's avatar.
			if (ImageCacheManager.getInstance().getImageLoader() != null) {
				SquareImageListener avatarListener = new SquareImageListener(holder.avatar, mContext);
				avatarListener.setDefaultImage(R.drawable.stu_man);
				ImageCacheManager.getInstance().getImageLoader().get(strAvatarUrl, avatarListener);
			}
			// 最新数据 结束
		}
		return convertView;
	}

	class ChatHolder {
		private TextView topic_title;
		private TextView topic_content;
		private TextView txt_time;
		private TextView user_name;
		private TextView replyCount;
		private TextView txt_favorite_count;
		private ImageView avatar;
		private LinearLayout item;
	}
}
