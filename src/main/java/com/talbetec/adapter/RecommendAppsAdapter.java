/*
 * Lists recommended applications, each row showing a name, an introduction and an icon fetched
 * from the server through the shared image loader. setData and addDataList both append to the
 * public dataList and redraw, and removeItem drops one entry by index. Rows are recycled through a
 * holder kept in the view's tag.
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
import com.talbetec.modle.Application;
import com.talbetec.util.image.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class RecommendAppsAdapter extends BaseAdapter{
    
	private Context mContext = null;
	private String TAG = "MyApplicationAdapter";
	private LayoutInflater inflater = null;
	/**
	 * Public, so callers can read or change it directly; getView reads it on every redraw.
	 */
	public List<Application> dataList;
	public RecommendAppsAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);

		dataList = new ArrayList<Application>();
	}	
		
	public void removeItem(int pos) {
		// remove(int) removes by index and throws for a position outside the list.
		dataList.remove(pos);
		notifyDataSetChanged();
	}

	
	public void setData(List<Application> list) {
		if (list != null) {
			// Appends to the existing rows rather than replacing them. A null list only triggers a
			// redraw.
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}
	
	public void addDataList(List<Application> list) {
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public int getDataCount() {
		return dataList.size();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Application getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatHolder holder = new ChatHolder();
		if (convertView == null) {
			//初始化Holder 伸明 赋值
			convertView = inflater.inflate(R.layout.apps_item,null);
			
			holder = new ChatHolder();
			holder.appName = (TextView)convertView.findViewById(R.id.app_name);
			holder.appIntroduce = (TextView)convertView.findViewById(R.id.app_introduce);
			holder.appIcon = (ImageView)convertView.findViewById(R.id.app_icon);
			convertView.setTag(holder);
		}else{
			//重新设值
			holder = (ChatHolder)convertView.getTag();
		}
		// A position past the end of the list leaves the recycled row's previous content in place.
		if (position < dataList.size()) {
			// 最新数据 开始
			
			holder.appName.setText(dataList.get(position).getName());
			holder.appIntroduce.setText(dataList.get(position).getIntro());
			// The icon url is the http_server string resource with the app's pic path appended
			// directly, with no separator added.
			String strAvatarUrl = mContext.getString(R.string.http_server) + dataList.get(position).getPic();
		    // With no image loader set up, no request is made and a recycled row keeps its
		    // previous icon.
		    if (ImageCacheManager.getInstance().getImageLoader() != null ) {
			    SquareImageListener avatarListener = new SquareImageListener(holder.appIcon, mContext);
			    avatarListener.setDefaultImage(R.drawable.default_app_image);
				ImageCacheManager.getInstance().getImageLoader().get(strAvatarUrl,avatarListener);
		    }
			// 最新数据 结束
		}
		return convertView;
	}
	  
	class ChatHolder {
		private TextView appName;
		private TextView appIntroduce;
        private ImageView appIcon;
	}
}
