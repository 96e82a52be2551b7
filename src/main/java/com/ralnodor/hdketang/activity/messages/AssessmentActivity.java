/*
 * Shows a history list of messages whose type comes from the intent, with a header hint and an
 * empty-state view. HistoryPresenter loads into the shared HistoryListWapper, whose items list is
 * the same one the adapter displays, and then calls back onDataLoaded or refreshList. Loading
 * restarts on every resume with the list cleared, and pulling from the end or onLoadMore asks for
 * more. Only one load Subscription runs at a time, and it is unsubscribed in onDestroy.
 */
package com.ralnodor.hdketang.activity.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.adapter.AssessmentHistoryAdapter;
import com.ralnodor.hdketang.adapter.listener.ItemActionListener;
import com.ralnodor.hdketang.contact.history.HistoryModel;
import com.ralnodor.hdketang.contact.history.HistoryPresenter;
import com.ralnodor.hdketang.contact.history.HistoryView;
import com.ralnodor.hdketang.entity.HistoryListWapper;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;

/**
 * 测评反馈
 */
public class AssessmentActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>, HistoryView {
    /**
     * The items list inside this wrapper is handed to the adapter in initListView and filled by
     * the presenter, so changes show up after notifyDataSetChanged.
     */
    private HistoryListWapper<Message> messages = new HistoryListWapper<Message>();
    private PullToRefreshListView listView;
    private AssessmentHistoryAdapter adapter;
    private boolean isTeacher = false;
    private TextView emptyHint;
    private ListView listContent;
    private RelativeLayout emptyLayout;
    private int messageType;
    private String title;
    private User currentUser;
    private HistoryPresenter messagePresenter;
    private AudioPlayer pollTask;

    /**
     * A non-null subscription that is still subscribed marks a load in progress. loadMessages
     * skips new loads while that holds.
     */
    private Subscription loadTask;

    /**
     * iscieared empties the shared list only when a new load starts; while a load is already
     * running nothing is cleared. Exceptions are only printed.
     */
    private void loadMessages(boolean isInit, boolean iscieared) {
        try {
            if (loadTask != null && !loadTask.isUnsubscribed()) {
                Logger.logError("刷新任务正在进行，不再刷新");
            } else {
                if (iscieared && messages.items != null) {
                    messages.items.clear();
                    adapter.notifyDataSetChanged();
                }
                // The presenter writes into messages and keeps the Subscription, which is stored
                // so later calls and onDestroy can check it.
                loadTask = messagePresenter.loadHistory(isInit, messages, messageType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private ItemActionListener adapterListener = new ItemActionListener() {

        @Override
        public void onItemAction(View parent, View current, Integer position, Object data) {

        }
    };

    /**
     * Without extras, messageType stays 0 and title stays null. The title falls back to "测评反馈"
     * only when the extras exist but lack "title".
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            messageType = getIntent().getExtras().getInt("message_type");
            title = getIntent().getExtras().getString("title", "测评反馈");
            clearNotification(messageType);
        }
    }

    /**
     * Only pulling from the end is enabled, and it calls onRefresh.
     */
    private void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.msg_list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(this);
        listContent = listView.getRefreshableView();
        ((TextView) findViewById(R.id.tv_header)).setText(R.string.hint_assessment_feedback);
        adapter = new AssessmentHistoryAdapter(this, messages.items, adapterListener);
        listContent.setAdapter(adapter);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_content);
        emptyHint = (TextView) findViewById(R.id.tv_content);
    }

    /**
     * Also creates the presenter, the current user and the audio player. onCreate runs it after
     * readIntentExtras, so the title is already known.
     */
    private void initToolbar() {
        isTeacher = UserDbUtil.getCurrentUser(this).isTeacher();
        ((TextView) findViewById(R.id.title)).setText(title);
        ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messagePresenter = new HistoryPresenter(new HistoryModel(), this);
        currentUser = UserDbUtil.getCurrentUser(this);
        pollTask = new AudioPlayer(this);

    }

    /**
     * Besides toggling the views, a non-empty list makes the presenter handle the first item
     * through showItem. The empty-state hint depends on whether the current user is a teacher.
     */
    private void updateEmptyView() {
        if (messages != null && messages.items.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);

            if (currentUser.isTeacher()) {
                emptyHint.setText(R.string.hint_teacher_empty_hw);
            } else {
                emptyHint.setText(R.string.hint_parent_empty_hw);
            }
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            messagePresenter.showItem(this, messages.items.get(0), messages);
        }
    }

    @Override
    public void showLoading() {
        showProgressDialog(R.string.waiting);
    }

    @Override
    public void showError(VolleyError error) {
        showToast(new ErrorMessageHelper().getErrorMessage(getActivityContext(), error));
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void onDataLoaded(boolean isServerData) {
        // Stops the pull indicator first, so it is reset even when no new items arrived.
        listView.onRefreshComplete();
        // The end-of-load toast appears only for server data on a non-empty list.
        if (isServerData && messages != null && messages.items.size() > 0) {
            showToast(getResources().getString(R.string.hw_load_end));
        }

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onLoadMore() {
        // Passes isInit false, unlike onRefresh and onResume, and never clears the list.
        loadMessages(false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hw_history);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        readIntentExtras();
        initToolbar();
        initListView();
    }


    @Override
    protected void onDestroy() {
        // Cancels a load still running so the presenter does not call back into a destroyed
        // activity.
        if (loadTask != null && !loadTask.isUnsubscribed()) {
            loadTask.unsubscribe();
        }
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity restarts itself with the new intent, so onCreate reads the new extras from
        // the start.
        clearNotification(messageType);
        finish();
        startActivity(intent);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull from the end appends the next older page to the items already shown.
        loadMessages(true, false);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen clears the list and reloads it, unless a load is already
        // running.
        loadMessages(true, true);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any audio playback when the screen leaves the foreground.
        if (pollTask != null)
            pollTask.stop();
    }

}
