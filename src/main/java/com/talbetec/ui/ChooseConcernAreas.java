/*
 * Lets the user pick topic labels from a sticky-header list filled from a server reply, and
 * returns the picked ids and names to the calling screen as comma-joined strings. onCreate runs
 * findViews, initValues and bindEvent in that order, and initValues both attaches the adapter and
 * sends the POST whose success listener fills that adapter. Checked state lives in
 * InterestedAreaAdapter: a row tap toggles it there, and the next button reads the adapter's
 * checked list to build the RESULT_OK intent. The back button and other exits leave the
 * RESULT_CANCELED that onStop sets.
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
import com.talbetec.adapter.InterestedAreaAdapter;
import com.talbetec.base.BaseActivity;
import com.talbetec.modle.Label;
import com.talbetec.modle.ListLabel;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.view.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for button clicks, list scrolls, row taps and header taps, so
 * every event arrives in this one instance.
 */
public class ChooseConcernAreas extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {

    private LinearLayout loadingView;
    private StickyListHeadersListView classificationList;

    private ImageButton fun_back, fun_next;
    private TextView view_title;

    private RequestQueue mQueue;
    private String url;

    private SharePreferenceUtil share;

    private InterestedAreaAdapter adapter;

    private String TAG = LogUtils.makeLogTag(ChooseConcernAreas.class);

    /**
     * Index of the first visible row. It is taken from the saved-state bundle in onCreate, applied
     * with setSelection in initValues, and updated by every onScroll.
     */
    private int firstVisible;
    private static final String KEY_LIST_POSITION = "KEY_LIST_POSITION";
    /**
     * Replaced in initValues by the "interest_class_id" extra, which is null when the caller sent
     * none. It is handed to the adapter together with the fetched labels.
     */
    private String interestClassID = "";

    /**
     * Filled from row taps and again in setDataReturn. Each list is sorted on its own, so index i
     * in one need not match index i in the other. The returned extras are built from the adapter's
     * checked list instead.
     */
    private ArrayList<String> checkedId;
    private ArrayList<String> checkedName;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local share only feeds the user id and name to the crash reporter. The share field
        // is set separately in initValues.
        SharePreferenceUtil share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
        setContentView(R.layout.choose_concern_areas);
        // On a fresh start there is no bundle, so firstVisible stays 0 and the list opens at the
        // top.
        if (savedInstanceState != null) {
            firstVisible = savedInstanceState.getInt(KEY_LIST_POSITION);
        }
        // The order matters: initValues uses the views looked up here, and bindEvent attaches
        // listeners to them.
        findViews();
        initValues();
        bindEvent();
    }

    @Override
    public void findViews() {
        fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
        fun_next = (ImageButton) findViewById(R.id.btn_fun_next);
        view_title = (TextView) findViewById(R.id.view_title);
        classificationList = (StickyListHeadersListView) findViewById(R.id.class_list);
        loadingView = (LinearLayout) findViewById(R.id.loading);
    }

    @Override
    public void initValues() {
        mQueue = RequestManager.getRequestQueue();
        url = getString(R.string.http_topic);
        share = new SharePreferenceUtil(this, Config.SHARE_FILE);
        view_title.setText(R.string.chooser_concern_areas);
        fun_next.setVisibility(View.VISIBLE);
        interestClassID = getIntent().getStringExtra("interest_class_id");
        checkedId = new ArrayList<String>();
        checkedName = new ArrayList<String>();
        adapter = new InterestedAreaAdapter(this);
        classificationList.setAdapter(adapter);
        // The saved row is applied after setAdapter so the list has an adapter to position
        // against.
        classificationList.setSelection(firstVisible);
        classificationList.setDrawingListUnderStickyHeader(true);
        // The fetch is sent last, once the adapter exists for the success listener to fill.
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
     * Posts a form with act=220 and the stored user id. GsonRequest parses the reply into
     * ListLabel and calls either dataSuccessListener or dataErrorListener.
     */
    private void loadLabelList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "220");
        params.put("username", share.getId());
        GsonRequest<ListLabel> request = new GsonRequest<ListLabel>(Request.Method.POST, url, params, ListLabel.class, dataSuccessListener(), dataErrorListener());
        mQueue.add(request);
        mQueue.start();
    }

    private Response.Listener<ListLabel> dataSuccessListener() {
        return new Response.Listener<ListLabel>() {
            @Override
            public void onResponse(ListLabel response) {
                loadingView.setVisibility(View.GONE);
                Log.v(TAG, "response =" + response);
                // A null parse leaves the adapter as it was and only shows a toast.
                if (response != null) {
                    adapter.setClassList(response.getLabelList(), interestClassID);
                } else {
                    Toast.makeText(ChooseConcernAreas.this, R.string.query_interest_class_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private Response.ErrorListener dataErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the loading view is made visible rather than hidden, so it stays on
                // screen behind the error toast.
                loadingView.setVisibility(View.VISIBLE);
                Toast.makeText(ChooseConcernAreas.this, R.string.load_data_error, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "data failed ");
            }
        };
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header,
                              int itemPosition, long headerId, boolean currentlySticky) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setItemChecked toggles the row inside the adapter. When it returns a child label, that
        // label's id and name are recorded.
        Label.ChildLabel child = adapter.setItemChecked(position);
        if (child != null) {
            checkedId.add(child.getId());
            checkedName.add(child.getName());
        }

        // Both lists are re-sorted after every tap, each independently of the other.
        Sort(checkedId);
        Sort(checkedName);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the latest top row so that setSelection in initValues can reapply it.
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
                // The result must be set before finish(), because finishing delivers whatever
                // result is current at that moment.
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
        // Produces "id1,id2,…" and "name1,name2,…" with a comma only between entries. Checked ids
        // "3" and "7" give "3,7", one id "3" gives "3", and no checked rows give "" while still
        // returning RESULT_OK.
        StringBuilder interestClassID = new StringBuilder();
        StringBuilder interestClassName = new StringBuilder();
        List<Label.ChildLabel> checkedList = adapter.getCheckedItemList();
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
        intent.putExtra("concern_areas_id", interestClassID.toString());
        intent.putExtra("concern_areas_name", interestClassName.toString());
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Sorts in place with a case-insensitive bubble sort and returns the same list. Each pass
     * carries the largest remaining string to index y-1, then y shrinks. Trace for ["b","A","c"]:
     * "b" vs "A" swaps to give ["A","b","c"], and the next pass finds no swap. Because of >=,
     * neighbours that are equal ignoring case are swapped too, so their order is not kept. Lists
     * of size 0 or 1 skip the loop. A null element makes compareToIgnoreCase throw.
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
