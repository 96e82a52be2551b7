package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.ActivityRegistry;
import com.ralnodor.hdketang.activity.homework.HWListOfTeacherActivity;
import com.ralnodor.hdketang.activity.homework.HomeWorkActivity;
import com.ralnodor.hdketang.activity.homework.PHWMainActivity;
import com.ralnodor.hdketang.activity.messages.AssessmentActivity;
import com.ralnodor.hdketang.activity.messages.ExpertRecommend;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.config.AppConstants;
import com.ralnodor.hdketang.contact.NetworkDomainChecker;
import com.ralnodor.hdketang.contact.SchoolManager;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.contact.event.ContactsUpdateEvent;
import com.ralnodor.hdketang.update2.VersionChecker;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.ContactTreeManager;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.Node;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.entity.UxinVersion;
import com.ralnodor.hdketang.loader.MainLoader;
import com.ralnodor.hdketang.service.StartMsgPushService;
import com.ralnodor.hdketang.service.socket.PushMessageHandler;
import com.ralnodor.hdketang.service.socket.PushMessageHelper;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.MyRadioGroup;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.ServerResponse;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.entity.AcountInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import de.greenrobot.event.EventBus;

@SuppressLint("NewApi")
public class MainActivity extends TabActivity implements LoaderManager.LoaderCallbacks {

    // 五个底部点击tab
    private static String TAB_TITLES[] = {"作业", "教学应用", "互动消息", "联系人", "我"};
    /**
     * Filled in onCreate before setupTabs reads it; index order must match TAB_TITLES and the
     * radio switch below. Being static, it is shared by every MainActivity instance.
     */
    private static Class<?> TAB_ACTIVITIES[] = new Class<?>[5];
    private Context activityContext;
    private TabHost tabHost;
    private MyRadioGroup tabRadioGroup;
    private AccountManager tipPreference;
    private MessageDao localDatabase;
    private PendingIntent pendingIntent;
    private int[] messageTypes = {6, 7, 9};

    private Intent createTabIntent(int i) {
        return new Intent(this, TAB_ACTIVITIES[i]);
    }

    private void initMessageLoader() {

        getLoaderManager().initLoader(0, null, this);

    }

    private void reserved() {

    }

    /**
     * Needs the content view set and TAB_ACTIVITIES filled first. Each tab's title is also its
     * tag, so TAB_TITLES entries are the keys used by setCurrentTabByTag.
     */
    private void setupTabs() {

        // 根据身份显示不同的 教学应用/亲子应用
        if (UserDbUtil.getCurrentUser(this).getType()
                .equals(AppConfig.getInstance().getParentRole())
                || UserDbUtil.getCurrentUser(this).getType()
                .equals(AppConfig.getInstance().getStudentRole())) {
            ((RadioButton) this
                    .findViewById(R.id.main_tab_edu_app))
                    .setText(R.string.bottom_tab_2_parents);
        }

        tabHost = getTabHost();

        // Each tab is added under its title; the radio listener switches tabs by these same
        // strings, so renaming a title changes both.
        for (int i = 0; i < TAB_ACTIVITIES.length; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TITLES[i]).setIndicator(TAB_TITLES[i])
                    .setContent(createTabIntent(i));

            tabHost.addTab(tabSpec);
        }

        tabRadioGroup = (MyRadioGroup) this
                .findViewById(R.id.main_radiogroup);

        tabRadioGroup
                .setOnCheckedChangeListener(new MyRadioGroup.RadioCheckListener() {

                    @Override
                    public void onCheckedChanged(MyRadioGroup group,
                                                 int checkedId) {
                        switch (checkedId) {
                            case R.id.main_tab_zy:
                                tabHost.setCurrentTabByTag(TAB_TITLES[0]);
                                break;

                            case R.id.main_tab_edu_app:
                                tabHost.setCurrentTabByTag(TAB_TITLES[1]);
                                break;

                            case R.id.main_tab_chat:
                                tabHost.setCurrentTabByTag(TAB_TITLES[2]);
                                break;

                            case R.id.main_tab_contacts:
                                tabHost.setCurrentTabByTag(TAB_TITLES[3]);
                                break;

                            case R.id.main_tab_me:
                                tabHost.setCurrentTabByTag(TAB_TITLES[4]);
                                break;

                            default:
                                break;
                        }
                    }
                });

        ((RadioButton) tabRadioGroup.findViewById(R.id.main_tab_zy)).toggle();

        // Registered before the broadcast below so this activity's own receiver gets it. That
        // broadcast carries no "checkedId", so the receiver reads 0 and leaves the tab unchanged.
        IntentFilter filter = new IntentFilter();
        filter.addAction("showtabtip");
        this.registerReceiver(tabTipReceiver, filter);

        Intent intent = new Intent("showtabtip");
        intent.putExtra("info", "main_tab_chat");
        this.sendBroadcast(intent);

        TextView contactsTabItem = (TextView) tabRadioGroup.findViewById(R.id.main_tab_contacts_tip);
        // 如果正在同步通讯录，则在tab上有提示
        if ("true".equals(UserDbUtil.getCurrentUser(this).getFlag_of_updating())) {
            contactsTabItem.setVisibility(View.VISIBLE);
        } else {
            contactsTabItem.setVisibility(View.GONE);
        }
    }

    /**
     * 提示tab小提示
     */
    private BroadcastReceiver tabTipReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "dinggou_tongzhi_tip" opens the dialog; every broadcast still goes on to the
            // tab check below.
            if ("dinggou_tongzhi_tip".equals(intent.getExtras().getString("info"))) {
                final Dialog tipDialog = DialogHelper.getInstance()
                        .createDialogWithAlpha(context,
                                R.layout.act_register_wenxintishi,
                                Gravity.CENTER, 1f);
                TextView tipMessage = (TextView) tipDialog.findViewById(R.id.showinfo);
                tipMessage.setText(intent.getExtras().getString("msg"));
                Button tipButton = (Button) tipDialog.findViewById(R.id.lijidenglu);
                tipButton.setText("确定");
                tipButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tipDialog.dismiss();
                    }
                });
                final CheckBox checkBox = (CheckBox) tipDialog.findViewById(R.id.cb_tip_never);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Ticking the box stores false and unticking stores true; tipPreference is
                        // assigned in onCreate.
                        tipPreference.setRememberLogin(!isChecked);
                    }
                });
                tipDialog.show();
            }
            // 0 means no tab switch. Otherwise the id is looked up in this layout, and a button
            // not found here is ignored.
            int checkedId = intent.getExtras().getInt("checkedId");
            if (checkedId != 0) {
                RadioButton radioButton = (RadioButton) MainActivity.this.findViewById(checkedId);
                if (radioButton != null && !radioButton.isActivated()) {
                    radioButton.toggle();
                }
            }

        }
    };

    /**
     * Teachers clear register data only after orderEduCard returns a non-null response; a failed
     * request leaves it in place. Every other role clears it at once. Any exception is printed and
     * swallowed.
     */
    private void checkAccountRole() {

        try {
            AcountInfo2 acctInfo = AccountInfoCache.getInstance().getAccountInfo(
                    MainActivity.this);
            if (acctInfo != null && acctInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
                RegisterApi.orderEduCard(MainActivity.this, new Response.Listener<CodeMessage>() {
                    @Override
                    public void onResponse(CodeMessage response) {
                        if (response != null) {
                            ActivityStack.getInstance().clearRegisterData(
                                    (Context) MainActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            } else {
                ActivityStack.getInstance().clearRegisterData((Context) MainActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;

        // Without a current user, only the tab setup is skipped. The tasks, EventBus registration,
        // loader and role check below still run.
        if (UserDbUtil.getCurrentUser(this) == null) {
            startActivity(new Intent(this,
                    SignInActivity.class));
            finish();
        } else {
            // Slot 0 depends on role: the default role gets the teacher homework list, and
            // everyone else gets PHWMainActivity.
            for (int i = 0; i < TAB_ACTIVITIES.length; i++) {

                /**
                 * 按身份选择作业页面
                 */
                if (UserDbUtil.getCurrentUser(this).getType()
                        .equals(AppConfig.getInstance().getDefaultRole())) {
                    TAB_ACTIVITIES[0] = HWListOfTeacherActivity.class;
                } else {
                    TAB_ACTIVITIES[0] = PHWMainActivity.class;
                }
                TAB_ACTIVITIES[1] = TeachingApplistActivity.class;//教学应用
                TAB_ACTIVITIES[2] = ChatListActivity.class;//聊天
                TAB_ACTIVITIES[3] = FriendsActivity.class;//通讯录
                TAB_ACTIVITIES[4] = SettingActivity.class;///设置
            }

            // Must come before setupTabs, which looks up views in this layout.
            setContentView(R.layout.act_main_tab);

            localDatabase = new MessageDao();

            setupTabs();
            ActivityRegistry.getInstance().register(this);
            PushMessageHandler.getInstance().restartServiceIfLoggedIn(this, "主页");
            startService(new Intent(this, StartMsgPushService.class));
        }

        //预加载联系人列表数据
        new PreloadMessagesTask().execute();

        //同步学校编号
        new SyncSchoolNumbersTask().execute();

        // 检查版本更新
        new VersionChecker().checkForUpdate(this);

        // Paired with unregister in onDestroy; the onEvent methods below receive the posted
        // events.
        EventBus.getDefault().register(this);

        // Used by the tip dialog's checkbox in tabTipReceiver.
        tipPreference = new AccountManager(this);

        initMessageLoader();

        checkAccountRole();
    }

    public void onEvent(UxinVersion uxinVersion) {
        if (uxinVersion.hasNewVersion)
            showUpdateDialog(uxinVersion);
    }

    /**
     * Uses tabRadioGroup, which setupTabs assigns only when a user is signed in.
     */
    public void onEvent(ContactsUpdateEvent event) {
        if (tabRadioGroup == null) {
            return;
        }
        TextView contactsTabItem = (TextView) tabRadioGroup.findViewById(R.id.main_tab_contacts_tip);
        if (event.updating) {
            contactsTabItem.setVisibility(View.VISIBLE);
        } else {
            contactsTabItem.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Logger.logDebug(intent);

        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            Message message = (Message) bundle.getSerializable("message");

            if (message != null) {

                Intent intentToGo = null;

                // Routing by message type: 7 opens homework, 6 and 12 notices, 5 expert picks, 11
                // teacher picks and 20 assessment. 14 and 4116 open nothing, and any other type
                // opens a chat with the sender.
                switch (DateUtil2.toInt(message.message_type)) {
                    case 7:

                        intentToGo = new Intent(MainActivity.this, HomeWorkActivity.class);
                        intentToGo.putExtra("receiver_id", message.receiver_id);
                        intentToGo.putExtra("sender_id", message.sender_id);

                        break;

                    case 6:

                    case 12:
                        intentToGo = new Intent(MainActivity.this, NoticesActivity.class);
                        break;

                    case 5:
                        intentToGo = new Intent(MainActivity.this, ExpertRecommend.class);
                        break;

                    case 11:
                        intentToGo = new Intent(MainActivity.this, TeacherRecommand.class);
                        break;

                    case 14:
                    case 4116:
                        break;

                    case 20:
                        intentToGo = new Intent(MainActivity.this, AssessmentActivity.class);
                        break;


                    default:
                        intentToGo = new Intent(MainActivity.this, ChatDetailActivity.class);
                        String isGroup = message.group_id;
                        intentToGo.putExtra("group_id", message.group_id);

                        intentToGo.putExtra("receiver_id", message.sender_id);

                        break;
                }

                // Every target screen gets the original message_type.
                if (intentToGo != null) {
                    intentToGo.putExtra("message_type", message.message_type);
                    startActivity(intentToGo);
                }

            } else {
                // A bundle with no message may instead name a bottom tab to select; 0 means none.
                int checkedId = bundle.getInt("checkedId", 0);
                if (checkedId != 0) {
                    ActivityHelper.selectCheckedId(this, checkedId);
                }
            }
        }

    }

    @Override
    public Loader<List<Long>> onCreateLoader(int id, Bundle args) {
        // MainLoader's result feeds updateTabBadges, which accepts only a list of exactly three
        // counts.
        return new MainLoader(this);
    }


    private class SyncSchoolNumbersTask extends FixedAsyncTask<String, Void, ServerResponse> {

        public SyncSchoolNumbersTask() {
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        protected ServerResponse fetchSchoolNumbers(String... params) {

            ServerResponse serverResponse = null;

            try {

                Map<String, String> postDataMap = new HashMap<String, String>();

                // The user id is sent in encrypted form, not as stored.
                postDataMap.put("userId", AppConfig.getInstance().encryptString(UserDbUtil.getCurrentUser(MainActivity.this).getUserId()));

                BaseApi api = new BaseApi();

                //config service api:
                String reservationUrl = api.getUrl(MainActivity.this, R.string.url_schoolno_getAllAttentionSchoolNo);

                serverResponse = HttpRequester.getInstance().request(MainActivity.this, reservationUrl,
                        postDataMap, AppConstants.defaultTimeout);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        protected void handleSchoolNumbers(ServerResponse sr) {

            try {
                // Code 1 means success and the body is a JSON array. Parsing runs before the
                // delete, so a bad body leaves the old snschool rows. A null response from a
                // failed request also ends in the catch with the table untouched.
                if (sr.getCode() == 1) {

                    List<SnSchool> list = new ArrayList<SnSchool>();

                    JSONArray jsonArray = new JSONArray(sr.getBody());

                    list = SchoolManager.getInstance().parseSchools(jsonArray);

                    // The table is replaced, not merged: all rows go, then the fresh list is
                    // inserted.
                    AppDatabase.getInstance(MainActivity.this).sqlExecSQL("delete from snschool");

                    AppDatabase.getInstance(MainActivity.this).insert(SnSchool.class, list);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            return fetchSchoolNumbers(params);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            handleSchoolNumbers(result);
        }
    }

    @Override
    public void onDestroy() {
        // Any exception here is only printed.
        try {
            super.onDestroy();
            EventBus.getDefault().unregister(this);
            unregisterReceiver(tabTipReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Runs on every resume: it asks the push side for pending messages and refreshes
            // domains in the background.
            PushMessageHelper.getInstance().sendZhuDongGetMessage(this);
            NetworkDomainChecker.refreshDomainsAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        List<Long> result = (List<Long>) data;
        updateTabBadges(loader, result);
    }

    public void updateTabBadges(Loader<List<Long>> loader, List<Long> result) {
        // Expected order: unread chats, unread app items, friend requests. Any other size leaves
        // the badges as they are.
        if (result == null || result.size() != 3)
            return;

        Long unreadChatCount = result.get(0);
        Long unreadAppCount = result.get(1);
        Long unreadFriendReq = result.get(2);

        //处理 消息tab 的 badge
        TextView chatTips = (TextView) tabRadioGroup.findViewById(R.id.main_tab_chat_tip);

        if (unreadChatCount > 0) {
            chatTips.setVisibility(View.VISIBLE);

            // The text is capped, so 150 shows "99+" and 42 shows "42".
            if (unreadChatCount > 99) {
                chatTips.setText("99+");
            } else {
                chatTips.setText(unreadChatCount + "");
            }

        } else {
            chatTips.setVisibility(View.GONE);
        }

        //处理 应用tab 的 badge
        TextView eduApp = (TextView) tabRadioGroup.findViewById(R.id.main_tab_app_tip);

        if (unreadAppCount > 0) {
            // The app badge is a bare dot with no count.
            eduApp.setText("");
            eduApp.setVisibility(View.VISIBLE);
        } else {
            eduApp.setVisibility(View.GONE);
        }

        if (unreadChatCount == 0 && unreadAppCount == 0) {
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private class PreloadMessagesTask extends FixedAsyncTask<Void, Void, Node> {

        public PreloadMessagesTask() {
        }

        protected Node preloadData(Void... notUse) {

            Node node = null;
            try {
                // The full contact tree is loaded here; the result is only logged.
                node = ContactTreeManager.getInstance().loadAllData(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("预加通讯录载数据失败");
            }

            return node;
        }

        protected void onPreloadResult(Node result) {

            if (result != null) {
                Logger.logInfo("预加通讯录载数据成功");
            } else {
                Logger.logError("预加通讯录载数据失败");
            }

        }

        @Override
        protected Node doInBackground(Void... voids) {
            return preloadData(voids);
        }

        @Override
        protected void onPostExecute(Node result) {
            onPreloadResult(result);
        }
    }

    public void showUpdateDialog(final UxinVersion version) {
        DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, VersionUpdateDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("uxinVersion", version);
                intent.putExtras(bundle);
                startActivity(intent);
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        };
        // Not cancelable, so the user must choose update now or later.
        new AlertDialog.Builder(MainActivity.this, 3).setTitle(R.string.welcom_tip)
                .setMessage(R.string.version_updatetip)
                .setPositiveButton(R.string.update_now, updateListener)
                .setNegativeButton(R.string.update_later, cancelListener).setCancelable(false)
                .show();

    }


}
