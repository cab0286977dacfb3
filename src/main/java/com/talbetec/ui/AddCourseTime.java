/*
 * Shows three wheel pickers, for weekday, start period and end period, filled from string-array
 * resources, and reports every scroll through the static OnTimeSelectListener. onCreate sets the
 * layout, then calls findViews, initValues and bindEvent in that order, because the adapters and
 * listeners need the wheels to be looked up first. The weekday wheel reports the selected string,
 * while the two time wheels report only the new index, so the receiver must map those indices back
 * to the same arrays.
 */
package com.talbetec.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.talbetec.R;
import com.talbetec.base.BaseActivity;
import com.talbetec.view.AbstractWheelTextAdapter;
import com.talbetec.view.OnWheelChangedListener;
import com.talbetec.view.WheelView;

public class AddCourseTime extends BaseActivity implements View.OnClickListener {

	/**
	 * 周一到周日数组
	 */
	private String weekDay[];
	/**
	 * 课程时间 开始 单节
	 */
	private String courseTimeBeigin[];
	/**
	 * 课程时间 结束 单节
	 */
	private String courseTimeEnd[];
	
	private WheelView time_begin, time_end,day;

	/**
	 * Static, so it is shared by every instance; it must be set through setListener before any
	 * wheel moves, since the change callbacks read it at the moment of the change.
	 */
	public static OnTimeSelectListener listener;

	// 时间改变的接口
	public interface OnTimeSelectListener {
		void onWeekDayChange(String wDay);

		void onBeginTimeChange(int BeginTime);

		void onEndTimeChange(int EndTime);
	}

	/**
	 * Anchors the window at the top and pushes it down by three fifths of the display height, so
	 * the picker sits on the lower part of the screen; for example, a 1920-pixel-tall display
	 * gives y = 1152.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View view = getWindow().getDecorView();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
		lp.gravity = Gravity.TOP | Gravity.CENTER;
		lp.y = dm.heightPixels * 3 / 5;
		lp.x = 0;

		getWindowManager().updateViewLayout(view, lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_course_time);
		findViews();
		initValues();
		bindEvent();

	}

	@Override
	public void findViews() {
		day = (WheelView) findViewById(R.id.day);
		time_begin = (WheelView) findViewById(R.id.time_begin);
		time_end = (WheelView) findViewById(R.id.time_end);

	}

	@Override
	public void initValues() {
		weekDay = getResources().getStringArray(R.array.week);
		courseTimeBeigin = getResources().getStringArray(R.array.course_time_begin);
		courseTimeEnd = getResources().getStringArray(R.array.course_time_end);

		CommendTextAdapter<String> adapterDay = new CommendTextAdapter<String>(this, weekDay);
		adapterDay.setTextSize(20);
		day.setViewAdapter(adapterDay);
		// The day wheel wraps around from the last entry to the first and starts at the middle
		// index; a seven-entry array starts at index 3.
		day.setCyclic(true);
		day.setCurrentItem(weekDay.length / 2);

		CommendTextAdapter<String> adapterTimeBeigin = new CommendTextAdapter<String>(this, courseTimeBeigin);
		adapterTimeBeigin.setTextSize(18);
		time_begin.setViewAdapter(adapterTimeBeigin);
		time_begin.setCurrentItem(weekDay.length / 2);
		CommendTextAdapter<String> adapterTimeEnd = new CommendTextAdapter<String>(this, courseTimeEnd);
		adapterTimeEnd.setTextSize(18);
		time_end.setViewAdapter(adapterTimeEnd);
		time_end.setCurrentItem(weekDay.length / 2);
		

	}

	/**
	 * Each listener forwards the wheel's new position: the day wheel looks the position up in
	 * weekDay, and the time wheels pass the raw index.
	 */
	@Override
	public void bindEvent() {

		day.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				listener.onWeekDayChange(weekDay[newValue]);
			}
		});
		time_begin.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				listener.onBeginTimeChange(newValue);
			}
		});
		time_end.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				listener.onEndTimeChange(newValue);
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		
	}

	public static OnTimeSelectListener getListener() {
		return listener;
	}

	public static void setListener(OnTimeSelectListener listener) {
		AddCourseTime.listener = listener;
	}

	/**
	 * Adapter for the wheel items
	 */
	private class CommendTextAdapter<T> extends AbstractWheelTextAdapter {

		private T items[];

		public CommendTextAdapter(Context cx, T items[]) {
			super(cx);
			this.items = items;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}

		/**
		 * Returns null for any index outside the array; a CharSequence item is returned as it is,
		 * and any other item goes through toString.
		 */
		@Override
		public CharSequence getItemText(int index) {
			if (index >= 0 && index < items.length) {
				T item = items[index];
				if (item instanceof CharSequence) {
					return (CharSequence) item;
				}
				return item.toString();
			}
			return null;
		}
	}

}
