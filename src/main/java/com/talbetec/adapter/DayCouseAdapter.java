/*
 * Backs a list of one day's courses. setData replaces the held Course list and redraws, and
 * getView binds each row's number, name and teacher through a cached view holder. Both a row click
 * and a tap on the row's arrow open DetailCourse with the course id under the "courseId" extra.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.Course;
import com.talbetec.ui.DetailCourse;

import java.util.ArrayList;
import java.util.List;

public class DayCouseAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	/**
	 * Owned by the adapter and refilled in place by setData; getCount, getView and both click
	 * paths index it directly by list position.
	 */
	public List<Course> mCourseList;
	private String TAG = "DayCouseAdapter";
	private Context mContext = null;
	private LayoutInflater inflater = null;

	public DayCouseAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		mCourseList = new ArrayList<Course>();
	}

	/**
	 * 根据数据更新适配器
	 * 
	 * @param list
	 */
	public void setData(List<Course> list) {
		// Replaces the current list; a null list only triggers a redraw.
		if (list != null) {
			mCourseList.clear();
			mCourseList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCourseList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCourseList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatHolder holder = null;
		// A null convertView means no recycled row, so one is inflated and its four child views
		// are cached in a holder on the tag; later binds then skip findViewById.
		if (convertView == null) {
			holder = new ChatHolder();
			convertView = inflater.inflate(R.layout.day_couse_item, null);

			holder.course_num = (TextView) convertView
					.findViewById(R.id.course_num);
			holder.course_name = (TextView) convertView
					.findViewById(R.id.course_name);
			holder.course_teacher = (TextView) convertView
					.findViewById(R.id.course_teacher);
			holder.course_arrow = (ImageButton) convertView
					.findViewById(R.id.day_couse_item_arrow);

			convertView.setTag(holder);
		} else {
			holder = (ChatHolder) convertView.getTag();
		}
		if (position < mCourseList.size()) {
			// The displayed number is one-based, so position 0 shows "1". String.valueOf shows the
			// text "null" when the name or teacher getter returns null.
			holder.course_num.setText(String.valueOf(position + 1));
			holder.course_name.setText(String.valueOf(mCourseList.get(position).getCourseName()));
			holder.course_teacher.setText(String.valueOf(mCourseList.get(position).getTeaName()));
			// A new listener is set on each bind, so a recycled row's arrow opens the course now
			// at this position; the list is read at click time, not at bind time.
			holder.course_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "ID =====" + mCourseList.get(position).getCourseId());
					Intent detail = new Intent(mContext, DetailCourse.class);
					detail.putExtra("courseId", mCourseList.get(position).getCourseId());
					mContext.startActivity(detail);
				}
			});
		}
		return convertView;
	}

	static class ChatHolder {
		private TextView course_num;
		private TextView course_name;
		private TextView course_teacher;
		private ImageButton course_arrow;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent detail = new Intent(mContext, DetailCourse.class);
		detail.putExtra("courseId", mCourseList.get(position).getCourseId());
		mContext.startActivity(detail);
		}

}
