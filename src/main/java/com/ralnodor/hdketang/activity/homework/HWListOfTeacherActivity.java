package com.ralnodor.hdketang.activity.homework;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.AddMenuPopup;
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.leave.LeaveHistoryActivity;
import com.ralnodor.hdketang.activity.messages.BJQActivity;
import com.ralnodor.hdketang.activity.notice.NoticeHistoryActivity;
import com.ralnodor.hdketang.activity.notice.PerformSendActivity;
import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWOnlineNewContent;
import com.ralnodor.hdketang.entity.HWPreviewContent;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.ResourcesFromPC;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.loader.ChatListLoader;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.history.view.HWHistoryModel;
import com.ralnodor.hdketang.history.view.HWHistoryPresenter;
import com.ralnodor.hdketang.history.view.HWHistoryView;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.ralnodor.hdketang.receiver.NetStateReceiver;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.NetworkUtil;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.utils.GsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师的作业列表界面
 */

public class HWListOfTeacherActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, HWHistoryView {
    private LinearLayout netTipLayout;
    private AddMenuPopup titleBar;
    private TextView yxFirstContent;
    private TextView yxStatistics;
    private RelativeLayout yxExpandLayout;
    private RelativeLayout yxEmptyLayout;
    private View yxViewLine;
    private TextView yxEmptyTip;
    private TextView lxFirstContent;
    private TextView lxStatistics;
    private TextView lxAverageTime;
    private TextView lxReply;
    private TextView lxEmptyTip;
    private RelativeLayout lxEmptyLayout;
    private View lxViewLine;
    private RelativeLayout lxExpandLayout;
    private TextView onlineFirstContent;
    private View onlineViewLine;
    private TextView onlineStatistics;
    private RelativeLayout onlineExpandLayout;
    private RelativeLayout onlineEmptyLayout;
    private TextView onlineEmptyTip;
    private TextView tztsFirstContent;
    private TextView tztsEmptyTip;
    private RelativeLayout tztsEmptyLayout;
    private View tztsViewLine;
    private RelativeLayout tztsExpandLayout;
    private HWHistoryPresenter homeworkPresenter;
    private int messageType;
    private Subscription refreshTask;
    private HWContent selectedContent = null;
    private TextView onlineAverageTime;
    private Context context;

    /**
     * 更新UI(收到作业刷新广播后刷新UI显示)
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tab badges are refreshed before the reload; refreshData skips the reload if an
            // earlier load is still running.
            refreshTabTips();
            refreshData(true);
        }
    };

    /**
     * Registered in initViews and unregistered in onDestroy. It only shows or hides the no-network
     * banner and never reloads data.
     */
    private BroadcastReceiver netStateReceiver = new NetStateReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.logDebug("网络状态已经改变");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network, so it is handled the same
                // as an unavailable one and the banner is shown.
                if (info != null && info.isAvailable()) {
                    String name = info.getTypeName();
                    Logger.logDebug("当前网络名称：" + name);
                    if (netTipLayout != null) {
                        netTipLayout.setVisibility(View.GONE);
                    }
                } else {
                    Logger.logDebug("没有可用网络");
                    if (netTipLayout != null) {
                        netTipLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    public View.OnClickListener headerClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_business_homework_sended:
                    startActivity(new Intent(HWListOfTeacherActivity.this,
                            NoticeHistoryActivity.class)
                            .putExtra("message_type", 10)
                            .putExtra("title", "通知"));
                    break;
                case R.id.header_business_message_sended:
                    startActivity(new Intent(HWListOfTeacherActivity.this,
                            PerformSendActivity.class)
                            .putExtra("message_type", 4)
                            .putExtra("title", "日常表现"));
                    break;
                case R.id.header_business_qingjia: {

                    Bundle bundle = new Bundle();
                    // Non-teachers get an empty title.
                    String leaveTip = UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()
                            ? "批假" : "";
                    bundle.putString("title", leaveTip);
                    bundle.putInt("message_type", 19);
                    launchActivity(LeaveHistoryActivity.class, bundle);
                    break;
                }
                case R.id.header_business_banjiquan:
                    openBanjiquan();
                    break;
            }
        }
    };

    /**
     * The finished count is measured before the total is appended, so only the finished count gets
     * the blue span. Unlike the other submit spans, the label here is black.
     */
    private SpannableString buildPreviewSubmitSpan(HWPreviewContent content) {
        String submitTip = "已提交:";
        int typeLength = submitTip.length();
        String finishCount = DateUtil2.formatValue(content.getFinishCount());
        int countLength = finishCount.length();
        int beforeDot = typeLength + countLength;
        submitTip += finishCount;
        String totalCount = DateUtil2.formatValue(content.getCount());
        submitTip += "/" + totalCount;
        int black = Color.BLACK;
        return applyColorSpans(submitTip, typeLength, beforeDot, black);
    }

    private SpannableString buildOnlineSubmitSpan(HWOnlineNewContent content) {
        String submitTip = "已提交:";
        int typeLength = submitTip.length();
        String finishCount = DateUtil2.formatValue(content.getNumsubmitted());
        int countLength = finishCount.length();
        int beforeDot = typeLength + countLength;
        submitTip += finishCount;
        String totalCount = DateUtil2.formatValue(content.getTnumpublished());
        submitTip += "/" + totalCount;
        int gray = Color.parseColor("#666666");
        return applyColorSpans(submitTip, typeLength, beforeDot, gray);
    }

    private SpannableString buildSubmitSpan(HWContent content) {
        String submitTip = "已提交:";
        int typeLength = submitTip.length();
        String finishCount = DateUtil2.formatValue(content.getSubmit_num());
        int countLength = finishCount.length();
        int beforeDot = typeLength + countLength;
        submitTip += finishCount;
        String totalCount = DateUtil2.formatValue(content.getTotal_num());
        submitTip += "/" + totalCount;
        int gray = Color.parseColor("#666666");
        return applyColorSpans(submitTip, typeLength, beforeDot, gray);
    }

    private SpannableString buildCostSpan(HWContent content) {
        SpannableString costSpan = null;
        try {
            String costTip = "平均用时:";
            int typeLength = costTip.length();
            String costTime;
            // A cost of 0 is shown as 60 minutes. For a cost of 25 the text is "平均用时:25分钟", with
            // typeLength 5 and beforeDot 7.
            if (content.getCost_time() == 0) {
                costTime = "60";
            } else {
                costTime = Integer.toString(content.getCost_time());
            }
            int beforeDot = typeLength + costTime.length();
            costTip += costTime;
            String danwei = "分钟";
            costTip += danwei;
            int gray = Color.parseColor("#666666");
            costSpan = applyColorSpans(costTip, typeLength, beforeDot, gray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return costSpan;
    }

    private SpannableString buildAverageDurationSpan(HWOnlineNewContent content) {
        SpannableString durationSpan = null;
        try {
            String durationTip = "平均用时:";
            int typeLength = durationTip.length();
            String durationTime;
            String danwei;
            int beforeDot;
            // Values up to 60 are shown in seconds. Larger values are shown in minutes.
            if (content.getAvgDuration() <= 60) {
                danwei = "秒";
                durationTime = String.valueOf(content.getAvgDuration());
                beforeDot = typeLength + durationTime.length();
                durationTip += durationTime;
            } else {
                danwei = "分钟";
                // Integer division truncates, so 150 seconds is shown as "2分钟".
                durationTime = String.valueOf(content.getAvgDuration() / 60);
                if (TextUtils.isEmpty(durationTime) || durationTime == "0") {
                    durationTime = "60";
                }
                beforeDot = typeLength + durationTime.length();
                durationTip += durationTime;
            }
            durationTip += danwei;
            int gray = Color.parseColor("#666666");
            durationSpan = applyColorSpans(durationTip, typeLength, beforeDot, gray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return durationSpan;
    }

    @NonNull
    private SpannableString applyColorSpans(String costTip, int typeLength, int beforeDot, int gray) {
        SpannableString costSpan;
        costSpan = new SpannableString(costTip);
        costSpan.setSpan(new ForegroundColorSpan(gray), 0, typeLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        costSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#48a0dc")), typeLength,
                beforeDot, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        costSpan.setSpan(new ForegroundColorSpan(gray), beforeDot, costTip.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return costSpan;
    }

    private View.OnClickListener itemClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_rl_hw_yuxin:
                    // Shows a waiting dialog that stays up until onEvent receives the resulting
                    // MessageEvent. The same applies to the other login cases.
                    showWaitingDialog(R.string.waiting);
                    new AccountManager(getHostActivity(), 4124).login();
                    break;
                case R.id.id_tv_yuxi_send:
                    showWaitingDialog(R.string.waiting);
                    new AccountManager(getHostActivity(), 4111).login();
                    break;
                case R.id.id_rl_hw_lixian:
                    Bundle bundle = new Bundle();
                    bundle.putInt("message_type", 9);
                    bundle.putString("title", "离线作业");
                    launchActivity(HWHistoryActivity.class, bundle);
                    break;

                case R.id.id_tv_lixian_send:
                    startActivity(new Intent(HWListOfTeacherActivity.this,
                            HWSendActivity.class).putExtra("message_type",
                            7).putExtra("title",
                            "发作业"));
                    break;

                case R.id.id_rl_hw_online: {
                    showWaitingDialog(R.string.waiting);
                    new AccountManager(getHostActivity(), 4121).login();
                    break;
                }
                case R.id.id_tv_online_send: {
                    showWaitingDialog(R.string.waiting);
                    new AccountManager(getHostActivity(), 4123).login();
                    break;
                }
                case R.id.id_rl_tuozhantisheng:
                    // Opens a page directly, so no waiting dialog is shown here.
                    new AccountManager(getHostActivity()).openExtensionPage(getHostActivity());// 拓展
                    break;
                case R.id.id_tv_tuozhan_send: {
                    showWaitingDialog(R.string.waiting);
                    new AccountManager(getHostActivity(), 4122).login();
                }
            }
        }
    };

    private void showPreviewContent(HWPreviewContent content) {
        yxEmptyLayout.setVisibility(View.GONE);
        yxFirstContent.setVisibility(View.VISIBLE);
        yxExpandLayout.setVisibility(View.VISIBLE);
        yxViewLine.setVisibility(View.VISIBLE);
        yxFirstContent.setText(content.getItem().getName());
        SpannableString submitStatus = buildPreviewSubmitSpan(content);
        yxStatistics.setText(submitStatus);
    }

    /**
     * 刷新提示
     */
    private void updateTabTip(Integer messageContainer) {
        // The Integer is unboxed for comparison, so null would throw. Type 10 is counted through
        // AppNewStateDao; the others use unread counts from MessageThemeDao.
        if (messageContainer == 10) {
            final TextView tongzhiTip = (TextView) findViewById(R.id.tab_tongzhi_tip);
            if (new AppNewStateDao(this).getCodeByType(10) > 0) {
                tongzhiTip.setVisibility(View.VISIBLE);
                // The badge is shown with empty text, so it appears as a dot. INVISIBLE keeps its
                // layout space.
                tongzhiTip.setText("");
            } else {
                tongzhiTip.setVisibility(View.INVISIBLE);
            }
        } else if (messageContainer == 8) {
            final TextView qingjiaTip = (TextView) findViewById(R.id.tab_qingjia_tip);
            if (new MessageThemeDao().countUnreadByType(8) > 0) {
                qingjiaTip.setVisibility(View.VISIBLE);
                qingjiaTip.setText("");
            } else {
                qingjiaTip.setVisibility(View.INVISIBLE);
            }
        } else if (messageContainer == 10016) {
            TextView banjiquantip = (TextView) findViewById(R.id.banjiquantip);
            if (new MessageThemeDao().countUnreadByType(10016) > 0) {
                banjiquantip.setVisibility(View.VISIBLE);
                banjiquantip.setText("");
            } else {
                banjiquantip.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showTuozhanContent(String str) {
        tztsEmptyLayout.setVisibility(View.GONE);
        tztsFirstContent.setVisibility(View.VISIBLE);
        tztsFirstContent.setText(str);
        tztsViewLine.setVisibility(View.VISIBLE);
        tztsExpandLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Highlights from the first "布" up to and including the first "置". The text must contain "布"
     * before "置"; a missing "布" gives a start of -1, which setSpan rejects.
     */
    private void setHintText(String format, TextView tv) {
        String toBz = "布";
        int dotBz = format.indexOf(toBz);
        SpannableString span = applyColorSpans(format, dotBz, format.indexOf("置") + 1,
                Color.parseColor("#959595"));
        tv.setText(span);
    }

    private void showOnlineContent(HWOnlineNewContent content) {
        onlineEmptyLayout.setVisibility(View.GONE);
        onlineFirstContent.setVisibility(View.VISIBLE);
        onlineExpandLayout.setVisibility(View.VISIBLE);
        onlineViewLine.setVisibility(View.VISIBLE);
        onlineFirstContent.setText(content.getHomeworkName());
        SpannableString submitStatus = buildOnlineSubmitSpan(content);
        onlineStatistics.setText(submitStatus);
        if (content.getNumsubmitted() >= content.getTnumpublished()) {
            onlineAverageTime.setVisibility(View.VISIBLE);
            SpannableString span = buildAverageDurationSpan(content);
            onlineAverageTime.setText(span);
        } else {
            onlineAverageTime.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshContent() {
        super.refreshViews();
    }

    /**
     * 初始化标题栏的弹出框
     *
     * @param activity 弹出框显示的上下文
     */
    public void initTitleBar(Activity activity) {
        // A new popup is built on every tap of the action button.
        titleBar = new AddMenuPopup(activity, null);
        // 设置标题栏显示的位置
        titleBar.showAt(activity.findViewById(R.id.title_bar));
    }

    public void onMessagesLoaded(Loader<List<Message>> arg0, List<Message> arg1) {
        Logger.logDebug("老师作业页面onLoadFinished:>>>>>>>>>");
        refreshTabTips();
    }

    @Override
    public void onLoadError(VolleyError error) {

    }

    /**
     * Every item passes through selectedContent, so the last item is the one onStatusUpdated shows
     * and caches. An empty list does nothing. A null item triggers a refresh instead.
     */
    @Override
    public void showContents(List<HWContent> contents) {
        for (int i = 0; i < contents.size(); i++) {
            selectedContent = contents.get(i);
            handleHwContent(selectedContent);
        }
    }

    @Override
    public void setTitleText() {
        super.setHeaderTitle(getResources().getString(R.string.app_name));
    }

    /**
     * Caches the shown item under the key that loadCachedData reads on the next create.
     */
    @Override
    public void onStatusUpdated() {
        showOfflineContent(selectedContent);
        PrefUtil.putString(context, "teacher_hw_offline_newdata",
                PrefUtil.toJson(selectedContent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // titleBar exists only after the action button has been tapped. Until then, results are
        // not forwarded.
        if (titleBar != null) {
            titleBar.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The layout must be set before initViews looks up views. initViews must run before
        // loadCachedData, because it creates homeworkPresenter, which refreshData uses.
        setContentView(R.layout.act_hw_teacher);
        initViews();
        loadCachedData();
        initLoader();
        // Unregistered in onDestroy, together with the network receiver from initViews.
        registerReceiver(reloadReceiver, new IntentFilter("homework.reloadBroadcast"));
    }

    @Override
    public Loader<List<Message>> onCreateLoader(int arg0, Bundle arg1) {
        return new ChatListLoader(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(netStateReceiver);
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    /**
     * 接收事件,打开公共web页面或显示错误信息
     */
    public void onEvent(MessageEvent event) {
        // This is the only place that dismisses the waiting dialog shown by the login clicks.
        dismissWaitingDialog();
        if (event.success && event.params != null) {
            Class clazz = UXinPublicWebActivity.class;
            launchActivity(clazz, event.params);
        } else if (!TextUtils.isEmpty(event.message)) {
            showToast(event.message);
        }
    }

    /**
     * The callbacks interface is raw, so this cast relies on ChatListLoader delivering a
     * List<Message>.
     */
    @Override
    public void onLoadFinished(Loader arg0, Object arg1) {
        onMessagesLoaded(arg0, (List<Message>) arg1);
    }

    @Override
    public void onLoaderReset(Loader arg0) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every resume reloads all four sections, so returning from a sent or viewed homework shows
     * fresh data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshData(true);
        loadPreviewHomework();
        loadOnlineHomework();
        loadTuozhanTisheng();
        requestPending();

        // Events are received only between onResume and onPause. A MessageEvent posted while the
        // activity is in the background is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending requests for this activity are cancelled on stop. onResume issues them again.
        RequestManager.cancelAll(this);
    }

    /**
     * Returns null when there is no auth info or its ut is empty.
     */
    private String getUserToken() {
        SSOAuthInfo user = UserCache.loadAuthInfo();
        if (user == null || TextUtils.isEmpty(user.getUt())) {
            return null;
        } else {
            return user.getUt();
        }
    }

    /**
     * 获取"拓展提升"第一条消息的摘要
     */
    private void loadTuozhanTisheng() {
        // Only the first message is used.
        HomeworkApi.loadNotices(context, 1, 4, 1,
                new Response.Listener<ResourcesFromPC>() {
                    @Override
                    public void onResponse(ResourcesFromPC response) {

                        List<ResourcesFromPC.MessagesBean> list = response.getMessages();
                        if (list != null && list.size() > 0) {
                            try {
                                ResourcesFromPC.MessagesBean bean = list.get(0);
                                String str = bean.getContent();
                                // Keeps the text between the first ">" and "</a>". For example,
                                // "<a href=x>Title</a>" becomes "Title". If no tag comes before
                                // "</a>", the first ">" is the one inside "</a>", so substring
                                // throws and nothing is cached or shown.
                                if (str.contains("</a>")) {
                                    // 取出链接标签内的文字
                                    int startIndex = str.indexOf(">");
                                    int endIndex = str.indexOf("</a>");
                                    str = str.substring(startIndex + 1, endIndex);
                                }
                                Log.i("getTZTSFromNet", "获取拓展训练=========" + bean.getContent());
                                Log.i("getTZTSFromNet-Str", "Str=========" + str);
                                // Cached so that loadCachedData can show it on the next create.
                                PrefUtil.putString(context,
                                        "teacher_tuozhantisheng_first", str);
                                showTuozhanContent(str);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("getTZTSFromNet", "THWApi.getTZTSHW==volleyError=========");
                    }
                });
    }

    private void loadOnlineHomework() {
        HomeworkApi.loadOnlineHomework(context,
                new Response.Listener<HWOnlineNewContent>() {
                    @Override
                    public void onResponse(HWOnlineNewContent response) {
                        // A null response or an error leaves the cached or empty state as it is.
                        if (null != response) {
                            PrefUtil.putString(HWListOfTeacherActivity.this.context, "teacher_hw_online_bean",
                                    PrefUtil.toJson(response));
                            showOnlineContent(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {

                    }
                });
    }

    private void loadPreviewHomework() {
        HomeworkApi.loadHomeworkPreview(getUserToken(), getHostActivity(),
                new Response.Listener<HWPreviewContent>() {
                    @Override
                    public void onResponse(HWPreviewContent response) {
                        // Cached before showing, so that the next create can restore it without
                        // waiting for the network.
                        PrefUtil.putString(context, "teacher_hw_preview_bean", PrefUtil.toJson
                                (response));
                        showPreviewContent(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("getPreviewHWData", "getPreviewHWData==onErrorResponse=================");
                    }
                });
    }

    private void showOfflineContent(HWContent content) {
        lxEmptyLayout.setVisibility(View.GONE);
        lxFirstContent.setVisibility(View.VISIBLE);
        lxViewLine.setVisibility(View.VISIBLE);
        lxExpandLayout.setVisibility(View.VISIBLE);
        String content1 = null;
        // Falls back to the attachment hint when the text is empty.
        if (TextUtils.isEmpty(content.getText())) {
            content1 = content.getAttachHint();
        } else {
            content1 = content.getText();
        }
        lxFirstContent.setText(content1);
        SpannableString submitStatus = buildSubmitSpan(content);
        lxStatistics.setText(submitStatus);
        lxReply.setText("查阅");
        // Average time is shown only once every assigned student has submitted. The online section
        // follows the same rule.
        if (content.submit_num >= content.total_num) {
            lxAverageTime.setVisibility(View.VISIBLE);
            SpannableString span = buildCostSpan(content);
            lxAverageTime.setText(span);
        } else {
            lxAverageTime.setVisibility(View.GONE);
        }
    }

    private void handleHwContent(HWContent content) {
        // Only items with a message id get a status update. A non-null item without an id is
        // ignored.
        if (content != null && !TextUtils.isEmpty(content.message_id)) {
            List<HWContent> datas = new ArrayList<>();
            datas.add(content);
            homeworkPresenter.updateStatus(datas, true);
        } else if (content == null) {
            refreshData(true);
        }
    }

    private void refreshData(boolean loadMore) {
        // At most one load runs at a time. A second request while the task is still running is
        // dropped, not queued.
        if (refreshTask != null && !refreshTask.isUnsubscribed()) {
            Logger.logError("刷新任务正在进行，不再刷新");
            return;
        }
        // messageType is fixed to 9 in initViews before the presenter is built.
        refreshTask = homeworkPresenter.loadContents(loadMore, messageType);
    }

    private void loadCachedData() {
        HWPreviewContent previewBean = PrefUtil.fromJson(PrefUtil.getString(context, "teacher_hw_preview_bean"),
                HWPreviewContent.class);
        HWOnlineNewContent onlineNewContent = PrefUtil.fromJson(PrefUtil.getString(context, "teacher_hw_online_bean"),
                HWOnlineNewContent.class);
        HWContent newdata = PrefUtil.fromJson(PrefUtil.getString(context, "teacher_hw_offline_newdata"),
                HWContent.class);
        String tuozhanTisheng = PrefUtil.getString(context, "teacher_tuozhantisheng_first");

        // Each of the four sections either restores its cached item or shows its empty layout and
        // fetches. On a first start these fetches run again from onResume; only the offline list
        // is protected against duplicates by refreshData.
        if (previewBean == null) {
            yxEmptyLayout.setVisibility(View.VISIBLE);
            loadPreviewHomework();
        } else {
            showPreviewContent(previewBean);
        }

        if (onlineNewContent == null) {
            onlineEmptyLayout.setVisibility(View.VISIBLE);
            loadOnlineHomework();
        } else {
            showOnlineContent(onlineNewContent);
        }

        if (newdata != null) {
            lxEmptyLayout.setVisibility(View.GONE);
            lxFirstContent.setVisibility(View.VISIBLE);
            lxViewLine.setVisibility(View.VISIBLE);
            lxExpandLayout.setVisibility(View.VISIBLE);
            showOfflineContent(newdata);
        } else {
            lxEmptyLayout.setVisibility(View.VISIBLE);
            refreshData(true);
        }

        if (TextUtils.isEmpty(tuozhanTisheng)) {
            tztsEmptyLayout.setVisibility(View.VISIBLE);
            loadTuozhanTisheng();
        } else {
            showTuozhanContent(tuozhanTisheng);
        }
    }

    private void initLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    private void initViews() {
        final TextView titleView = (TextView) this.findViewById(R.id.title);
        titleView.setText(R.string.app_name);
        TextView welcomeInfo = (TextView) this.findViewById(R.id.welcome_info);
        String welcome = UserDbUtil.getCurrentUser(this).getRealName() + getString(R.string.welcome_info_teacher);
        welcomeInfo.setText(welcome);

        netTipLayout = (LinearLayout) this.findViewById(R.id.ll_net_tip);
        netTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // On older systems the wireless settings screen is opened by explicit component
                // name. Newer ones use the public settings action.
                if (!NetworkUtil.isNewSystem()) {
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.WirelessSettings"));
                    intent.setAction("android.intent.action.VIEW");
                } else {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }
                startActivity(intent);
            }
        });
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive can run as soon as the receiver
        // is registered. netTipLayout is therefore assigned before this call.
        registerReceiver(netStateReceiver, filter);

        findViewById(R.id.image_btn_right).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.image_btn_right)).setImageResource(R.drawable.ico_action);
        findViewById(R.id.image_btn_right).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        initTitleBar(HWListOfTeacherActivity.this);
                    }
                });

        TextView tvLeave = (TextView) findViewById(R.id.tv_leave);
        tvLeave.setText("批假");

        yxFirstContent = (TextView) findViewById(R.id.id_tv_yuxi_first_contant);
        yxStatistics = (TextView) findViewById(R.id.tv_yx_statistics);
        yxExpandLayout = (RelativeLayout) findViewById(R.id.rl_yx_expand_action);
        yxViewLine = findViewById(R.id.id_yuxi_view_line);
        yxEmptyLayout = (RelativeLayout) findViewById(R.id.rl_yx_empty);
        yxEmptyTip = (TextView) findViewById(R.id.tv_yx_empty_tip);

        lxFirstContent = (TextView) findViewById(R.id.id_tv_lixian_first_contant);
        lxStatistics = (TextView) findViewById(R.id.tv_lixian_statistics);
        lxAverageTime = (TextView) findViewById(R.id.tv_lixian_average_time);
        lxReply = (TextView) findViewById(R.id.id_tv_lixian_reply);
        lxEmptyTip = (TextView) findViewById(R.id.tv_lx_empty_tip);
        lxEmptyLayout = (RelativeLayout) findViewById(R.id.rl_lx_empty);
        lxViewLine = findViewById(R.id.id_lx_view_line);
        lxExpandLayout = (RelativeLayout) findViewById(R.id.rl_lx_expand_action);

        onlineFirstContent = (TextView) findViewById(R.id.id_tv_online_first_contant);
        onlineViewLine = findViewById(R.id.online_view_line);
        onlineStatistics = (TextView) findViewById(R.id.tv_online_statistics);
        onlineExpandLayout = (RelativeLayout) findViewById(R.id.rl_online_expand_action);
        onlineAverageTime = (TextView) findViewById(R.id.tv_online_average_time);
        onlineEmptyLayout = (RelativeLayout) findViewById(R.id.rl_online_empty);
        onlineEmptyTip = (TextView) findViewById(R.id.tv_online_empty_tip);

        tztsFirstContent = (TextView) findViewById(R.id.id_tv_tuozhan_first_contant);
        tztsEmptyLayout = (RelativeLayout) findViewById(R.id.rl_tzts_empty);
        tztsEmptyTip = (TextView) findViewById(R.id.tv_txts_empty_tip);
        tztsViewLine = findViewById(R.id.tzts_view_line);
        tztsExpandLayout = (RelativeLayout) findViewById(R.id.rl_txts_expand_action);

        // Each formatted hint must keep the "布…置" wording that setHintText depends on.
        setHintText(String.format(getString(R.string.hint_teacher_empty_newfirst_hw),
                getString(R.string.yuxi_zuoye)), yxEmptyTip);
        setHintText(String.format(getString(R.string.hint_teacher_empty_newfirst_hw),
                getString(R.string.lixian_zuoye)), lxEmptyTip);
        setHintText(String.format(getString(R.string.hint_teacher_empty_newfirst_hw),
                getString(R.string.wangshangzuoye)), onlineEmptyTip);
        setHintText(String.format(getString(R.string.hint_teacher_empty_newfirst_hw),
                getString(R.string.tuozhantisheng)), tztsEmptyTip);
        findViewById(R.id.header_business_homework_sended).setOnClickListener(headerClickListener);
        findViewById(R.id.header_business_banjiquan).setOnClickListener(headerClickListener);
        findViewById(R.id.header_business_qingjia).setOnClickListener(headerClickListener);
        findViewById(R.id.header_business_message_sended).setOnClickListener(headerClickListener);

        findViewById(R.id.id_rl_hw_yuxin).setOnClickListener(itemClickListener);
        findViewById(R.id.id_tv_yuxi_send).setOnClickListener(itemClickListener);
        findViewById(R.id.id_rl_hw_lixian).setOnClickListener(itemClickListener);
        findViewById(R.id.id_tv_lixian_send).setOnClickListener(itemClickListener);
        findViewById(R.id.id_rl_hw_online).setOnClickListener(itemClickListener);
        findViewById(R.id.id_tv_online_send).setOnClickListener(itemClickListener);
        findViewById(R.id.id_rl_tuozhantisheng).setOnClickListener(itemClickListener);
        findViewById(R.id.id_tv_tuozhan_send).setOnClickListener(itemClickListener);

        // Must be set before the model is built, because the model and refreshData both read it.
        messageType = 9;
        HWHistoryModel model = new HWHistoryModel(this, messageType);
        homeworkPresenter = new HWHistoryPresenter(model, this);
    }

    /**
     * 打开班级圈页面
     */
    private void openBanjiquan() {
        // The progress dialog is dismissed in both the success and the error callback.
        DialogHelper.getInstance().showProgress(this,
                getResources().getString(R.string.loadingtip));
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DialogHelper.getInstance().dismissProgress();
                String errorMssage = new ErrorMessageHelper().getErrorMessage(HWListOfTeacherActivity.this, volleyError);
                Toast.makeText(getApplicationContext(), errorMssage, Toast.LENGTH_LONG).show();
            }
        };

        Response.Listener<SSOAuthInfo> listener = new Response.Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo response) {
                DialogHelper.getInstance().dismissProgress();
                // The response's ut is passed on as the "cookie" extra.
                String cookie = response.getUt();
                Intent intent = new Intent(HWListOfTeacherActivity.this, BJQActivity.class);
                intent.putExtra("message_type", 10016);
                intent.putExtra("classInfo", GsonUtil.toJson(response.schoolClasses));
                intent.putExtra("cookie", cookie);
                intent.putExtra("headPhoto", response.headPhoto);
                startActivity(intent);
            }
        };
        new AccountManager(this).ensureSsoAuth(listener, errorListener);
    }

    private void openLbsPage() {
        new AccountManager(this).openLbsPage();
    }

    /**
     * Only types 10 and 8 are refreshed here.
     */
    private void refreshTabTips() {
        updateTabTip(10);
        updateTabTip(8);
    }

    private void requestPending() {
        new AccountManager(this).refreshStudentStatus();
    }

}
