/*
 * Runs the homework home screen. It shows a header with a popup action menu and four shortcut
 * icons that open other screens, plus a pager of four homework category fragments that starts on
 * the second page. Badge visibility is worked out from local DAO counts in updateBadges.
 * refreshBadges reruns it after the loader finishes, on any EventBus event, on the
 * "homework.reloadBroadcast" broadcast, in onResume and in onRefresh. onCreate sets the layout,
 * stores the context, reads intent extras, builds the header and tabs, and then registers
 * listeners, which onDestroy unregisters. onResume also refreshes SSO auth and caches student card
 * info.
 */
package com.ralnodor.hdketang.activity.homework;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.AddMenuPopup;
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.activity.base.BaseFragment;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.activity.leave.LeaveHistoryActivity;
import com.ralnodor.hdketang.activity.messages.BJQActivity;
import com.ralnodor.hdketang.activity.notice.NoticeHistoryActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.card.CardInfoApi;
import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.loader.PHWMainLoader;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.TabPagerController;
import com.ralnodor.hdketang.util.UrlBuilder;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.GsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PHWMainActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks, TabPagerController.OnTabSelectedListener {

    /**
     * Assigned in onCreate before initHeader, because initTabs passes it to TabPagerController and
     * would receive null otherwise.
     */
    private Context activityContext;
    /**
     * Set only while one refreshBadges pass runs, so a nested call made during that pass returns
     * without doing anything.
     */
    private boolean refreshing = false;
    private TabPagerController categoryTabs;
    private AddMenuPopup actionMenu;
    private ViewPager viewPager;
    private ArrayList<BaseFragment> tabPages;
    /**
     * Read from the "message_type" extra. Bundle.getInt returns 0 when the key is absent, and 0
     * matches no branch in updateBadges.
     */
    private int messageType;

    /**
     * Registered in registerListeners for "homework.reloadBroadcast" and unregistered in
     * onDestroy. Each broadcast only recomputes badges.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refreshBadges();
        }
    };

    /**
     * The type code chooses which badge group to recompute. 9 updates all four homework-tab
     * badges, while 10, 8 and 10016 each update one header tip. Any other value changes nothing.
     * The method is synchronized on the activity, so concurrent callers run one at a time.
     */
    private synchronized void updateBadges(Integer type) {
        if(type == 9) {
            ImageView iv_preview_badge = (ImageView) findViewById(R.id.iv_preview_new);
            ImageView iv_online_badge = (ImageView) findViewById(R.id.iv_online_new);
            ImageView iv_offline_badge = (ImageView) findViewById(R.id.iv_offline_new);
            ImageView iv_expand_badge = (ImageView) findViewById(R.id.iv_expand_new);

            // The first three counts come from AppNewStateDao, keyed by the same codes the tabs
            // were created with (16, 18, 9). The expand count is MessageDao's unread count for
            // type 11. For example, a previewCount of 3 makes the preview badge VISIBLE, and 0
            // makes it GONE.
            long previewCount = new AppNewStateDao(this).getCodeByType(16);
            long onlineCount = new AppNewStateDao(this).getCodeByType(18);
            long offlineCount = new AppNewStateDao(this).getCodeByType(9);
            long expandCount = new MessageDao().countUnreadByType(11);



            if(previewCount>0){
                iv_preview_badge.setVisibility(View.VISIBLE);
            }else {
                iv_preview_badge.setVisibility(View.GONE);
            }

            if(onlineCount>0){
                iv_online_badge.setVisibility(View.VISIBLE);
            }else {
                iv_online_badge.setVisibility(View.GONE);
            }

            if(offlineCount>0){
                iv_offline_badge.setVisibility(View.VISIBLE);
            }else {
                iv_offline_badge.setVisibility(View.GONE);
            }

            if(expandCount>0){
                iv_expand_badge.setVisibility(View.VISIBLE);
            }else {
                iv_expand_badge.setVisibility(View.GONE);
            }

        } else if(type == 10) { // 选择进入的是通知

            TextView tab_notice_tip = (TextView) findViewById(R.id.tab_notice_tip);
            // Empty text means the tip marks that something new exists without showing a count.
            // INVISIBLE keeps the tip's space in the header, whereas the tab badges above use
            // GONE.
            if (new AppNewStateDao(this).getCodeByType(10) > 0) {
                tab_notice_tip.setVisibility(View.VISIBLE);
                tab_notice_tip.setText("");
            } else {
                tab_notice_tip.setVisibility(View.INVISIBLE);
            }
        } else if(type == 8) { // 选择进入的是请假

            TextView tab_leave_tip = (TextView) findViewById(R.id.tab_leave_tip);
            if (new MessageThemeDao().countUnreadByType(Integer.valueOf(8)) > 0) {
                tab_leave_tip.setVisibility(View.VISIBLE);
                tab_leave_tip.setText("");
            } else {
                tab_leave_tip.setVisibility(View.INVISIBLE);
            }
        }else if(type == 10016) { // 选择进入的是班级圈

            // refreshBadges never passes 10016, so this tip is only updated when the intent's
            // message_type is 10016 (readIntentExtras, onNewIntent).
            TextView tab_banjiquan_tip = (TextView) findViewById(R.id.banjiquantip);
            if (new MessageThemeDao().countUnreadByType(Integer.valueOf(10016)) > 0) {
                tab_banjiquan_tip.setVisibility(View.VISIBLE);
                tab_banjiquan_tip.setText("");
            } else {
                tab_banjiquan_tip.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs before initHeader but after setContentView, so the badge views that updateBadges looks
     * up already exist.
     */
    private void readIntentExtras() {
        if(getIntent().getExtras() !=null) {
            messageType = getIntent().getExtras().getInt("message_type");
            updateBadges(messageType);
        }
    }

    /**
     * Also calls initTabs at its end, so the pager is only built through this method.
     */
    private void initHeader() {
        TextView tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(R.string.app_name);
        ImageButton btn_action = (ImageButton) findViewById(R.id.image_btn_right);
        btn_action.setVisibility(View.VISIBLE);
        btn_action.setImageResource(R.drawable.ico_action);
        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionMenu(PHWMainActivity.this);
            }
        });
        // 顶部小图标的点击事件处理
        LinearLayout ll_top_imgs = (LinearLayout) findViewById(R.id.ll_top_all_business);
        ll_top_imgs.setVisibility(View.VISIBLE);
        findViewById(R.id.header_business_tongzhi).setOnClickListener(itemClickListener);
        findViewById(R.id.header_business_banjiquan).setOnClickListener(itemClickListener);
        findViewById(R.id.header_business_qingjia).setOnClickListener(itemClickListener);
        findViewById(R.id.header_business_report).setOnClickListener(itemClickListener);

        initTabs();

    }


    /*顶部业务图标的点击事件*/
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle extras;
            Logger.logInfo((Object) ("view name: " + Integer.toString(v.getId())));
            switch (v.getId()) {
                // 通知
                case R.id.header_business_tongzhi:
                    startActivity(new Intent(PHWMainActivity.this, NoticeHistoryActivity.class)
                            .putExtra("message_type",10)
                            .putExtra("title", "通知"));
                    break;
                // 请假或批假
                case R.id.header_business_qingjia:
                    extras = new Bundle();
                    // The title depends on the current user's role: teachers get "批假" and everyone
                    // else "请假". The leave screen is given message_type 19.
                    extras.putString("title", UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher() ? "批假" : "请假");
                    extras.putInt("message_type", 19);
                    openActivity(LeaveHistoryActivity.class, extras);
                    break;
                // 班级圈
                case R.id.header_business_banjiquan:
                    openClassChat();
                    break;
                // 学生成绩
                case R.id.header_business_report:
                    // Starts an SSO refresh with no callbacks and opens the report web page right
                    // away, without waiting for that refresh to finish.
                    AccountManager manager = new AccountManager(PHWMainActivity.this);
                    manager.refreshSsoAuth(null, null);
                    extras = new Bundle();
                    extras.putString("url", UrlBuilder.buildUrl(PHWMainActivity.this, 3, null));
                    openActivity(UXinPublicWebActivity.class, extras);
                    break;
                default:
                    Logger.logError("do nothing!");
                    break;
            }
        }
    };

    /**
     * Pager index to type: 0 is preview (16), 1 is online (18), 2 is offline (9) and 3 is expand
     * (11). These are the codes updateBadges(9) reads.
     */
    private void initTabs() {
        viewPager = (ViewPager) findViewById(R.id.vp_hw_content);
        categoryTabs = new TabPagerController(activityContext, findViewById(R.id.ll_fgm_hw_category), viewPager);
        tabPages = new ArrayList<BaseFragment>();
        BaseFragment fragment = HwHistoryListFragment.newInstance(16, "预习作业");
        tabPages.add(fragment);
        fragment = HwHistoryFragment.newInstance(18, "网上作业");
        tabPages.add(fragment);
        fragment = HomeworkHistoryFragment.newInstance(9, "离线作业");
        tabPages.add(fragment);
        fragment = SystemRecommendFragment.newInstance(11, "拓展作业");
        tabPages.add(fragment);
        // The pager must be filled before setCurrentItem below, or there would be no page 1 to
        // select.
        categoryTabs.initPager(tabPages);
        categoryTabs.setOnTabSelectedListener(this);

        // 默认显示网上作业
        viewPager.setCurrentItem(1);
    }



    private void registerListeners() {
        // Loader id 0. onCreateLoader always returns a PHWMainLoader, and its result list is
        // ignored except as a trigger for refreshBadges.
        getLoaderManager().initLoader(0, null, this);
        // Because onEvent takes Object, every event posted to the default bus causes a badge
        // refresh.
        EventBus.getDefault().register(this);
        registerReceiver(reloadReceiver, new IntentFilter("homework.reloadBroadcast"));
    }

    private void unregisterListeners() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(reloadReceiver);
    }

    /**
     * Refreshes the homework, notice and leave badges but not the class-circle tip (10016).
     */
    private void refreshBadges() {
        if(!refreshing) {
            refreshing = true;
            updateBadges(9);
            updateBadges(10);
            updateBadges(8);
            refreshing = false;
        }
    }

    /**
     * Shows a progress dialog and asks AccountManager for SSO auth. The dialog is dismissed on
     * both paths: failure shows a toast, and success opens BJQActivity.
     */
    private void openClassChat() {
        DialogHelper.getInstance().showProgress(this,getResources().getString(R.string.loadingtip));

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogHelper.getInstance().dismissProgress();
                String errorMessage = new ErrorMessageHelper().getErrorMessage(PHWMainActivity.this, error);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        };

        Response.Listener<SSOAuthInfo> listener = new Response.Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo ssoAuthInfo) {
                DialogHelper.getInstance().dismissProgress();
                String ut = ssoAuthInfo.getUt();

                Intent in = new Intent(PHWMainActivity.this,BJQActivity.class);
                in.putExtra("message_type",10016);
                // The classes go over as a JSON string under "classInfo"; Share2BjqActivity parses
                // the same key as a JSON list of SSOClassInfo. The auth token travels as "cookie".
                String classinfo = GsonUtil.toJson(ssoAuthInfo.schoolClasses);
                in.putExtra("classInfo",classinfo);
                in.putExtra("cookie",ut);
                in.putExtra("headPhoto",ssoAuthInfo.headPhoto);
                startActivity(in);
            }
        };
        AccountManager accountManager=new AccountManager(PHWMainActivity.this);
        accountManager.ensureSsoAuth(listener,errorListener);

    }


    public void onEvent(Object event) {
        refreshBadges();
    }

    /**
     * Refreshes badges first, then asks every tab fragment to reload. The null and empty check
     * covers a call made before initTabs has run.
     */
    @Override
    protected void onRefresh(Intent intent) {
        refreshBadges();
        if (tabPages != null && tabPages.size() > 0) {
            for (BaseFragment page : tabPages) {
                page.refresh();
            }
        }
    }


    @Override
    public void onTabSelected(int index) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // actionMenu only exists after showActionMenu has run once, so results that arrive before
        // that are not forwarded.
        if (actionMenu != null) {
            actionMenu.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_phw_mainpage);
        this.activityContext = this;
        readIntentExtras();
        initHeader();
        registerListeners();

    }


    @Override
    public Loader<List<Long>> onCreateLoader(int i, Bundle bundle) {
        Logger.logVerbose("PHWMainLoader-->onCreateLoader!");
        return new PHWMainLoader(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListeners();
    }


    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onLoadFinishedList(loader, (List<Long>) o);
    }

    public void onLoadFinishedList(Loader<List<Long>> loader, List<Long> longs) {
        Logger.logVerbose("PHWMainLoader-->onLoadFinished!");
        refreshBadges();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Logger.logVerbose("PHWMainLoader-->onLoaderReset!");
    }

    /**
     * Badges use the messageType stored from the old intent, not the new one. The activity then
     * finishes and restarts with the new intent, so its extras are read by a fresh onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateBadges(messageType);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Restarts the push service if the user is logged in, before the rest of the resume work
        // runs.
        PushMessageHandler.getInstance().restartServiceIfLoggedIn(this, "收信页面");
        super.onResume();
        refreshSsoInfo();
        loadStudentCard();
        refreshBadges();
    }

    /**
     * 获取学生卡信息并缓存
     */
    private void loadStudentCard() {
        // With no login account, the card request is skipped and only an error is logged.
        String accountId = UserCache.getLoginAccount();
        if (TextUtils.isEmpty(accountId)) {
            Logger.logError("缺少学生信息");
        }else {
            CardInfoApi.getCardInfo(PHWMainActivity.this, accountId, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A response is cached only when it has "card_type". optString turns a
                            // missing card_no or mobile into an empty string.
                            if (jsonObject != null && jsonObject.has("card_type")) {
                                String card_type = jsonObject.optString("card_type");
                                String card_no = jsonObject.optString("card_no");
                                String mobile = jsonObject.optString("mobile");
                                StudentCardInfo studentCardInfo =new StudentCardInfo();
                                studentCardInfo.setCard_type(card_type);
                                studentCardInfo.setCard_no(card_no);
                                studentCardInfo.setMobile(mobile);
                                UserCache.saveStudentCardInfo(studentCardInfo);
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError("getCardInfo error: " + new ErrorMessageHelper().getErrorMessage(PHWMainActivity.this, error));

                }
            });
        }
    }

    private void refreshSsoInfo() {
        AccountManager accountManager = new AccountManager(this);
        accountManager.refreshSsoAuth(null, null);
    }

    /**
     * 创建菜单
     */
    public void showActionMenu(Activity context) {
        // Each call builds a new popup and replaces the reference, so onActivityResult forwards
        // results only to the most recent menu.
        actionMenu = new AddMenuPopup(context, null);
        actionMenu.showAt(context.findViewById(R.id.title_bar));
    }




}
