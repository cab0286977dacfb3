/*
 * Adapter for a grid of picked image files: one cell per stored path, followed by an add cell.
 * getCount always reports PAGE_SIZE cells, so positions after the add cell are left as they are.
 * Taps go to EmoSelectListener with code 2 for the add cell, or code 1 and the path for an image
 * cell. setListener has to be called before any tap.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talbetec.R;
import com.talbetec.base.EmoSelectListener;

import java.util.ArrayList;
import java.util.List;

/***
 * 图片Adapter
 */
public class AddEmoAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private String TAG = "AddEmoAdapter";
	// 每页最多显示的图片
	public static int PAGE_SIZE = 10;
	// 上下文对象
	private Context mContext;
	// 填充图片的容器
	private List<String > listItems;
	// 布局填充器
	private LayoutInflater mInflater;
	// 少于10个图标加+标示
	private boolean endPage = false;

	public AddEmoAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		listItems = new ArrayList<String >();
	}

	public List<String > getListItems() {
		return listItems;
	}

	public void setListItems(List<String > listItems) {
		this.listItems = listItems;
	}

	/**
	 * Appending and refreshing moves the add cell one position to the right.
	 */
	public void addEmotion(String path) {
		listItems.add(path);
		notifyDataSetChanged();
	}

	public int getCount() {
		return PAGE_SIZE;
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.add_emo_layout, null);
			holder = new ViewHolder();
			holder.emoImg = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cell just after the last stored path is the add slot. It shows the add icon when
		// endPage is set, and is empty otherwise.
		if(position==listItems.size()){
			if (endPage) {
				holder.emoImg.setImageResource(R.drawable.add_emo);
			}else{
				holder.emoImg.setImageDrawable(null);
			}
		}else if(position<listItems.size()){
			if(listItems.get(position) != null)
			{
				try {
					// If decoding fails, the error is logged and the cell keeps whatever image it
					// showed before.
					Bitmap bm = readBitmap(mContext,listItems.get(position));
					holder.emoImg.setImageBitmap(bm);
				} catch (Exception e) {
					Log.v("Tag","图片ID转换异常！"+e.getMessage());
				}
			}
		}
		holder.emoImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: with three paths, tapping cell 3 sends code 2, tapping cell 1 sends
				// code 1 with the second path, and cells 4 to 9 send nothing.
				if(listItems.size()==position){
					listener.onEmoSelect(2,"");
				}else if(position<listItems.size()){
					listener.onEmoSelect(1, listItems.get(position));
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		private ImageView emoImg;
	}

	public EmoSelectListener getListener() {
		return listener;
	}

	public void setListener(EmoSelectListener listener) {
		this.listener = listener;
	}

	private EmoSelectListener listener;

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * Decodes at a quarter of each side, which is one sixteenth of the pixels, in RGB_565 at two
	 * bytes per pixel, to keep thumbnails small in memory. BitmapFactory returns null when the
	 * file cannot be decoded.
	 */
	public Bitmap readBitmap(Context context, String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 4;
	
		return BitmapFactory.decodeFile(path, opt);
	}

	public boolean isEndPage() {
		return endPage;
	}

	public void setEndPage(boolean endPage) {
		this.endPage = endPage;
	}
	
}
