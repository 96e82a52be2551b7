/*
 * Shows a pull-to-refresh list of homework items for one message type. An HwContentPresenter fills
 * the shared homeworkList wrapper and reports back through the HwContentView and HWStatusView
 * callbacks. Tapping an item stores it in selectedContent and starts an AccountManager login with
 * the item's attach_json url. The MessageEvent handled in onEvent, while the fragment is resumed,
 * then opens the web activity or shows the event's message. On each resume, loadIfResumed uses
 * selectedContent to pick between a full first-page reload and a refresh of the single tapped
 * item. loadTask keeps loads from overlapping, and the reload broadcast forces a first-page load.
 */
package com.ralnodor.hdketang.activity.homework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseFragment;
import com.ralnodor.hdketang.account.AccountManager;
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

public class HwHistoryFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ListView>, HwContentView, HWStatusView {

    private PullToRefreshListView refreshList;
    private ListView listView;

    /**
     * Read from the arguments in onCreate and passed to every page load and to handleRemove; the
     * model itself is built with the fixed type 18.
     */
    private int messageType;
    private HwHistoryAdapter adapter;
    private HwContentPresenter presenter;

    private AudioPlayer audioPlayer;
    /**
     * Subscription of the load in progress; while it is non-null and still subscribed, loadData
     * drops new requests instead of queueing them.
     */
    private Subscription loadTask;
    private TextView contentText;
    private RelativeLayout loadingLayout;
    private RelativeLayout contentLayout;

    private User user;
    /**
     * Its items list is shared by reference with the adapter and filled in place by the presenter,
     * so every change needs adapter.notifyDataSetChanged before it shows on screen.
     */
    private CircleListWapper<HWContent> homeworkList = new CircleListWapper<>();
    /**
     * Drives loadIfResumed: null reloads the first page, an item with a message_id refreshes just
     * that item, and a non-null item without one leaves the list alone.
     */
    private HWContent selectedContent = null;

    public static HwHistoryFragment newInstance(int messageType, String title) {
        HwHistoryFragment fragment = new HwHistoryFragment();

        Bundle args = new Bundle();
        args.putInt("message_type", messageType);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment has to be created through
        // newInstance.
        messageType = getArguments().getInt("message_type");

        presenter = new HwContentPresenter(new HomeworkModel(activity, 18), this);

        user = UserDbUtil.getCurrentUser(activity);

        audioPlayer = new AudioPlayer(activity);


        // Registered here and unregistered in onDestroy, so the receiver stays live while the
        // fragment is stopped and can still start a reload then.
        activity.registerReceiver(reloadReceiver, new IntentFilter("homework.reloadBroadcast"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.act_hw_history, container, false);

        rootView.findViewById(R.id.header_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_header_hint).setVisibility(View.GONE);

        initView(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.unregisterReceiver(reloadReceiver);
    }

    private void initView(View rootView) {
        // A failure here is only printed and leaves later fields null; showLoading, hideLoading
        // and onLoadError check for null, while showEmptyView relies on its own catch.
        try {
            refreshList = (PullToRefreshListView) rootView.findViewById(R.id.msg_list);
            refreshList.setMode(PullToRefreshBase.Mode.BOTH);
            refreshList.setOnRefreshListener(this);

            listView = refreshList.getRefreshableView();
            // The adapter survives view recreation and keeps pointing at homeworkList.items, so
            // loaded rows are kept when only the view is rebuilt.
            if (adapter == null) {
                adapter = new HwHistoryAdapter(activity, homeworkList.items, itemListener);
            }
            listView.setAdapter(adapter);

            contentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_content);
            loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loading);

            contentText = (TextView) rootView.findViewById(R.id.tv_content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As a field initializer it is set at construction, so it exists before onCreateView hands it
     * to the adapter even though it is declared after initView.
     */
    private HomeworkItemListener itemListener = new HomeworkItemListener() {
        @Override
        public void onItemLongClick(HWContent item) {
        }

        @Override
        public void onItemClick(HWContent item) {
            openHomework(item);
            // Set even when openHomework rejects the item, so the next resume refreshes that item
            // instead of reloading the page.
            selectedContent = item;
        }

        @Override
        public void onAttachClick(View layout, View v, Integer childIndex, Object selectedItm) {
            // The cast runs before the switch, so every attach click must pass an
            // AttachDescription or null, including the image case that never reads it.
            AttachDescription attachDescription = (AttachDescription) selectedItm;

            switch (v.getId()) {
                case R.id.ll_voice_layout:
                    // The clicked view is the whole voice row; the animated button is found inside
                    // it, and the icons are set before play is called.
                    ImageButton btn = (ImageButton) v.findViewById(R.id.ib_voice_anim);

                    audioPlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                    audioPlayer.play(attachDescription.source_url, btn);
                    break;
                case R.id.ib_send_notice_audio:
                    audioPlayer.play(attachDescription.source_url, (ImageButton) v);
                    break;
                case R.id.iv_send_notice_img:
                    ActivityHelper.showAttachment(getContext(), 0, layout.getTag(), childIndex);
                    // an empty placeholder keeps the list from reloading when the viewer returns
                    selectedContent = new HWContent();
                    break;
                default:
                    break;
            }

        }
    };

    private void openHomework(HWContent item) {
        // Items without attach_json cannot be opened and only produce a toast asking the user to
        // refresh.
        if (item != null && !TextUtils.isEmpty(item.attach_json)) {

            // A submitted item marks its whole batch as read in the local repository before the
            // page is opened.
            if (item.is_submit == 1) {
                HwContentRepository repository = new HwContentRepository();
                repository.updateReadByBatch(item.batch_id, 1);
            }

            Bundle bundle = new Bundle();
            bundle.putString("url", item.attach_json);
            bundle.putInt("mType", 4121);
            // The progress shown here is hidden in onEvent, which handles the MessageEvent that
            // opens the web page.
            activity.showProgress(R.string.waiting);
            new AccountManager(getContext(), bundle).login();
        } else {
            activity.showToast("作业查看失败，请刷新后重试！");
        }
    }

    /**
     * Example: a pull from the top calls (false, true) and a resume or broadcast calls (true,
     * true); both clear the list and ask for the first page. A pull from the bottom calls (false,
     * false) and asks for older data without clearing. isLoadMore is only forwarded to the
     * presenter.
     */
    private void loadData(boolean isLoadMore, boolean isFirstPage) {
        try {
            // 如果刷新任务正在进行,不在进行新的刷新任务
            if (loadTask != null && !loadTask.isUnsubscribed()) {
                Logger.logError("刷新任务正在进行，不再刷新");
                return;
            }

            // Clearing before the request and notifying at once stops the adapter from drawing
            // stale rows while the first page loads.
            if (isFirstPage && homeworkList.items != null) {
                homeworkList.items.clear();
                adapter.notifyDataSetChanged();
            }

            if (presenter != null) {
                if (isFirstPage) {
                    loadTask = presenter.loadFirstPage(isLoadMore, homeworkList, messageType);
                } else {
                    loadTask = presenter.loadOldData(isLoadMore, homeworkList, messageType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * EventBus delivers here only between setEventBusActive(true) and setEventBusActive(false); an
     * event that arrives while not resumed is dropped and leaves the progress showing.
     */
    public void onEvent(MessageEvent messageEvent) {
        if (!isResumed()) {
            return;
        }

        activity.hideProgress();

        // A failure with an empty message only hides the progress.
        if (messageEvent.success && messageEvent.data != null) {
            activity.openActivity(UXinPublicWebActivity.class, messageEvent.data);
        } else if (!TextUtils.isEmpty(messageEvent.message)) {
            activity.showToast(messageEvent.message);
        }
    }

    private void updateEmptyView() {
        try {
            // contentLayout serves as the empty-state view and is shown only when the list holds
            // zero items.
            if (homeworkList != null && homeworkList.items.size() == 0) {
                contentLayout.setVisibility(View.VISIBLE);
            } else {
                contentLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Mode BOTH lets the user pull from either end; any other mode reported here is ignored
        // and the refresh indicator is not reset by this method.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_START:
                loadData(false, true);
                break;
            case PULL_FROM_END:
                loadData(false, false);
                break;
            default:
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        loadIfResumed();
    }

    private void loadIfResumed() {
        // resumed comes from BaseFragment; while it is false, every resume-driven reload does
        // nothing.
        if (resumed) {
            if (selectedContent != null && !TextUtils.isEmpty(selectedContent.message_id)) {
                List<HWContent> list = new ArrayList<>();
                list.add(selectedContent);

                // Type 18 items go through refreshBatchItems. All other types go through updateStatus
                // with the flag set.
                if (selectedContent.getMessage_type() == 18) {
                    presenter.refreshBatchItems(homeworkList, list);
                } else {
                    presenter.updateStatus(homeworkList, list, true);
                }
            } else if (selectedContent == null) {
                // Only a null selection reloads the page; a non-null item without a message_id
                // takes neither branch.
                loadData(true, true);
            }
        }
    }

    @Override
    public void resetAndReload() {
        // Clearing the selection first is what turns the following call into a full first-page
        // reload.
        selectedContent = null;
        loadIfResumed();
    }

    @Override
    public void onUpdateSucceeded() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataChanged() {
        loadIfResumed();
        // After reloading, a plain String event is posted on the default EventBus for any
        // subscriber that listens for it.
        de.greenrobot.event.EventBus.getDefault().post("realod");
    }

    @Override
    public void onPageReload() {
        loadIfResumed();
    }

    @Override
    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Example: with isFlush true and 5 items the end-of-list toast appears and the empty view
     * hides; with isFlush true and 0 items no toast is shown and the empty view appears.
     */
    @Override
    public void showEmptyView(boolean isFlush) {
        try {
            refreshList.onRefreshComplete();

            if (isFlush && (homeworkList != null && homeworkList.items.size() > 0)) {
                activity.showToast(getResources().getString(R.string.hw_load_end));
            }

            adapter.notifyDataSetChanged();

            updateEmptyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadError(VolleyError error) {
        // TextUtils.isEmpty also covers a null message, so an error without text still ends the
        // refresh indicator, just without a toast.
        String msg = error.getMessage();
        if (!TextUtils.isEmpty(msg)) {
            activity.showToast(msg);
        }

        if (refreshList != null) {
            refreshList.onRefreshComplete();
        }
    }

    @Override
    public void setEventBusActive(boolean flag) {
        // Registering also asks the presenter to handleRemove for this message type; unregistering
        // stops any voice attachment that is playing.
        if (flag) {
            de.greenrobot.event.EventBus.getDefault().register(this);
            if (presenter != null) {
                presenter.handleRemove(messageType);
            }
        } else {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
        }
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the first page whatever selectedContent holds, but is still skipped while an
            // earlier load is running.
            loadData(true, true);
        }
    };
}
