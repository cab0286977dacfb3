/*
 * Binds YunkeComment rows showing author, time, content and a portrait loaded through the shared
 * image loader with a SquareImageListener. The comment list can be replaced with
 * setYunkeCommentList, appended to with addYunkeCommentList, or cleared with resetData. getView
 * reads whichever list is current and recycles rows through a ViewHolder kept as the row's tag.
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
import com.talbetec.modle.DetailYunkeEntity.YunkeComment;
import com.talbetec.util.image.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class YunkeCommentAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflate;
	private List<YunkeComment> commentList;
	
	public YunkeCommentAdapter(Context context) {
		this.mContext = context;
		mInflate = LayoutInflater.from(mContext);
		commentList = new ArrayList<YunkeComment>();
	}
	
	public List<YunkeComment> getYunkeCommentList() {
		return commentList;
	}
	
	public void setYunkeCommentList(List<YunkeComment> commentList){
		// Keeps the caller's list itself, so the argument must not be null, and later appends go
		// into the caller's list.
		this.commentList=commentList;
		this.notifyDataSetChanged();
	}
	
	public  void addYunkeCommentList(List<YunkeComment>  commentList){
		// A null list adds nothing; the refresh still runs.
		if(commentList!=null)
			this.commentList.addAll(commentList);
		this.notifyDataSetChanged();
	}
	
	public  void resetData(){
		// Clears without a refresh, so the view updates on the next set or add.
		commentList.clear();
	}
	

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public YunkeComment getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		if (rowView == null) {
			holder=new ViewHolder();
			rowView=mInflate.inflate(R.layout.detail_yunke_comment_item, null);
			holder.user_portrait = (ImageView) rowView
					.findViewById(R.id.user_portrait);
			holder.author_name = (TextView) rowView
					.findViewById(R.id.author_name);
			holder.comment_time = (TextView) rowView
					.findViewById(R.id.comment_time);
			holder.comment_content = (TextView) rowView
					.findViewById(R.id.comment_content);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		// Rows are bound only for positions inside the current list.
		if(position<commentList.size()){
			holder.author_name.setText(commentList.get(position).getAuthor());
			holder.comment_time.setText(commentList.get(position).getInputTime());
			holder.comment_content.setText(commentList.get(position).getContent());	
			
			// The avatar base URL and the portrait path are joined with no separator. While there
			// is no loader, no request is made and the view keeps its current image.
			String url=mContext.getString(R.string.http_avatar_url)+commentList.get(position).getPortrait();		
			if(ImageCacheManager.getInstance().getImageLoader()!=null){
				SquareImageListener listener=new SquareImageListener(holder.user_portrait,mContext);
				// The listener is given user_avatar_default as its default image.
				listener.setDefaultImage(R.drawable.user_avatar_default);
				ImageCacheManager.getInstance().getImageLoader().get(url, listener);					
			}
		}
		

		return rowView;
	}

	/**
	 * Holds the row's views in the row's tag, so the lookups run once per inflated row.
	 */
	static class ViewHolder {
		private ImageView user_portrait;
		private TextView author_name, comment_time,comment_content;
	}
}
