/*
 * Shows the members of one class, grouped in an expandable list, and opens a one-to-one chat when
 * a member is tapped. The caller supplies the class id in the "classId" extra and the title in
 * "ClassName". initValues attaches ClassAdapter and posts the act=101 request. The success
 * listener hands the reply's groups to the adapter, and onChildClick reads members back from the
 * same adapter. The next button is hidden, so back is the only button handled.
 */
package com.talbetec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridatix.util.RequestManager;
import com.bridatix.volley.toolbox.GsonRequest;
import com.talbetec.R;
import com.talbetec.adapter.ClassAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.OrgStructEntity;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.HashMap;
import java.util.Map;

public class ClassActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Shown while members load, and hidden by both the success and the error listener.
     */
    private LinearLayout loadingView;
    private ExpandableListView friends;
    private ImageButton fun_back, fun_next;
    private TextView view_title;

    private ClassAdapter adapter;

    /**
     * The field is set in initValues, and loadClassMembers reads the user id from it. The share
     * created in onCreate is a separate local object.
     */
    private SharePreferenceUtil share;

    private String classId, url;

    private String TAG = LogUtils.makeLogTag(ClassActivity.class);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only to tag crash reports with the stored user id and name.
        SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
        setContentView(R.layout.class_layout);
        // findViews must run first because initValues sets the title and adapter on the views it
        // finds.
        findViews();
        initValues();
        bindEvent();
    }

    @Override
    public void findViews() {
        friends = (ExpandableListView) findViewById(R.id.friendlist);
        fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
        fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
        view_title = (TextView) findViewById(R.id.view_title);
        loadingView = (LinearLayout) findViewById(R.id.loading);

        // classId is read here and again in initValues, and both reads take the same extra.
        classId = getIntent().getStringExtra("classId");
    }

    @Override
    public void initValues() {
        url = getString(R.string.http_struct);
        view_title.setText(getIntent().getStringExtra("ClassName"));
        share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        classId = getIntent().getStringExtra("classId");
        // INVISIBLE hides the next button but keeps its space, so the title bar layout stays as it
        // is.
        fun_next.setVisibility(View.INVISIBLE);
        adapter = new ClassAdapter(this);
        friends.setAdapter(adapter);
        loadClassMembers();
    }

    @Override
    public void bindEvent() {
        fun_back.setOnClickListener(this);
        friends.setOnChildClickListener(this);
    }

    /**
     * Posts act=101 with the class id and the stored user id. GsonRequest parses the reply into
     * ListStructClass and passes it to one of the two listeners.
     */
    public void loadClassMembers() {
        RequestQueue mQueue = RequestManager.getRequestQueue();

        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "101");
        params.put("id", classId);
        params.put("username", share.getId());

        GsonRequest<OrgStructEntity.ListStructClass> request = new GsonRequest<OrgStructEntity.ListStructClass>(Request.Method.POST, url, params, OrgStructEntity.ListStructClass.class, dataSuccessListener(), dataErrorListener());

        Log.v(TAG, "request =" + request.toString());


        mQueue.add(request);
        mQueue.start();
    }

    private Response.Listener<OrgStructEntity.ListStructClass> dataSuccessListener() {
        return new Response.Listener<OrgStructEntity.ListStructClass>() {
            @Override
            public void onResponse(OrgStructEntity.ListStructClass response) {
                loadingView.setVisibility(View.GONE);
                // The reply must be non-null and report isSuccess(). Otherwise the adapter keeps
                // its current data and a load-error toast appears.
                if (response != null && response.isSuccess()) {
                    adapter.updateData(response.getClassGroup());
                } else {
                    Toast.makeText(ClassActivity.this, R.string.load_data_error,

                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private Response.ErrorListener dataErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading view is hidden here too, so a failed load shows an empty list with a
                // toast.
                loadingView.setVisibility(View.GONE);
                Toast.makeText(ClassActivity.this, R.string.load_data_error,
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "data failed ");
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fun_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The member is looked up in the adapter by group and child position. That adapter was
        // filled from getClassGroup.
        OrgStructEntity.ClassMember child = adapter.getChild(groupPosition, childPosition);
        if (child != null) {
            Intent intent = new Intent(this, SingleChatActivity.class);
            // The chat screen receives the member's username as "userId" and the member's display
            // name as "userName".
            intent.putExtra("userId", child.getUsername());
            intent.putExtra("userName", child.getName());
            startActivity(intent);
        }
        // Returning true marks the click as handled whether or not a member was found.
        return true;

    }
}
