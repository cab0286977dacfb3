/*
 * Backs a paged list of topics, where each row shows the title, excerpt, author, time, reply and
 * favourite counts, plus an avatar fetched through the shared ImageCacheManager loader. Loaded
 * pages are appended to mTopicList by setData or addDataList, and getLastID returns the id of the
 * final topic, which a caller can use to ask for the next page. Rows reuse their views through the
 * ChatHolder stored in each view's tag.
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

public class HotTopicAdapter extends BaseAdapter {

	private Context mContext = null;
	public List<Topic> mTopicList;
	private LayoutInflater inflater = null;

	public HotTopicAdapter(Context context) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		mTopicList = new ArrayList<Topic>();
	}

	/**
	 * Later topics shift down one position; an index outside the list throws.
	 */
	public void removeItem(int position) {
		mTopicList.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Needs at least one topic: on an empty list it reads index -1 and throws.
	 */
	public String getLastID(){
		return mTopicList.get(mTopicList.size()-1).getId();
	}
	
	/**
	 * Appends rather than replaces, exactly like addDataList; earlier topics stay in the list
	 * unless it is cleared through the list itself.
	 */
	public void setData(List<Topic> list) {
		if (list != null) {
			mTopicList.addAll(list);
		}
		notifyDataSetChanged();
	}
	
	public void addDataList(List<Topic> list){
		if(list != null){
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

	/**
	 * Swaps the backing list without notifying the view, so the caller must request the redraw
	 * afterwards.
	 */
	public void setmTopicList(List<Topic> mTopicList) {
		this.mTopicList = mTopicList;
	}

	public int getCount() {
		return this.mTopicList.size();
	}

	public Topic getItem(int position) {
		return this.mTopicList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView already carries its holder in its tag, so the findViewById lookups
	 * run only when a row is first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatHolder holder;

		if (convertView == null) {
			holder = new ChatHolder();
			convertView = inflater.inflate(R.layout.hot_topic_item, null);
			holder = new ChatHolder();
			holder.topic_title = (TextView) convertView
					.findViewById(R.id.topic_title);
			holder.topic_content = (TextView) convertView
					.findViewById(R.id.topic_content);
			holder.txt_time = (TextView) convertView
					.findViewById(R.id.txt_time);
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.replyCount = (TextView) convertView
					.findViewById(R.id.txt_reply_count);
			holder.txt_favorite_count = (TextView) convertView
					.findViewById(R.id.txt_favorite_count);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.user_avatar);
			convertView.setTag(holder);
		} else {
			holder = (ChatHolder) convertView.getTag();
		}
		if(position <mTopicList.size()){
			holder.topic_title.setText(mTopicList.get(position).getTitle());
			holder.topic_content.setText(mTopicList.get(position).getContent());
			holder.replyCount.setText(mTopicList.get(position).getAnswerCount());
			holder.user_name.setText(mTopicList.get(position).getAuthorName());
			holder.txt_time.setText(mTopicList.get(position).getTime());
			holder.txt_favorite_count.setText(mTopicList.get(position).getFavorCount());
			// The avatar URL is the http_server string resource followed by the topic's portrait
			// path.
			String url = mContext.getString(R.string.http_server)+mTopicList.get(position).getPortrait();
			// When no image loader is set, the avatar request is skipped and the ImageView keeps
			// whatever image it last showed, which on a recycled row belongs to an earlier topic.
			if(ImageCacheManager.getInstance().getImageLoader() != null){
				SquareImageListener listener = new SquareImageListener(holder.avatar, mContext);
		        listener.setDefaultImage(R.drawable.stu_man);
		        ImageCacheManager.getInstance().getImageLoader().get(url, listener);
			}
		}
		return convertView;
	}

	class ChatHolder {
		private LinearLayout item;
		private ImageView avatar;
		private TextView topic_title;
		private TextView topic_content;
		private TextView txt_time;
		private TextView user_name;
		private TextView replyCount;
		private TextView txt_favorite_count;
	}
}
