/*
 * Shows one page of face icons in a grid and turns taps into EmoSelectListener calls; the adapter
 * also serves as the grid's OnItemClickListener. The host supplies the page's drawable ids through
 * setListItems and must set a listener before any tap. Whatever the list's length, its last cell
 * is always handled as delete.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talbetec.base.EmoSelectListener;
import com.talbetec.view.EmoViewSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of system faces. Items are drawable ids; the last one is the delete key.
 */
public class EmoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context mContext;
	// 页码
	private int pageIndex;
	private List<Object> listItems;
	private EmoSelectListener emoSelectListener;

	public EmoAdapter(Context context, int pageIndex) {
		mContext = context;
		this.pageIndex = pageIndex;
		listItems = new ArrayList<Object>();
	}

	public void setListItems(List<Object> listItems) {
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	public void setEmoSelectListener(EmoSelectListener emoSelectListener) {
		this.emoSelectListener = emoSelectListener;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			imageView.setPadding(4, 6, 4, 6);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			imageView = (ImageView) convertView;
		}
		// Items must be Integer drawable ids, because any other object fails this cast.
		imageView.setImageResource((Integer) listItems.get(position));
		return imageView;
	}

	/**
	 * A face gives type 0 with its index in SmileyParser's arrays, the last cell type 3 (delete).
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == listItems.size() - 1) {
			emoSelectListener.onEmoSelect(3, listItems.get(position));
		} else {
			// Each page carries PAGE_SIZE - 1 faces plus the delete cell, so whole earlier pages
			// are skipped. If PAGE_SIZE were 21, page 2 cell 5 would give 2 * 20 + 5 = 45.
			emoSelectListener.onEmoSelect(0, pageIndex * (EmoViewSystem.PAGE_SIZE - 1) + position);
		}
	}
}
