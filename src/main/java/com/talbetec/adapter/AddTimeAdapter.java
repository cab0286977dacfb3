/*
 * Holds up to seven course time slots and shows each as a row with weekday, start time, end time
 * and a delete icon. addTime refuses an eighth slot with a toast, and the delete icon removes its
 * own row. getTimeListString joins the slots with commas for the caller.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.modle.CourseTime;
import com.talbetec.tool.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AddTimeAdapter extends BaseAdapter {
	private String TAG = LogUtils.makeLogTag(AddTimeAdapter.class);
	// 上下文与布局填充器
	private Context mContext = null;
	private LayoutInflater inflater = null;
	// view材料和内容的集合
	private List<CourseTime> timeList;
	// 课程最大数
	private static final int MAX_COURSE_LENGTH = 7;

	public AddTimeAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		timeList = new ArrayList<CourseTime>();
	}

	@Override
	public int getCount() {
		return timeList.size();
	}

	@Override
	public CourseTime getItem(int position) {
		return timeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TimeHolder holder = null;
		if (convertView == null) {
			holder = new TimeHolder();
			convertView = inflater.inflate(R.layout.coure_time_layout,null);
			holder.course_time_begin = (TextView) convertView
					.findViewById(R.id.course_time_begin);
			holder.course_time_end = (TextView) convertView
					.findViewById(R.id.course_time_end);
			holder.week_day = (TextView) convertView
					.findViewById(R.id.week_day);
			holder.delete_icon = (ImageView) convertView
					.findViewById(R.id.delete_icon);
			convertView.setTag(holder);
		} else {
			holder = (TimeHolder) convertView.getTag();
		}
		CourseTime time = timeList.get(position);
		// The week field holds a one-based day number, so "1" picks index 0 of the week array,
		// shown after the localized prefix. A null week shows an empty label.
		holder.week_day.setText(time.getWeek() == null ? "" : mContext.getString(R.string.txt_week)
				+ mContext.getResources().getStringArray(R.array.week)[Integer.parseInt(time.getWeek()) - 1]);
		holder.course_time_begin.setText(time.getTime_start());
		holder.course_time_end.setText(time.getTime_end());
		holder.delete_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is captured when the row is bound. Each deletion calls
				// notifyDataSetChanged, and the rows are rebound with their new positions.
				removeTime(position);
			}
		});
		return convertView;
	}

	/**
	 * 添加课程时间
	 * 
	 * @param time
	 */
	public void addTime(CourseTime time) {
		// MAX_COURSE_LENGTH is 7, so the check lets sizes 0 to 6 add one more slot.
		if (timeList.size() < MAX_COURSE_LENGTH) {
			timeList.add(time);
			notifyDataSetChanged();
		} else {
			Toast.makeText(mContext, R.string.max_course_time,Toast.LENGTH_SHORT).show();
		}
	}

	private void removeTime(int position) {
		timeList.remove(position);
		notifyDataSetChanged();
	}

	public class TimeHolder {
		public TextView course_time_begin;
		public TextView course_time_end;
		public TextView week_day;
		public ImageView delete_icon;
	}

	public List<CourseTime> getTimeList() {
		return timeList;
	}
	
	/**
	 * Joins each slot's toString with commas and no trailing comma, and an empty list gives an
	 * empty string. Example: three slots a, b and c give "a,b,c".
	 */
	public String getTimeListString(){
		StringBuffer sb = new StringBuffer();
		for(int i = 0;i<timeList.size();i++){
			if(i<timeList.size()-1){
				sb.append(timeList.get(i)).append(",");
			}else{
				sb.append(timeList.get(i).toString());
			}
		}
		return sb.toString();
	}

	public void setTimeList(List<CourseTime> timeList) {
		this.timeList = timeList;
	}
}
