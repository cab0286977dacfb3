/*
 * An EditText that reads two drawable resource ids from the MyEditText styleable attributes and
 * shows them as compound drawables, with the search icon on the left. A touch-down adds the delete
 * icon on the right. A touch-up inside that icon's area clears the text and hides the icon again.
 * Only the two-argument constructor loads the icons, so touch handling relies on views built
 * through it.
 */
package com.talbetec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import com.talbetec.R;
import com.talbetec.tool.Tag;

/**
 * 为EditText添加图标并且自定义事件点击事件
 * 
 */
public class SearchEditText extends EditText {

	private Context mContext;
	private BitmapDrawable search_icon;
	private Bitmap bt_search_icon;
	private int search_icon_Id;
	private BitmapDrawable search_delete;
	private Bitmap bt_search_delete;
	private int search_delete_Id;
	private BitmapDrawable drawable;
	private Rect rBounds;

	public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchEditText(Context context) {
		super(context);
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		// The TypedArray is recycled only after both drawables are loaded.
		TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.MyEditText);
		int count = types.getIndexCount();
		// Only attributes set in XML are visited, so an unset icon keeps an id of 0.
		for (int i = 0; i < count; i++) {
			int attr = types.getIndex(i);
			// 0: 搜索图标, 1: 删除图标
			switch (attr) {
			case R.styleable.MyEditText_search_icon:
				search_icon_Id = types.getResourceId(attr, 0);
				break;
			case R.styleable.MyEditText_search_icon_delete:
				search_delete_Id = types.getResourceId(attr, 0);
				break;
			}
		}

		// The cast means each attribute must name a bitmap resource. Bounds are set to the
		// bitmap's pixel size because setCompoundDrawables uses each drawable's existing bounds.
		search_icon = (BitmapDrawable) getResources().getDrawable(search_icon_Id);
		bt_search_icon = search_icon.getBitmap();
		search_icon.setBounds(0, 0, bt_search_icon.getWidth(), bt_search_icon.getHeight());

		search_delete = (BitmapDrawable) getResources().getDrawable(search_delete_Id);
		bt_search_delete = search_delete.getBitmap();
		search_delete.setBounds(0, 0, bt_search_delete.getWidth(), bt_search_delete.getHeight());

		setHintTextColor(0xff00cc00);

		types.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 设置不同触摸效果
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 横坐标
		int currentEventx = (int) event.getX();

		float startx = getWidth() - 40;

		Log.v(Tag.TAG, "onTouchEvent ---");

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// The delete icon appears on any press, even when the text is already empty.
			showDeteleIcon();
			break;
		case MotionEvent.ACTION_UP:
			int x = (int) event.getX();
			int y = (int) event.getY();
			rBounds = search_delete.getBounds();

			// 触摸坐标是相对于本控件的，所以用宽度而不是父布局中的位置
			if ((x >= (getWidth() - rBounds.width())) && (x <= getWidth() - getPaddingRight()) && (y >= getPaddingTop()) && (y <= (getHeight() - getPaddingBottom()))) {

				this.setText("");
				// The superclass then receives this release as a cancel.
				event.setAction(MotionEvent.ACTION_CANCEL);

				hideDeteleIcon();
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * 显示删除按钮
	 */
	private void showDeteleIcon() {
		setCompoundDrawables(search_icon, null, search_delete, null);

	}

	/**
	 * 隐藏删除按钮
	 */
	private void hideDeteleIcon() {
		setCompoundDrawables(search_icon, null, null, null);

	}
}
