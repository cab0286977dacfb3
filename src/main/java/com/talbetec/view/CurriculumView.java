/*
 * Draws a weekly timetable. The constructors inflate couse_table and add it as the only child.
 * loadClasstable waits for the next pre-draw pass, when the day columns have their measured
 * heights, and then adds one green TextView per course to its day's column. Each view's height and
 * top margin come from the course's first and last lesson numbers. A course that cannot be placed
 * is logged and skipped.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.Course;
import com.talbetec.tool.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Weekly timetable with seven day columns, day_1 to day_7. Each column is divided into COURSE_ROWS
 * (12) lesson slots.
 */
public class CurriculumView extends LinearLayout {

	private static String TAG = LogUtils.makeLogTag(CurriculumView.class);
	private LayoutInflater mInflate;
	private List<RelativeLayout> layoutList;
	private static int COURSE_ROWS =12;
	
	
	
	
	public CurriculumView(Context context) {
		super(context);
		drawCourseTable(context);
		
	}
	public CurriculumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawCourseTable(context);
	}
	
	
	private void drawCourseTable(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		layoutList = new ArrayList<RelativeLayout>();
		mInflate = LayoutInflater.from(context);
		View main = mInflate.inflate(R.layout.couse_table,null);
		RelativeLayout line1 = (RelativeLayout) main.findViewById(R.id.day_1);
		RelativeLayout line2 = (RelativeLayout) main.findViewById(R.id.day_2);
		RelativeLayout line3 = (RelativeLayout) main.findViewById(R.id.day_3);
		RelativeLayout line4 = (RelativeLayout) main.findViewById(R.id.day_4);
		RelativeLayout line5 = (RelativeLayout) main.findViewById(R.id.day_5);
		RelativeLayout line6 = (RelativeLayout) main.findViewById(R.id.day_6);
		RelativeLayout line7 = (RelativeLayout) main.findViewById(R.id.day_7);
		layoutList.add(line1);
		layoutList.add(line2);
		layoutList.add(line3);
		layoutList.add(line4);
		layoutList.add(line5);
		layoutList.add(line6);
		layoutList.add(line7);
		addView(main);
	}
	//载入课程表数据
	public void loadClasstable(final List<Course> courseList,final Context context){
		Log.v("Draw","loadClasstable-------");
		// 等待一个视图树监听器需要结束布局视图树,以得到’LinearLayout的宽度和高度
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			// 在所有这个视图树被绘制之前回调
			@Override
			public boolean onPreDraw() { // 加载测量数据布局之前调用
			
				drawLessonTable( courseList,context);
				// 只绘制一次
				getViewTreeObserver().removeOnPreDrawListener(this);
				return true; // 设置变化反映到布局
			}
		});
		invalidate(); // 绘制或重新绘制所有视图
	}
	
	private void drawLessonTable(List<Course> courseList,Context context){
	
		for (Course course:courseList) {
			try {
				// A dayOfWeek that is not a number throws NumberFormatException. A number outside
				// 1 to 7 makes getDayLayout return null, and getHeight then throws. Both are
				// caught below and only that course is skipped.
				int day = Integer.parseInt(course.getDayofWeek());
				RelativeLayout layout = getDayLayout(day);
				// Example: a column 600 px high gives 600 / 12 - 2 = 48. A course from lesson 3 to
				// lesson 4 has length 2, so its height is 2 * 49 = 98, and its top margin is (3 -
				// 1) * 51 + 1 = 103.
				int height = (layout.getHeight() / COURSE_ROWS) -2;
				int course_length = course.getTimeEnd()- course.getTimeBegin() + 1;
				int txt_height = course_length * (height + 1);
				int margin_top = ((course.getTimeBegin()- 1))* (height + 3) +1;
				TextView txt = new TextView(context);
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,txt_height);
				rp.setMargins(1, margin_top, 1, 1);
				txt.setLayoutParams(rp);
				txt.setText(course.getCourseName());
				txt.setBackgroundColor(Color.rgb(104,175,53));
				txt.setGravity(Gravity.CENTER);
				txt.setTextColor(Color.WHITE);
				layout.addView(txt);
				
			} catch (Exception e) {
				Log.v(TAG, "drawLessonTable Exception ="+e.getMessage());
			}
		}
		invalidate();
	}
	
	/**
	 * Maps 1 to 7 onto the day_1 to day_7 columns by id lookup within this view. Any other value
	 * gives null.
	 */
	private RelativeLayout getDayLayout(int index) {
		RelativeLayout line = null;
		switch (index) {
		case 1:
			line = (RelativeLayout)findViewById(R.id.day_1);
			break;
		case 2:
			line = (RelativeLayout)findViewById(R.id.day_2);
			break;
		case 3:
			line = (RelativeLayout)findViewById(R.id.day_3);
			break;
		case 4:
			line = (RelativeLayout)findViewById(R.id.day_4);
			break;
		case 5:
			line = (RelativeLayout)findViewById(R.id.day_5);
			break;
		case 6:
			line = (RelativeLayout)findViewById(R.id.day_6);
			break;
		case 7:
			line = (RelativeLayout)findViewById(R.id.day_7);
			break;
		default:
			break;
		}
		return line;
	}
	
	
	
}
