/*
 * Lists a user's homework history in a pull-to-refresh list and opens the matching submit,
 * grading, reminder or web view when an entry is tapped. Entries are loaded through
 * HwContentPresenter into contentList, whose items list the adapter shares. Each load is held as a
 * Subscription so that only one runs at a time. The tapped entry is kept in selectedContent, and
 * onResume either refreshes just that entry or reloads the whole list when it is null, as on first
 * entry. A broadcast forces a full reload. The EventBus result of the login started by
 * openHomework arrives in onEvent while the activity is resumed.
 */
package com.ralnodor.hdketang.activity.homework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.HwHistoryAdapter;
import com.ralnodor.hdketang.adapter.callback.HomeworkItemListener;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.history.status.HWStatusView;
import com.ralnodor.hdketang.homework.content.mvp.HomeworkModel;
import com.ralnodor.hdketang.homework.content.mvp.HwContentPresenter;
import com.ralnodor.hdketang.homework.content.mvp.HwContentView;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.util.ArrayList;
import java.util.List;

public class HWHistoryActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>, HwContentView, HWStatusView {
    private HwHistoryAdapter adapter;
    private AudioPlayer audioPlayer;
    /**
     * Its items list is passed to the adapter in initViews, so the adapter shows whatever the
     * presenter writes here.
     */
    private CircleListWapper<HWContent> contentList = new CircleListWapper<>();
    private User currentUser;
    private TextView emptyText;
    private RelativeLayout emptyLayout;
    /**
     * Read from the stored user in initToolbar; it chooses the load path, header text, toolbar
     * button and what a tap opens.
     */
    private boolean isTeacher = false;
    /**
     * Holds the running load; while it is still subscribed, loadHistory starts no new one.
     */
    private Subscription loadTask;
    private ListView listView;
    private int messageType;
    private HwContentPresenter presenter;
    private PullToRefreshListView refreshList;
    /**
     * Null means the next onResume reloads the whole list; a non-null value limits that onResume
     * to refreshing the one entry.
     */
    private HWContent selectedContent = null;
    private String title;
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forces a full reload from the first page.
            HWHistoryActivity.this.loadHistory(true, true);
        }
    };
    private HomeworkItemListener itemListener = new HomeworkItemListener() {
        @Override
        public void onRemindClick(HWContent content) {
            // Only teachers can send reminders; other users' taps do nothing.
            if (HWHistoryActivity.this.isTeacher) {
                if (content != null && content.contentStatus != null) {
                    Intent intent = new Intent(HWHistoryActivity.this, HWRemindActivity.class);
                    intent.putExtra("title", "一键催交");
                    intent.putExtra("message", content);
                    HWHistoryActivity.this.startActivity(intent);
                    // Stored so that the return to this activity refreshes the reminded entry.
                    HWHistoryActivity.this.selectedContent = content;
                    return;
                }
                HWHistoryActivity.this.showToast(HWHistoryActivity.this.getString(R.string.toast_no_hw_statu));
            }
        }

        @Override
        public void onContentClick(HWContent content) {
            Intent intent;
            try {
                if (HWHistoryActivity.this.isTeacher) {
                    // With no submissions there is nothing to grade, so a toast shows and
                    // selectedContent stays as it was.
                    if (content.submit_num == 0) {
                        HWHistoryActivity.this.showToast(HWHistoryActivity.this.getString(R.string.toast_no_hw_submit));
                        return;
                    }
                    intent = new Intent(HWHistoryActivity.this, HWCircleActivity.class);
                    intent.putExtra("title", "批改作业");
                    intent.putExtra("message", content);
                    HWHistoryActivity.this.startActivity(intent);
                } else if (content.getMessage_type() == 18) {
                    HWHistoryActivity.this.openHomework(content);
                } else {
                    // A submitted entry opens the circle view and an unsubmitted one opens the
                    // submit screen.
                    if (content.isSubmit()) {
                        intent = new Intent(HWHistoryActivity.this, HWCircleActivity.class);
                        intent.putExtra("title", "查看作业");
                    } else {
                        intent = new Intent(HWHistoryActivity.this, HWSubmitActivity.class);
                        intent.putExtra("title", "提交作业");
                    }
                    intent.putExtra("message", content);
                    HWHistoryActivity.this.startActivity(intent);
                }
                HWHistoryActivity.this.selectedContent = content;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAttachClick(View view, View holder, Integer position, Object data) {
            AttachDescription description = (AttachDescription) data;
            switch (holder.getId()) {
                case R.id.ll_voice_layout:
                    ImageButton voice = (ImageButton) holder.findViewById(R.id.ib_voice_anim);
                    // The voice row animates its inner ImageButton while source_url plays.
                    HWHistoryActivity.this.audioPlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                    HWHistoryActivity.this.audioPlayer.play(description.source_url, voice);
                    return;
                case R.id.iv_send_notice_img:
                    ActivityHelper.openImagePreview(HWHistoryActivity.this.getActivityContext(), 0, view.getTag(), position.intValue());
                    // A non-null placeholder keeps the return from the preview from triggering a
                    // full reload in refreshSelected.
                    HWHistoryActivity.this.selectedContent = new HWContent();
                    return;
                case R.id.ib_send_notice_audio:
                    // Here the tapped holder is the ImageButton itself.
                    HWHistoryActivity.this.audioPlayer.play(description.source_url, (ImageButton) holder);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void notifyDataChanged() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hw_history);
        // The keyboard stays hidden on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run first, because initToolbar reads the title and messageType and builds the
        // presenter with that message type.
        readIntentExtras();
        // Must run before initViews, which reads the isTeacher value set here.
        initToolbar();
        initViews();
        // Unregistered in onDestroy, which pairs with this call in onCreate.
        registerReceiver(this.reloadReceiver, new IntentFilter("homework.reloadBroadcast"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.reloadReceiver);
        // Stops a load still running so its results are not delivered after the activity is gone.
        if (this.loadTask != null && !this.loadTask.isUnsubscribed()) {
            this.loadTask.unsubscribe();
        }
    }

    public void onEvent(MessageEvent event) {
        // Closes the dialog shown by openHomework or the teacher's toolbar button before opening
        // the URL or showing the message.
        dismissProgressDialog();
        if (event.success && event.url != null) {
            openActivity(UXinPublicWebActivity.class, event.url);
        } else if (!TextUtils.isEmpty(event.message)) {
            showToast(event.message);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears the notification for the current type, then restarts the activity so onCreate
        // reads the new intent's extras.
        clearNotification(this.messageType);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register in onResume, so login results arrive only while the activity is
        // resumed.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_START:
                // Pulling down reloads the first page without forcing; pulling up loads older
                // entries.
                loadHistory(false, true);
                return;
            case PULL_FROM_END:
                loadHistory(false, false);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onLoadMore() {
        loadHistory(false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first entry selectedContent is null, so this is where the initial full load happens.
        refreshSelected();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.audioPlayer != null) {
            this.audioPlayer.stop();
        }
    }

    private void openHomework(HWContent hwContent) {
        // Needs an attach_json value to pass as the URL; with a null entry or an empty attach_json
        // a failure toast is shown instead.
        if (hwContent != null && !TextUtils.isEmpty(hwContent.attach_json)) {
            if (hwContent.is_submit == 1) {
                // Submitted entries have their batch marked read in the local repository.
                new HwContentRepository().updateReadByBatch(hwContent.batch_id, 1);
            }
            Bundle bundle = new Bundle();
            bundle.putString("url", hwContent.attach_json);
            bundle.putInt("mType", 4121);
            showProgressDialog(R.string.waiting);
            // The login result comes back as a MessageEvent in onEvent, which dismisses the dialog
            // shown just above.
            new AccountManager(getActivityContext(), bundle).login();
            return;
        }
        showToast("作业查看失败，请刷新后重试！");
    }

    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            // Without extras, messageType keeps its default of 0 and title stays null.
            this.messageType = getIntent().getExtras().getInt("message_type");
            this.title = getIntent().getExtras().getString("title");
            clearNotification(this.messageType);
        }
    }

    private void loadHistory(boolean forceRef, boolean firstPage) {
        try {
            // Only one load runs at a time; a new one starts when there is no task or loadTask.isUnsubscribed()
            // returns true.
            if (this.loadTask == null || this.loadTask.isUnsubscribed()) {
                // A first-page load clears the list and redraws it before the request.
                if (firstPage && this.contentList.items != null) {
                    this.contentList.items.clear();
                    this.adapter.notifyDataSetChanged();
                }
                if (this.isTeacher) {
                    // Teachers always use loadOldData, even for the first page; only parents use
                    // loadFirstPage.
                    this.loadTask = this.presenter.loadOldData(forceRef, this.contentList, this.messageType);
                } else if (firstPage) {
                    this.loadTask = this.presenter.loadFirstPage(forceRef, this.contentList, this.messageType);
                } else {
                    this.loadTask = this.presenter.loadOldData(forceRef, this.contentList, this.messageType);
                }
            } else {
                Logger.logError("刷新任务正在进行，不再刷新");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSelected() {
        // An entry with an empty message_id cannot be refreshed, so nothing is done; a null one
        // triggers a full reload instead.
        if (this.selectedContent == null || TextUtils.isEmpty(this.selectedContent.message_id)) {
            if (this.selectedContent == null) {
                loadHistory(true, true);
                return;
            }
            return;
        }
        List<HWContent> subContents = new ArrayList<>();
        subContents.add(this.selectedContent);
        // The entry's type picks the refresh call: type 18 uses refreshBatchItems, type 16 uses
        // refreshOldBatchItems, and any other type uses updateStatus.
        if (this.selectedContent.getMessage_type() == 18) {
            this.presenter.refreshBatchItems(this.contentList, subContents);
        } else if (this.selectedContent.getMessage_type() == 16) {
            this.presenter.refreshOldBatchItems(this.contentList, subContents);
        } else {
            this.presenter.updateStatus(this.contentList, subContents, true);
        }
    }

    @Override
    public void onUpdateSucceeded() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void showLoading() {
        showLoadingTitle();
    }

    @Override
    public void showTitle() {
        restoreTitle(this.title);
    }

    @Override
    public void showEmptyView(boolean loadMore) {
        try {
            // Stops the pull indicator before the list is redrawn.
            this.refreshList.onRefreshComplete();
            // The end-of-list toast shows only on a load-more that finds nothing new while some
            // entries are already shown.
            if (loadMore && this.contentList != null && this.contentList.items.size() > 0) {
                showToast(getResources().getString(R.string.hw_load_end));
            }
            this.adapter.notifyDataSetChanged();
            updateEmptyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(VolleyError error) {
        String msg = error.getMessage();
        // A null or empty error message gives no toast, but the refresh indicator is still
        // stopped.
        if (!TextUtils.isEmpty(msg)) {
            showToast(msg);
        }
        if (this.refreshList != null) {
            this.refreshList.onRefreshComplete();
        }
    }

    private void initViews() {
        try {
            this.refreshList = (PullToRefreshListView) findViewById(R.id.msg_list);
            // BOTH lets the list be pulled from the top and from the bottom, which onRefresh maps
            // to first page and older entries.
            this.refreshList.setMode(PullToRefreshBase.Mode.BOTH);
            this.refreshList.setOnRefreshListener(this);
            this.listView = this.refreshList.getRefreshableView();
            TextView label = (TextView) findViewById(R.id.tv_header);
            if (this.isTeacher) {
                label.setText(R.string.hw_hint_ter);
            } else {
                label.setText(R.string.hw_hint_par);
            }
            this.adapter = new HwHistoryAdapter(this, this.contentList.items, this.itemListener);
            this.listView.setAdapter(this.adapter);
            this.emptyLayout = (RelativeLayout) findViewById(R.id.rl_content);
            this.emptyText = (TextView) findViewById(R.id.tv_content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        this.isTeacher = UserDbUtil.getCurrentUser(this).isTeacher();
        TextView mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setText(this.title);
        ImageButton btn = (ImageButton) findViewById(R.id.image_btn_left);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HWHistoryActivity.this.finish();
            }
        });
        if (this.isTeacher) {
            Button button = (Button) findViewById(R.id.btn_right);
            button.setText(R.string.homework_sending_title);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For message type 9 the send screen opens with type 7; other types go through
                    // the login with mType 4121, whose result arrives in onEvent. Either way
                    // selectedContent is cleared so the return reloads the whole list.
                    if (HWHistoryActivity.this.messageType == 9) {
                        HWHistoryActivity.this.startActivity(new Intent(HWHistoryActivity.this, HWSendActivity.class).putExtra("message_type", 7).putExtra("title", "发作业"));
                        HWHistoryActivity.this.selectedContent = null;
                        return;
                    }
                    HWHistoryActivity.this.showProgressDialog(R.string.waiting);
                    new AccountManager(HWHistoryActivity.this.getActivityContext(), 4121).login();
                    HWHistoryActivity.this.selectedContent = null;
                }
            });
        }
        // The model is built with the messageType read from the intent, so readIntentExtras must
        // have run.
        this.presenter = new HwContentPresenter(new HomeworkModel(this, this.messageType), this);
        this.currentUser = UserDbUtil.getCurrentUser(this);
        this.audioPlayer = new AudioPlayer(this);
    }

    private void updateEmptyView() {
        try {
            // The empty panel shows only when the list has no entries, with a different hint for
            // teachers and for other users.
            if (this.contentList != null && this.contentList.items.size() == 0) {
                this.emptyLayout.setVisibility(View.VISIBLE);
                if (this.currentUser.isTeacher()) {
                    this.emptyText.setText(R.string.hint_teacher_empty_hw);
                } else {
                    this.emptyText.setText(R.string.hint_parent_empty_hw);
                }
            } else {
                this.emptyLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
