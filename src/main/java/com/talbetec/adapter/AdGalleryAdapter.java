/*
 * Feeds a Gallery an endless strip of three ad images. It reports Integer.MAX_VALUE items and
 * folds every position onto the array with a modulo, while getRealCount gives the true number for
 * callers that need it.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talbetec.R;

/**
 * 广告栏适配器，广告图片循环显示
 */
public class AdGalleryAdapter extends BaseAdapter {

	private Context mContext;
	private int[] adImages = { R.drawable.ad_image_1, R.drawable.ad_image_2,
			R.drawable.ad_image_3 };// 广告图片

	public AdGalleryAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * 实际广告数
	 */
	public int getRealCount() {
		return adImages.length;
	}

	@Override
	public int getCount() {
		// 无限循环
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// Position 7 maps to 7 % 3 = 1, the second image, and getView uses the same fold.
		return adImages[position % adImages.length];
	}

	@Override
	public long getItemId(int position) {
		// Returns the raw position, so ids stay unique even though the images repeat.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(adImages[position % adImages.length]);
		return imageView;
	}
}
