/*
 * Shows recommended messages grouped by category, with one ViewPager page and tab per entry in
 * categories. Each load runs a RecommendLoadTask: in the background it queries every category and
 * marks them read, then on the main thread it rebuilds the pages and selects pageNum. Loads start
 * in onCreate, when applyIntent is called, and when a broadcast carries isRecommend set to true.
 * The broadcast receiver is registered in initViewPager and unregistered in onDestroy.
 */
package com.ralnodor.hdketang.activity.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.adapter.CategoryPagerAdapter;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.RecommendMessageDao;
import com.ralnodor.hdketang.entity.Categorys;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.ConvertUtil;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.indicator.PagerSlidingTabStrip;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpertRecommend extends BaseFragmentActivity {
    /**
     * The order of this array sets the tab order, and pageNum is an index into it, so 0 selects
     * NEWEST.
     */
    public static Categorys[] categories = new Categorys[]{Categorys.NEWEST, Categorys.LEARNING_METHOD, Categorys.CELEBRITY, Categorys.START_TEACHER, Categorys.PARENT_CHILD, Categorys.HEALTH, Categorys.BEFORE_TEST};

    @Override
    protected void applyIntent(Intent intent) {
        super.applyIntent(intent);
        // The page index defaults to 0. The reload is needed because the page is only selected
        // when the task finishes.
        pageNum = intent.getExtras().getInt("pageNum", 0);
        loadRecommendations();
    }

    private TextView titleView;
    private Button actionButton;

    private int pageNum;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private CategoryPagerAdapter pagerAdapter;
    /**
     * Replaced as a whole by the map the task builds, never changed in place. LinkedHashMap keeps
     * the insertion order, which is the categories order.
     */
    private Map<Categorys, List<Message>> categoryMessages = new LinkedHashMap<Categorys, List<Message>>();
    private MessageDao messageDao;
    private RecommendMessageDao recommendDao;
    private int messageType;

    /**
     * Starts the first load, so it must run after initToolbar has set messageType and tabStrip.
     */
    private void initViewPager() {
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        pagerAdapter = new CategoryPagerAdapter(this);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);

        messageDao = new MessageDao();
        recommendDao = new RecommendMessageDao();
        loadRecommendations();
        registerReceiver(refreshReceiver, new IntentFilter("com.meijiale.macyandlarry.activity.CHATLIST"));
    }

    /**
     * Runs on the background thread inside loadAll. It marks messages of messageType as read and
     * records recommendations as read, and any failure is logged rather than stopping the load.
     */
    private void cacheMessages() {
        try {
            new MessageDao().markReadByType(getContext(), messageType);

            ActivityHelper.markRecommendRead(getContext());

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose extras have isRecommend set to true reload, switching to the
            // page index they carry (default 0).
            if (intent.getExtras() != null) {
                if (intent.getExtras().getBoolean("isRecommend")) {
                    pageNum = intent.getExtras().getInt("pageNum", 0);
                    loadRecommendations();
                }
            }
        }
    };

    private void initToolbar() {
        try {
            ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            titleView = (TextView) findViewById(R.id.title);

            if (getIntent().getExtras() != null) {
                messageType = getIntent().getExtras().getInt("message_type");
                // Users whose type equals the configured default role see the title for the
                // message type; everyone else sees a fixed string resource.
                if (UserDbUtil.getCurrentUser(this).getType().equals(AppConfig.getInstance().getDefaultRole())) {
                    titleView.setText(MessageTypeHelper.getMessageTitle(messageType));
                } else {
                    titleView.setText(R.string.ta_meirituijian);
                }
                // Records the message type and the checked id from the intent, and passes the type
                // as the session id through UserDbUtil.
                ActivityHelper.recordType(this, ConvertUtil.toStr((Object) Integer.valueOf(messageType)));
                UserDbUtil.updateSessionId(this, messageType + "");
                int checkedId = getIntent().getExtras().getInt("checkedId");
                ActivityHelper.recordChecked(getContext(), checkedId);
            }
            tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tab_indicator);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadRecommendations() {
        // Each call starts a new task, and each task replaces the pages again when it finishes.
        new RecommendLoadTask().execute(new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_expert_recommend);
        initToolbar();
        initViewPager();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }


    protected class RecommendLoadTask extends FixedAsyncTask {
        private List<Message> messages;
        private Map<Categorys, List<Message>> loadedMessages;

        private List<Message> queryMessages(Categorys category) {
            // NEWEST comes from MessageDao for this screen's messageType; every other category is
            // looked up by its item type in RecommendMessageDao.
            if (Categorys.NEWEST.equals(category)) {
                return messageDao.queryMessagesByType(messageType, 0, 6);
            }
            return recommendDao.getMessagesByItemType(getContext(), category.getItem_type(), 0);
        }

        /**
         * Fills a new map owned by this task off the main thread; the messages field ends up
         * holding only the last category's list.
         */
        protected Void loadAll(Void... params) {
            loadedMessages = new LinkedHashMap<Categorys, List<Message>>();
            for (int i = 0; i < categories.length; i++) {
                messages = queryMessages(categories[i]);
                loadedMessages.put(categories[i], messages);
            }
            cacheMessages();
            return null;
        }

        /**
         * Runs on the main thread. It removes the old pages before adding one per loaded category,
         * then rebinds the tab strip so the tabs match the new pages.
         */
        protected void onLoaded(Void result) {
            dismissProgressDialog();
            pagerAdapter.clearFragments();
            categoryMessages = loadedMessages;
            pagerAdapter.addCategoryPages(categoryMessages);
            tabStrip.setViewPager(viewPager);
            viewPager.setCurrentItem(pageNum);// 切换到指定的分页上
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw FixedAsyncTask callbacks only forward to loadAll and onLoaded, with casts.
            return loadAll((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is dismissed at the start of onLoaded.
            showProgressDialog(null, "正在加载中...");
        }
    }


}
