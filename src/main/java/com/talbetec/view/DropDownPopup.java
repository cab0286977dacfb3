/*
 * Popup window that lists courses grouped under sticky class headers. ResultAdapter flattens each
 * class's course list into one run of row positions, and a row's header id is the index of its
 * class. A click maps the row position back to a class index and a course index within that class.
 * It puts their ids and names in a Bundle, passes that to onDropDownItemListener and closes the
 * popup.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.modle.EduClass;
import com.talbetec.tool.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉列表PopupWindow
 */
public class DropDownPopup extends PopupWindow {

	private String TAG = LogUtils.makeLogTag(DropDownPopup.class);
	
	private View contentView;
	private StickyListHeadersListView classificationList;
	/**
	 * May be null. Then a click does nothing and the popup stays open.
	 */
	private onDropDownItemListener listener;
	
	public DropDownPopup(final Context context, List<EduClass> classList, int popWidth,
			onDropDownItemListener itemClickListener) {
		super(context);
		this.listener = itemClickListener;
		contentView = LayoutInflater.from(context).inflate(R.layout.pop_dropdown_list, null);
		classificationList = (StickyListHeadersListView)contentView.findViewById(R.id.list);
		
		final ResultAdapter classAdapter = new ResultAdapter(context);
		classAdapter.setClassList(classList);
		classificationList.setAdapter(classAdapter);
		classificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (listener != null) {
					Bundle data = new Bundle();
					try {
						// The header id is the class index from getSectionForPosition. A position
						// in no class gives -1, get(-1) throws, and the catch below leaves the
						// bundle empty, but it is still passed to the listener.
						int classPosition = (int) classAdapter.getHeaderId(position);
						EduClass edu = classAdapter.getClassList().get(classPosition);
								data.putString("classID", edu.getClassID());
								data.putString("className", edu.getClassName());
						// 课程在所属班级中的序号
						int coursePosition = position - classAdapter.getPositionForSection(classPosition);
						if(edu.getEduCourseList().get(coursePosition)!=null){
							EduClass.EduCourse course = edu.getEduCourseList().get(coursePosition);
								data.putString("courseID", course.getCourseID());
								data.putString("courseName", course.getCourseName());
						}
						
						Toast.makeText(context, "data ="+data, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Log.v(TAG, "Exception =="+e.getMessage());
					}
					// The bundle can hold only the class keys, or none, if a lookup above failed
					// before the course keys were set.
					if (listener != null)
						listener.onItemClick(view, data);
					dismiss();
				}
			}
		});
		
		setContentView(contentView);
		setWidth(popWidth);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background together with outside touch lets a tap outside close the popup.
		// Focusable lets it take key events such as back.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);
	
	}
	
	/**
	 * Class i's courses fill the row positions that start at the sum of the course counts of
	 * earlier classes. A class with a null course list adds no rows.
	 */
	class ResultAdapter extends BaseAdapter implements StickyListHeadersAdapter,SectionIndexer {
		private LayoutInflater inflater;
		private List<EduClass> classList;

		public ResultAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			classList = new ArrayList<EduClass>();
		}

		public List<EduClass> getClassList() {
			return classList;
		}

		public void setClassList(List<EduClass> classList) {
			this.classList = classList;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			int res = 0;
			for (int i = 0; i < classList.size(); i++) {
				if (classList.get(i).getEduCourseList() != null) {
					res += classList.get(i).getEduCourseList().size();
				}
			}
			return res;
		}

        @Override
        public EduClass.EduCourse getItem(int position) {
            int start = 0;
            for (int i = 0; i < classList.size(); i++) {
                if (classList.get(i).getEduCourseList() != null
                        && position >= start && position < start + classList.get(i).getEduCourseList().size()) {
                    return classList.get(i).getEduCourseList().get(position - start);
                }
                if (classList.get(i).getEduCourseList() != null) {
                    start += classList.get(i).getEduCourseList().size();
                }
            }
            return null;
        }

        @Override
		public long getItemId(int position) {
			// The row position is the id, so ids shift when setClassList changes the data.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.resources_class_item, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text);
		
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			EduClass.EduCourse child = getItem(position);
			// A null child from getItem throws here, and the recycled row keeps whatever text it
			// had.
			try {
				holder.text.setText(child.getCourseName());
			} catch (Exception e) {
				Log.v("TAG", "getView ===="+e.getMessage());
			}
			return convertView;
		}

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.resources_class_header, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            try {
            	//下面计算HeaderId的方式比较笨，但能用
            	String headerText = "" + getSections()[getSectionForPosition(position)];
            	holder.text.setText(headerText);
            } catch (Exception e) {
            	Log.v("TAG", "getHeaderView ===="+e.getMessage());
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            //以所属班级的序号作为HeaderId
        	return getSectionForPosition(position);
        }

		class HeaderViewHolder {
			TextView text;
		}

		class ViewHolder {
			TextView text;
		}

		@Override
		public int getPositionForSection(int section) {
			// The section is clamped to 0 through size - 1. With an empty list it becomes -1, the
			// loop does not run and 0 is returned. With sizes 2, null and 3, sections 1 and 2 both
			// return 2, because the null class adds no rows.
			if (section < 0) {
				section = 0;
			}
			if (section >= classList.size()) {
				section = classList.size() - 1;
			}
            int start = 0;
            for (int i = 0; i < classList.size(); i++) {
				if (section == i) {
					return start;
				} else if (classList.get(i).getEduCourseList() != null) {
					start += classList.get(i).getEduCourseList() .size();
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
            // Same walk as getItem, but it returns the class index, or -1 past the last row.
            int start = 0;
            for (int i = 0; i < classList.size(); i++) {
                if (classList.get(i).getEduCourseList() != null
                        && position >= start && position < start + classList.get(i).getEduCourseList().size()) {
                    return i;
                } else if (classList.get(i).getEduCourseList() != null) {
                    start += classList.get(i).getEduCourseList().size();
                }
            }
			return -1;
		}

		@Override
		public String[] getSections() {
			// One entry per class, including classes without courses, so entry indexes match
			// classList indexes and header ids.
			String[] res = new String[classList.size()];
			for (int i = 0; i < classList.size(); i++) {
				res[i] = classList.get(i).getClassName();
			}
			return res;
		}
	}


	
	/**
	 * Receives the clicked row view and a Bundle with classID, className, courseID and courseName,
	 * holding only the keys that could be found.
	 */
	public interface onDropDownItemListener {
		void onItemClick(View view, Bundle data);
	}
}
