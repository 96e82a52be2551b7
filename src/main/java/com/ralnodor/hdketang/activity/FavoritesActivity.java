/*
 * Lists the current user's favorites in two modes on one ListView: mode 0 shows local favorites
 * read from the database, and mode 1 shows online favorites fetched page by page from the favorite
 * service. switchMode picks the adapter and data source, and the `mode` field routes clicks, long
 * clicks and scroll-triggered paging. Local rows open from stored message JSON, while online rows
 * first load a resource description and then open by format. Deletes go to the DAO or to the
 * service and then update the in-memory list. The cached lists let a mode switch reuse data that
 * was already loaded.
 */
package com.ralnodor.hdketang.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.LocalFavoritesAdapter;
import com.ralnodor.hdketang.adapter.OnlineFavoritesAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.api.favorite.FavoriteService;
import com.ralnodor.hdketang.api.resource.ResourceOpener;
import com.ralnodor.hdketang.database.FavoritesDao;
import com.ralnodor.hdketang.entity.CommonResponseResult;
import com.ralnodor.hdketang.entity.FavoriteOnline;
import com.ralnodor.hdketang.entity.Favorites;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏管理
 *
 * 1.展示分两种显示模式
 * 2.本地收藏直接展示,
 */
public class FavoritesActivity extends BaseActivity {

    private Context context = null;

    private LocalFavoritesAdapter localAdapter;

    /**
     * Rows loaded from the DAO; it is the same list object as cachedLocalFavorites after a load,
     * so a local delete also updates the cache.
     */
    private List<Favorites> localFavorites;

    /**
     * When this holds rows, switchMode binds them directly instead of starting another database
     * load.
     */
    private List<Favorites> cachedLocalFavorites;

    private OnlineFavoritesAdapter onlineAdapter;

    private ListView listView = null;

    /**
     * Accumulates every online page received so far; page 1 clears it and later pages are
     * appended.
     */
    private List<FavoriteOnline> onlineItems = new ArrayList<FavoriteOnline>(); // 用于当前展示的在线收藏


    /**
     * 0 selects local favorites and 1 selects online favorites; click, long-click and scroll
     * handlers all branch on it.
     */
    private int mode = 0;

    /**
     * The next online page to request, starting at 1; it is incremented only after a non-empty
     * response.
     */
    private int page = 1;

    private static int pageSize = 10;

    /**
     * Set once a page comes back empty or shorter than pageSize; loadMore then stops requesting.
     */
    private boolean noMore = false;

    /**
     * Reused for each online click; its detail is replaced before every resource load and then
     * read by the response listener.
     */
    private Message message = new Message();

    /**
     * Also acts as a busy flag: loadMore sends no new request while this dialog is showing.
     */
    private ProgressDialog loadingDialog = null;
    /**
     * The most recent delete-confirmation dialog, dismissed by the next item click if it is still
     * open.
     */
    private AlertDialog dialog = null;

    private TextView emptyView;

    private FavoritesDao favoritesDao;

    /**
     * After the first online response this refers to onlineItems itself, so later pages appear in
     * it without copying.
     */
    private List<FavoriteOnline> cachedOnlineFavorites;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_favorite_manager);

        context = this;

        initViews();
        // Local mode is shown first, matching the local tab that initViews marks as selected.
        switchMode(0); // 先显示本地资源
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.title);

        // The title is hidden here and made visible again with its text further down.
        titleView.setVisibility(View.GONE);

        ImageButton leftBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (leftBtn != null) {
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 返回
                    finish();
                }
            });
        }

        String currentType = AppConfig.getInstance().getDefaultRole();
        String role = UserDbUtil.getCurrentUser(context).getType();
        // The local/online tabs are shown only when the user's type equals the configured default
        // role; other users only ever see local favorites.
        if (currentType.equals(role)) { // 当前角色为默认角色
            LinearLayout optionView = (LinearLayout) findViewById(R.id.ll_favorites_options);
            optionView.setVisibility(View.VISIBLE);

            final TextView localTab = (TextView) findViewById(R.id.tv_local_fav);
            final TextView onlineTab = (TextView) findViewById(R.id.tv_online_fav);

            localTab.setSelected(true);
            localTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the tab that is already selected does nothing, which avoids
                    // reloading the same mode.
                    if (!localTab.isSelected()) {
                        localTab.setSelected(true);
                        onlineTab.setSelected(false);
                        switchMode(0);
                    }
                }
            });
            onlineTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!onlineTab.isSelected()) {
                        onlineTab.setSelected(true);
                        localTab.setSelected(false);
                        switchMode(1); // 加载在线资源收藏
                    }
                }
            });
        }

        ((TextView) findViewById(R.id.title)).setText(R.string.my_collection);
        ((TextView) findViewById(R.id.title)).setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.list_view);
        // Both listeners are attached once and serve both modes by checking `mode`.
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        emptyView = (TextView) findViewById(R.id.nothing);
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the empty hint keeps its place in the layout.
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 点击收藏条目，本地资源直接打开文件
     * 在线资源先下载再打开
     */
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
            // Any leftover confirmation dialog is closed before the click is handled.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            if (mode == 0) {
                final Favorites favorites = localAdapter.getItem(position);
                // Only app type 1 opens; local favorites of any other type are ignored.
                switch (favorites.getAppType()) {
                    case 1:
                        openLocalFavorite(favorites);
                        break;
                    default:
                        break;
                }
            } else if (mode == 1) {
                // 下载资源
                loadingDialog = showWaitingDialog(R.string.waiting);
                Response.Listener<ResDescription> listener = new Response.Listener<ResDescription>() {

                    @Override
                    public void onResponse(ResDescription description) {
                        dismissWaitingDialog();
                        if (description != null && description.hasContent()) {
                            // Only the first entry of res_list is used; its path becomes the
                            // content URL that openMessage opens.
                            VcomResourse vcomResourse = description.res_list.get(0);
                            Message.Detail detail = FavoritesActivity.this.message.getDetail();
                            detail.setContent_url(vcomResourse.path);

                            // 资源缓存
                            cacheResource(description);

                            // 打开资源
                            FavoritesActivity.this.message.setDetail(detail);
                            openMessage(message);
                        } else {
                            // An empty or null description shows a failure tip, and nothing is
                            // cached or opened.
                            showTipDialog(R.string.tip, getString(R.string.load_res_faiulre_tip), null);
                        }
                    }
                };

                FavoriteOnline onlineFav = onlineAdapter.getItem(position);

                // The shared message gets a new detail to carry the format; the response fills in
                // the resource's address.
                message.setDetail(new Message.Detail());
                if (onlineFav != null && message != null && message.getDetail() != null) {
                    message.getDetail().setFormat(onlineFav.getResForm());
                    ResourceOpener.loadDescription(getActivityContext(), onlineFav.getResId(), listener, getErrorListener());
                } else {
                    // The waiting dialog is dismissed directly here, because no request was sent
                    // whose response would close it.
                    loadingDialog.dismiss();
                    showToast(R.string.load_res_faiulre_tip);
                }
            }
        }
    };

    /**
     * 按资源格式打开消息
     */
    private void openMessage(Message message) {
        try {
            String format = message.getDetail().getFormat();
            // URL and web-page formats open the content URL, app and APK formats only show a hint,
            // and message formats open the message screen. Any other format shows an "unsupported
            // format" toast.
            if (ActivityHelper.isUrlFormat(format) || ActivityHelper.isWebPageFormat(format)) {
                ActivityHelper.openUrl(this, message.getDetail().getContent_url());
            } else if (ActivityHelper.isAppFormat(format) || ActivityHelper.isApkFormat(format)) {
                ActivityHelper.showAppHint(this);
            } else if (ActivityHelper.isMessageFormat(format)) {
                ActivityHelper.startMessageActivity(this, message);
            } else {
                showToastText("暂不支持的格式");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(e);
        }
    }


    /**
     * 打开收藏
     */
    protected void openLocalFavorite(Favorites favorites) {
        try {
            TypeToken<Message> messageType = new TypeToken<Message>() {
            };
            // Local favorites store the whole message as JSON; Gson turns it back into a Message
            // for the detail screen.
            Message message = GsonUtil.fromJson(favorites.message_json, messageType);

            ActivityHelper.startMessageActivity(getActivityContext(), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 长按条目删除收藏
     */
    protected AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mode == 0) { // 删除本地收藏，直接数据库操作
                // 显示对话框确认是否删除
                final Favorites favorite = localAdapter.getItem(position);
                // Deletion is confirmed first; on OK the DAO row goes first, then the in-memory
                // list, then the adapter is refreshed.
                dialog = new AlertDialog.Builder(FavoritesActivity.this)
                        .setTitle("是否删除该条收藏？")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    favoritesDao.delete(favorite);
                                    localFavorites.remove(favorite);
                                    localAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();

                dialog.show();
            } else if (mode == 1) { // 删除在线收藏，调用接口

                final FavoriteOnline onlineFavorite = onlineAdapter.getItem(position);
                dialog = new AlertDialog.Builder(FavoritesActivity.this)
                        .setTitle("是否删除该条收藏？")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // The online delete updates the list only after the service
                                    // reports success.
                                    deleteOnline(onlineFavorite.getId(), onlineFavorite);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();

                dialog.show();
            }
            // Returning true consumes the long press, so the normal item click does not also fire.
            return true;
        }
    };

    private void cacheResource(ResDescription description) {
        UxinApplication app = (UxinApplication) getApplicationContext();
        // Stores the loaded description in the application-wide cache under the "resourses" key,
        // where later opens can read it.
        app.getCache().put("resourses", description);
    }

    private void deleteOnline(String id, final FavoriteOnline favorite) {
        Response.Listener<CommonResponseResult> responseListener = new Response.Listener<CommonResponseResult>() {

            @Override
            public void onResponse(CommonResponseResult result) {
                if (result != null) {
                    LogUtil.i("fav del result: " + result.getMsg());
                    // The server signals success with the string "1". The message from the result
                    // is shown as a toast whether or not the delete succeeded.
                    if (result.getSuccess().equals("1")) { // 删除成功
                        onlineItems.remove(favorite);
                        onlineAdapter.notifyDataSetChanged();

                        // Removing the last row shows the empty hint, because the list has no
                        // other trigger for it after a delete.
                        if (onlineItems.size() == 0) {
                            setEmptyVisible(true);
                        }
                    }
                    showToastText(result.getMsg());
                }
            }
        };

        FavoriteService.deleteFavorite(context, id, responseListener, getErrorListener());
    }

    /**
     * 页面滑动，加载更多数据
     */
    private void loadMore() {
        // Requests the page in `page` unless paging has ended. If a load is already showing its
        // dialog, the call is skipped, so repeated scroll-idle events do not send duplicate
        // requests.
        if (!noMore) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                LogUtil.v("loading data now...");
            } else {
                // 用户id
                loadingDialog = showProgressDialog("缓冲提示", "正在加载数据，请稍后...");
                String userId = UserDbUtil.getCurrentUser(context).getRegisterName();
                LogUtil.i("load data page: " + page);
                // The response arrives in onlineResponseListener, which appends the rows and
                // advances `page`.
                FavoriteService.loadFavorites(context, userId, 1, page, pageSize, 1, onlineResponseListener, getErrorListener());
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            LogUtil.i("online favorite no more!");
        }
    }

    /**
     * 切换模式(数据类型)
     */
    private void switchMode(final int mode) {
        LogUtil.i("load data type: " + mode);
        // The field is set first so that handlers registered below see the new mode.
        this.mode = mode;
        setEmptyVisible(false); // 先隐藏

        if (mode == 0) { // 加载本地收藏
            if (localAdapter == null) {
                localAdapter = new LocalFavoritesAdapter(context);
            }
            if (favoritesDao == null) {
                favoritesDao = new FavoritesDao(context);
            }
            listView.setAdapter(localAdapter);

            //使用缓存的收藏
            if (cachedLocalFavorites == null || cachedLocalFavorites.isEmpty()) {
                // The database is read on a background task only when no cached local rows exist.
                new LoadFavoritesTask(context, mode).execute(new String[0]);
            } else {
                localAdapter.setData(cachedLocalFavorites);
            }
        } else if (mode == 1) { // 加载在线收藏
            if (onlineAdapter == null) {
                onlineAdapter = new OnlineFavoritesAdapter(context);
            }

            listView.setAdapter(onlineAdapter);

            // A new scroll listener replaces the previous one each time online mode is entered. It
            // stays installed after switching back to local, which is why it checks the current
            // mode.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    LogUtil.i("scrollState=" + scrollState);
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && FavoritesActivity.this.mode == 1) { // 停止滚动时加载更多数据
                        loadMore();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            //使用缓存的在线收藏
            if (cachedOnlineFavorites == null || cachedOnlineFavorites.isEmpty()) {
                // A fresh online load restarts paging from page 1 and allows more pages.
                noMore = false;
                page = 1;
                loadMore();
            } else {
                // Cached online rows are rebound without resetting `page` or `noMore`, so
                // scrolling continues from the next unread page.
                onlineAdapter.setData(cachedOnlineFavorites);
            }
        }
    }

    private Response.Listener<List<FavoriteOnline>> onlineResponseListener = new Response.Listener<List<FavoriteOnline>>() {

        @Override
        public void onResponse(List<FavoriteOnline> list) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            // The cache points at the live list, so every later page is reflected in it.
            cachedOnlineFavorites = onlineItems;

            if (list == null || list.size() == 0) {
                noMore = true;
                if (onlineAdapter.getCount() == 0) {
                    FavoritesActivity.this.setEmptyVisible(true);
                }
            } else {
                // A short page marks the end. With 23 favorites and a page size of 10, pages 1 and
                // 2 return 10 rows each, page 3 returns 3 and sets noMore, and `page` becomes 4.
                if (list.size() < pageSize) { // 没有更多数据
                    noMore = true;
                }

                // 如果是第一页数据，清空当前列表
                if (page == 1) {
                    onlineItems.clear();
                }
                onlineItems.addAll(list);
                onlineAdapter.setData(onlineItems);

                if (onlineAdapter.getCount() == 0) {
                    FavoritesActivity.this.setEmptyVisible(true);
                }

                // 下一页数据
                page++;
            }
        }
    };

    /**
     * Runs the database query off the main thread: onPreExecute shows the progress dialog,
     * doInBackground loads the rows, and onPostExecute binds them and closes the dialog.
     */
    protected class LoadFavoritesTask extends FixedAsyncTask {

        private Context context;
        private int type;

        public LoadFavoritesTask(Context context, int type) {
            this.context = context;
            this.type = type;
        }

        protected List<Object> loadInBackground(String... args) {
            if (type == 0) { // 本地收藏
                // Runs on the background thread; the result is only stored in the field and is
                // bound to the adapter in showResult on the UI thread.
                localFavorites = favoritesDao.findAll();
            } else if (type == 1) { // 在线收藏

                List<FavoriteOnline> favorites = new ArrayList<FavoriteOnline>();

                for (int i = 0; i < 10; i++) {
                    FavoriteOnline favItem = new FavoriteOnline();
                    favItem.setResTitle("测试标题");
                    favItem.setResForm("ppt");

                    favorites.add(favItem);
                }
                onlineItems = favorites;
            }

            return null;
        }

        protected void showResult(List<Object> result) {
            // Cached whatever the task type is, so the next switch to local mode can skip the
            // query if rows were found.
            cachedLocalFavorites = localFavorites;
            if (type == 0) { // 本地数据
                localAdapter.setData(localFavorites);
                if (localAdapter.getCount() == 0) {
                    FavoritesActivity.this.setEmptyVisible(true);
                }
            } else if (type == 1) { // 在线数据
                onlineAdapter.setData(onlineItems);
                if (onlineAdapter.getCount() == 0) {
                    FavoritesActivity.this.setEmptyVisible(true);
                }
            }

            // Closes the dialog opened in onPreExecute.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The varargs arrive as an Object array and are cast back to the String array that
            // loadInBackground takes.
            return loadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((List<Object>) result);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = showProgressDialog("缓冲提示", "正在加载数据，请稍后...");
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

}
