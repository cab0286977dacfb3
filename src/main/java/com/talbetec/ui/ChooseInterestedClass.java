/*
 * Lets the user pick interest classes from a sticky-header list fetched from the server, and
 * returns the picked ids and names as comma-joined strings. onCreate calls findViews, initValues
 * and bindEvent in order, and initValues attaches InterestedClassAdapter and posts the act=440
 * request whose success listener fills it. A row tap only toggles checked state inside the
 * adapter. The next button turns the adapter's checked list into a RESULT_OK intent and finishes,
 * while onStop leaves RESULT_CANCELED for other exits.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.talbetec.adapter.InterestedClassAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.InterestedClass;
import com.talbetec.modle.ListInterestedClass;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseInterestedClass extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

    private LinearLayout loadingView;
    private StickyListHeadersListView classificationList;

    private ImageButton fun_back, fun_next;
    private TextView view_title;

    private RequestQueue mQueue;
    private String url;

    private SharePreferenceUtil share;

    private InterestedClassAdapter adapter;

    /**
     * First visible row. It is restored from the saved-state bundle, applied with setSelection,
     * and refreshed by every onScroll.
     */
    private int firstVisible;
    private static final String KEY_LIST_POSITION = "KEY_LIST_POSITION";
    /**
     * Holds the "interest_class_id" extra, which is null if the caller sent none. setDataReturn
     * writes the result under that same key, so a caller can pass an earlier answer back in.
     */
    private String interestClassID = "";

    /**
     * Filled only in setDataReturn and sorted separately, so the two lists do not stay
     * index-aligned. The intent extras come from the adapter's checked list, not from these lists.
     */
    private ArrayList<String> checkedId;
    private ArrayList<String> checkedName;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A local share used only to give the crash reporter the stored user id and name.
        SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
        setContentView(R.layout.choose_interested_class);
        // With no saved bundle, firstVisible keeps its default 0.
        if (savedInstanceState != null) {
            firstVisible = savedInstanceState.getInt(KEY_LIST_POSITION);
        }
        // initValues needs the views found by findViews, and bindEvent needs both, so the three
        // calls must keep this order.
        findViews();
        initValues();
        bindEvent();
    }

    @Override
    public void findViews() {
        fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
        fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
        view_title = (TextView) findViewById(R.id.view_title);
        // No loading view is looked up here, so loadingView stays null and both network listeners
        // check it before use.
        classificationList = (StickyListHeadersListView) findViewById(R.id.class_list);
    }

    @Override
    public void initValues() {
        mQueue = RequestManager.getRequestQueue();
        url = getString(R.string.http_study_space);
        share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        view_title.setText(R.string.chooser_interest_class);
        // getStringExtra returns null when the extra is absent, and that null is passed to
        // setClassList as is.
        interestClassID = getIntent().getStringExtra("interest_class_id");
        checkedId = new ArrayList<String>();
        checkedName = new ArrayList<String>();
        adapter = new InterestedClassAdapter(this);
        classificationList.setAdapter(adapter);
        classificationList.setSelection(firstVisible);
        classificationList.setDrawingListUnderStickyHeader(true);
        // The request is sent after the adapter is attached, because the success listener writes
        // straight into it.
        loadLabelList();
    }

    @Override
    public void bindEvent() {
        fun_back.setOnClickListener(this);
        fun_next.setOnClickListener(this);
        classificationList.setOnScrollListener(this);
        classificationList.setOnItemClickListener(this);
        classificationList.setOnHeaderClickListener(this);
    }

    /**
     * Posts act=440 with the stored user id to the study-space URL. GsonRequest parses the reply
     * into ListInterestedClass for the success listener, and any Volley failure goes to the error
     * listener.
     */
    private void loadLabelList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "440");
        params.put("username", share.getId());
        GsonRequest<ListInterestedClass> request = new GsonRequest<ListInterestedClass>(Request.Method.POST, url, params, ListInterestedClass.class, dataSuccessListener(), dataErrorListener());
        mQueue.add(request);
        mQueue.start();
    }

    private Response.Listener<ListInterestedClass> dataSuccessListener() {
        return new Response.Listener<ListInterestedClass>() {
            @Override
            public void onResponse(ListInterestedClass response) {
                // loadingView is never bound in this screen
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // A null parse leaves the list unchanged and shows the query-failed toast.
                if (response != null) {
                    adapter.setClassList(response.getIClassList(), interestClassID);
                } else {
                    Toast.makeText(ChooseInterestedClass.this, R.string.query_interest_class_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private Response.ErrorListener dataErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                // Unlike a null reply, a transport or parse error shows the generic load-error
                // toast.
                Toast.makeText(ChooseInterestedClass.this, R.string.load_data_error, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header,
                              int itemPosition, long headerId, boolean currentlySticky) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // All selection state lives in the adapter. This screen keeps no separate record of taps,
        // and the return value from setItemChecked is not used.
        adapter.setItemChecked(position);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Saved so the position can be reapplied through setSelection.
        firstVisible = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fun_back:
                finish();
                break;
            case R.id.btn_fun_next:
                // setDataReturn must run before finish() so the checked classes go back with
                // RESULT_OK.
                setDataReturn();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sets RESULT_CANCELED on every stop, so leaving later by back returns no choice; the next
     * button sets its own result before it finishes.
     */
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
    }

    private void setDataReturn() {
        // These local builders hide the interestClassID field inside this method. Entries are
        // joined with commas only between them: ids "12", "5" and "9" give "12,5,9", and an empty
        // checked list gives "" with RESULT_OK.
        StringBuilder interestClassID = new StringBuilder();
        StringBuilder interestClassName = new StringBuilder();
        List<InterestedClass.InterestedChild> checkedList = adapter.getCheckedItemList();
        for (int i = 0; i < checkedList.size(); i++) {
            checkedId.add(checkedList.get(i).getId());
            checkedName.add(checkedList.get(i).getName());
            if (i == checkedList.size() - 1) {
                interestClassID.append(checkedList.get(i).getId());
                interestClassName.append(checkedList.get(i).getName());
            } else {
                interestClassID.append(checkedList.get(i).getId()).append(",");
                interestClassName.append(checkedList.get(i).getName()).append(",");
            }
        }

        Sort(checkedId);
        Sort(checkedName);

        Log.v("TAG", "interestClassID =" + interestClassID.toString());
        Log.v("TAG", "interestClassName =" + interestClassName.toString());
        Intent intent = new Intent();
        intent.putExtra("interest_class_id", interestClassID.toString());
        intent.putExtra("interest_class_name", interestClassName.toString());
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * In-place, case-insensitive bubble sort that returns the list it was given. After each pass
     * the largest remaining string sits at index y-1, and y drops by one. For ["c","B","a"], pass
     * one gives ["B","a","c"] and pass two gives ["a","B","c"]. Equal-ignoring-case neighbours are
     * swapped as well, so their relative order is not preserved. A null element makes the
     * comparison throw.
     */
    public ArrayList<String> Sort(ArrayList<String> arr) {
        int x = 0, y = arr.size(), i;

        String current, next;
        for (x = 0; x < (arr.size() - 1); x++) {
            for (i = 0; i < y - 1; i++) {
                current = arr.get(i);
                next = arr.get(i + 1);

                if (current.compareToIgnoreCase(next) >= 0) {
                    arr.set(i, next);
                    arr.set(i + 1, current);
                }
            }
            y--;
        }
        return arr;
    }
}
