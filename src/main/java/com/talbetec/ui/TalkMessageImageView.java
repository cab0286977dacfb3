/*
 * Full-screen viewer for one chat picture: it decodes the file named in the launching intent,
 * bounded by the screen's pixel width and height, and shows the bitmap in a TouchImageView, or a
 * short not-found message when decoding returns null.
 */
package com.talbetec.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.talbetec.R;
import com.talbetec.adapter.DetailAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.view.TouchImageView;

/**
 * Shows a chat picture full size. Extra "name" is the picture's file path.
 */
public class TalkMessageImageView extends BaseActivity {

	private TouchImageView talkImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_message_image);
		// findViews must run before initValues, because initValues writes the decoded bitmap into
		// talkImage.
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		talkImage = (TouchImageView) findViewById(R.id.talk_image);
	}

	@Override
	public void bindEvent() {
	}

	@Override
	public void initValues() {
		String path = getIntent().getStringExtra("name");
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap bm = DetailAdapter.decodeBitmapFromFile(path, dm.widthPixels, dm.heightPixels);
		if (bm != null) {
			talkImage.setImageBitmap(bm);
		} else {
			makeTextShort(R.string.image_not_found);
		}
	}
}
