/*
 * Screen where a user picks a class and course from a drop-down, builds a list of weekly time
 * slots and submits them to the schedule URL. onCreate finds the views, then initializes values,
 * then binds listeners; initValues seeds one slot and starts the class query, whose response
 * builds the DropDownPopup. Tapping a slot row stores its holder and CourseTime and shows the
 * three wheels; turning a wheel writes the chosen value both into that row's views and into the
 * CourseTime object. The OK button posts the class, course and serialized slots if the stored role
 * permits.
 */
package com.talbetec.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.bridatix.volley.toolbox.JsonObjectPostRequest;
import com.talbetec.R;
import com.talbetec.adapter.AddTimeAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.CourseTime;
import com.talbetec.modle.ListEduClass;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.AbstractWheelTextAdapter;
import com.talbetec.view.DropDownPopup;
import com.talbetec.view.OnWheelChangedListener;
import com.talbetec.view.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onItemClick is overloaded: the AdapterView version handles slot rows, and the View/Bundle
 * version receives the drop-down selection.
 */
public class AddCourse extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DropDownPopup.onDropDownItemListener {
    private static final String TAG = LogUtils.makeLogTag(AddCourse.class);
    private ImageButton btn_back;
    private ImageButton btn_ok;
    private TextView view_title;
    private TextView choose_class;
    private DropDownPopup pop;
    private RelativeLayout root;
    private String url;
    private WheelView day;
    private WheelView time_begin;
    private WheelView time_end;
    private LinearLayout change_time_layout;
    private String[] weekDay;
    private String[] courseTimeBeigin;
    private String[] courseTimeEnd;
    /**
     * Row holder of the last tapped slot; null until a row is tapped, so the wheel listeners do
     * nothing before that.
     */
    private AddTimeAdapter.TimeHolder holder;
    /**
     * Set when the user asks for the drop-down before any data has arrived, so the query response
     * opens it once it is built.
     */
    private boolean showEduClass = false;
    private int currentIndex = 0;
    private ListView courseTimeList;
    private AddTimeAdapter timeAdapter;
    /**
     * The adapter's own CourseTime for the tapped row; wheel changes mutate it in place, so
     * getTimeListString sees them.
     */
    private CourseTime currentTime;
    private List<CourseTime> timeList = new ArrayList<CourseTime>();
    private RequestQueue mQueue;
    private SharePreferenceUtil share;
    /**
     * classID and courseID stay null until a drop-down item is chosen, and are sent as they are.
     */
    private String classID;
    private String courseID;
    private EditText course_name;
    private LinearLayout layout_add_time;
    private LinearLayout layout_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A local instance used only to start crash reporting; the field of the same name is
        // assigned in initValues.
        SharePreferenceUtil share = new SharePreferenceUtil(AddCourse.this,
                Config.SHARE_FILE);
        CrittercismTool.initCrittercism(getApplicationContext(), share.getId(),
                share.getName());
        setContentView(R.layout.add_course);
        // Views must be found before initValues and bindEvent touch them.
        findViews();
        initValues();
        bindEvent();
    }

    @Override
    public void findViews() {
        view_title = (TextView) findViewById(R.id.view_title);
        btn_back = (ImageButton) findViewById(R.id.btn_fun_back);
        btn_ok = (ImageButton) findViewById(R.id.btn_fun_next);
        root = (RelativeLayout) findViewById(R.id.root);
        layout_submit = (LinearLayout) findViewById(R.id.layout_submit);
        change_time_layout = (LinearLayout) findViewById(R.id.change_time_layout);
        layout_add_time = (LinearLayout) findViewById(R.id.layout_add_time);
        choose_class = (TextView) findViewById(R.id.choose_class);
        course_name = (EditText) findViewById(R.id.course_name);
        courseTimeList = (ListView) findViewById(R.id.add_time_group);
        day = (WheelView) findViewById(R.id.day);
        time_begin = (WheelView) findViewById(R.id.time_begin);
        time_end = (WheelView) findViewById(R.id.time_end);
    }

    @Override
    public void initValues() {
        url = getString(R.string.http_schedule);
        mQueue = RequestManager.getRequestQueue();
        share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        view_title.setText(R.string.add_course);
        timeAdapter = new AddTimeAdapter(this);
        courseTimeList.setAdapter(timeAdapter);
        // The default slot matches the wheels' starting positions: day index 0, begin index 2 and
        // end index 3, each plus one, give "1", "3" and "4".
        CourseTime time = new CourseTime();
        time.setWeek("1");
        time.setTime_start("3");
        time.setTime_end("4");
        timeList.add(time);
        timeAdapter.setTimeList(timeList);
        initTimePickValues();
        // The class list is fetched right away so the drop-down is usually ready by the time the
        // user taps.
        queryEduClass();
    }

    @Override
    public void bindEvent() {
        btn_back.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        choose_class.setOnClickListener(this);
        root.setOnClickListener(this);
        setTimePickItemListener();
        layout_add_time.setOnClickListener(this);
        courseTimeList.setOnItemClickListener(this);
    }

    private void queryEduClass() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "320");
        // The user id from preferences is sent as "username".
        params.put("username", share.getId());
        GsonRequest<ListEduClass> request = new GsonRequest<ListEduClass>(
                Request.Method.POST, url, params, ListEduClass.class,
                dataSuccessListener(), dataErrorListener());
        mQueue.add(request);
        mQueue.start();
    }

    private Response.Listener<ListEduClass> dataSuccessListener() {
        return new Response.Listener<ListEduClass>() {
            @Override
            public void onResponse(ListEduClass response) {
                Log.v(TAG, "response =" + response);
                // Each successful response replaces pop with a drop-down twice as wide as the
                // anchor; it opens only if the user already tapped while pop was null.
                if (null != response) {
                    pop = new DropDownPopup(AddCourse.this,
                            response.getEduClassList(),
                            choose_class.getWidth() * 2, AddCourse.this);
                    if (showEduClass)
                        pop.showAsDropDown(choose_class, 0, 0);
                }
            }
        };
    }

    private Response.ErrorListener dataErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // pop stays null on failure, so the next tap on choose_class sends the query
                // again.
                Toast.makeText(AddCourse.this, R.string.load_data_error,
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "data failed ");
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                // A tap outside the list hides the wheel panel but leaves the row edits in place.
                if (change_time_layout.getVisibility() == View.VISIBLE) {
                    change_time_layout.setVisibility(View.GONE);
                }
                break;
            case R.id.choose_class:
                showChooseClassPopView();
                break;
            case R.id.layout_add_time:
                addCourseTime();
                break;
            case R.id.btn_fun_back:
                this.finish();
                break;
            case R.id.btn_fun_next:
                addCourse();
                break;
        }
    }

    /**
     * Shows the cached drop-down if there is one; otherwise it flags that it should open and
     * queries again.
     */
    private void showChooseClassPopView() {
        if (pop != null) {
            showEduClass = false;
            pop.showAsDropDown(choose_class, 0, 0);
        } else {
            showEduClass = true;
            queryEduClass();
        }
    }

    private void addCourse() {
        // Only a stored role of 2 may submit; any other role gets a toast and sends no request.
        if (share.getRole() == 2) {
            // Stays visible until either the success listener or the error listener hides it.
            layout_submit.setVisibility(View.VISIBLE);
            JsonObjectPostRequest request = new JsonObjectPostRequest(
                    Request.Method.POST, url, null, addCourseSuccessListener(),
                    addCourseErrorListener()) {

                // Parameters are built when Volley sends the request, so they carry the class,
                // course and slots as they are at that moment.
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("act", "312");
                    params.put("classID", classID);
                    params.put("courseID", courseID);
                    params.put("items", timeAdapter.getTimeListString());
                    params.put("username", share.getId());
                    return params;
                }
            };
            mQueue.add(request);
            mQueue.start();
        } else {
            Toast.makeText(AddCourse.this,
                    R.string.add_course_without_permission, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private Response.Listener<JSONObject> addCourseSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                layout_submit.setVisibility(View.GONE);
                try {
                    // A null response or a false "success" shows the failure toast; a missing or
                    // non-boolean "success" throws and shows the parse-error toast.
                    if (response != null && response.getBoolean("success"))
                        Toast.makeText(AddCourse.this,
                                R.string.add_course_success,
                                Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(AddCourse.this,
                                R.string.add_course_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(AddCourse.this, R.string.data_parse_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private Response.ErrorListener addCourseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                layout_submit.setVisibility(View.GONE);
                // Connection failures and time-outs get their own messages; every other
                // VolleyError falls back to the generic failure message.
                if (error instanceof NetworkError) {
                    Toast.makeText(AddCourse.this,
                            R.string.server_cannot_connent, Toast.LENGTH_SHORT)
                            .show();

                } else if (error instanceof TimeoutError) {
                    Toast.makeText(AddCourse.this, R.string.time_out,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AddCourse.this,
                            R.string.add_course_failed, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
    }

    /**
     * New slots use the same defaults as the first one and are appended to the adapter's list.
     */
    private void addCourseTime() {
        CourseTime time = new CourseTime();
        time.setWeek("1");
        time.setTime_start("3");
        time.setTime_end("4");
        timeAdapter.addTime(time);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The row's tag is cast to the adapter's holder; the wheels are not moved to that row's
        // values and keep their last positions.
        holder = (AddTimeAdapter.TimeHolder) view.getTag();
        currentIndex = position;
        currentTime = timeAdapter.getItem(position);
        change_time_layout.setVisibility(View.VISIBLE);
        Log.v(TAG, "currentIndex =" + currentIndex);

    }

    public void initTimePickValues() {
        // The three wheel labels come from string arrays; only the day wheel wraps around.
        weekDay = getResources().getStringArray(R.array.week);
        courseTimeBeigin = getResources()
                .getStringArray(R.array.course_time_begin);
        courseTimeEnd = getResources().getStringArray(R.array.course_time_end);
        CommendTextAdapter<String> adapter = new CommendTextAdapter<String>(
                AddCourse.this, weekDay);
        adapter.setTextSize(20);
        day.setViewAdapter(adapter);
        day.setCyclic(true);
        day.setCurrentItem(0);
        CommendTextAdapter<String> adapterTimeBeigin = new CommendTextAdapter<String>(
                AddCourse.this, courseTimeBeigin);
        adapterTimeBeigin.setTextSize(18);
        time_begin.setViewAdapter(adapterTimeBeigin);
        time_begin.setCurrentItem(2);
        CommendTextAdapter<String> adapterTimeEnd = new CommendTextAdapter<String>(
                AddCourse.this, courseTimeEnd);
        adapterTimeEnd.setTextSize(18);
        time_end.setViewAdapter(adapterTimeEnd);
        time_end.setCurrentItem(3);

    }

    private void setTimePickItemListener() {

        // Each listener turns the zero-based wheel index into a one-based string: index 4 is
        // stored as "5". The day label shows txt_week followed by weekDay at that index.
        day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (holder != null) {
                    holder.week_day.setText(getString(R.string.txt_week)
                            + weekDay[newValue]);
                    currentTime.setWeek((newValue + 1) + "");
                }
            }
        });

        time_begin.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (holder != null) {
                    holder.course_time_begin.setText(newValue + 1 + "");
                    currentTime.setTime_start((newValue + 1) + "");
                }
            }
        });
        time_end.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (holder != null) {
                    holder.course_time_end.setText(newValue + 1 + "");
                    currentTime.setTime_end((newValue + 1) + "");
                }
            }
        });

    }

    /**
     * Wheel adapter over an array; an index outside the array yields null, and non-CharSequence
     * items are shown through toString.
     */
    private class CommendTextAdapter<T> extends AbstractWheelTextAdapter {
        private T[] items;

        public CommendTextAdapter(Context context, T[] items) {
            super(context);
            this.items = items;
        }

        @Override
        public CharSequence getItemText(int index) {
            CharSequence sequence = null;
            if (index >= 0 && index < items.length) {
                T item = items[index];
                if (item instanceof CharSequence) {
                    sequence = (CharSequence) item;
                } else {
                    sequence = item.toString();
                }
            }
            return sequence;
        }

        @Override
        public int getItemsCount() {
            return items.length;
        }
    }

    /**
     * Drop-down selection callback; it copies the class and course ids and fills the two text
     * views from the Bundle, and any exception is only logged.
     */
    @Override
    public void onItemClick(View view, Bundle data) {
        Log.v(TAG, "data=" + data);
        if (null != data) {
            try {
                classID = data.getString("classID");
                courseID = data.getString("courseID");
                course_name.setText(data.getString("courseName"));
                choose_class.setText(data.getString("className"));

            } catch (Exception e) {
                Log.v(TAG, "Exception =" + e.getMessage());

            }
        }
    }

}
