/*
 * Shows a student's push history as a list that grows ten records at a time. The student comes
 * from the launching intent's "student" extra and is saved and restored under "stusave". onCreate
 * builds the views and loads the first page. Pulling from the list's end, or onReload, starts
 * another LoadHistoryTask, which queries LbsDataManager in the background and appends the results
 * to historyList, the list the adapter shows. Each request uses the current size of historyList as
 * its offset, so each page continues from the rows already shown.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.ui.adapter.PushHistoryAdapter;

import java.util.ArrayList;

public class PushHistoryActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>  {
    private static final String TAG = "PushHistoryActivity";
    private PingAnTongUserTable student;

    private ListView listView;
    private PullToRefreshListView pullRefreshListView;
    private PushHistoryAdapter adapter;

    private ArrayList<SettingResultTable> historyList = new ArrayList<SettingResultTable>();

    // Loads one page of push history; params are (offset, limit)
    private class LoadHistoryTask extends FixedAsyncTask {
        /**
         * Kept so that showResults can tell whether an empty result was for the first page.
         */
        public Integer offset;

        /**
         * Returns null if the casts or the query throw, and showResults treats that the same as an
         * empty page.
         */
        protected ArrayList<SettingResultTable> loadInBackground(Object... params) {
            ArrayList<SettingResultTable> result = null;
            try {
                offset = (Integer) params[0];
                int limit = (Integer) params[1];
                LbsDataManager lm = LbsDataManager.getInstance(PushHistoryActivity.this);
                result = lm.getPushHistory(student, offset, limit);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(e.getMessage());
            }
            return result;
        }
        
        protected void showResults(ArrayList<SettingResultTable> result) {
            // Ends the pull-to-refresh animation first, so it stops even when nothing was loaded.
            pullRefreshListView.onRefreshComplete();
            if(result == null || result.size() == 0) {
                // Only an empty first page (offset 0) replaces the list with the "nothing" view.
                // An empty later page leaves the rows already shown in place.
                if(offset == 0) {
                    findViewById(R.id.push_nothing).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } else {
                appendHistory(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((ArrayList<SettingResultTable>) result);
        }
    }

    private void appendHistory(ArrayList<SettingResultTable> history) {
        int oldSize = historyList.size();
        historyList.addAll(history);
        adapter.notifyDataSetChanged();
        // Scrolls to the first new row. For example, with 10 old rows and 10 new ones, the
        // selection moves to index 10.
        listView.setSelection(oldSize);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title)).setText(getResources()
                .getString(R.string.pushhistory) + "(" + student.getCardname() + ")");
        pullRefreshListView = (PullToRefreshListView) findViewById(R.id.push_list);
        setupListView();
    }

    private void setupListView() {
        // With PULL_FROM_END, pulling up at the bottom calls onRefresh, which loads the next page
        // and does not reload the list.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullRefreshListView.setOnRefreshListener(this);

        listView = pullRefreshListView.getRefreshableView();
        // The adapter is built over historyList itself, so every change to that list is followed
        // by notifyDataSetChanged.
        adapter = new PushHistoryAdapter(PushHistoryActivity.this, historyList);
        listView.setAdapter(adapter);
    }

    private void loadNextPage() {
        new LoadHistoryTask().execute(historyList.size(), 10);
    }

    @Override
    protected void onReload() {
        // Clearing the list first makes the offset 0, so the reload starts again from the first
        // page.
        historyList.clear();
        adapter.notifyDataSetChanged();
        new LoadHistoryTask().execute(historyList.size(), 10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_push_history);
        Intent intent = getIntent();
        // initViews reads the student's card name right after this, so student has to be set here
        // before views are built.
        if(intent.hasExtra("student")) {
            student = (PingAnTongUserTable) intent.getSerializableExtra("student");
        }

        initViews();
        setupTitleBar();
        loadNextPage();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadHistoryTask().execute(historyList.size(), 10);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the student so that onRestoreInstanceState can read it back under the same
        // "stusave" key.
        outState.putSerializable("stusave", student);
    }
}
