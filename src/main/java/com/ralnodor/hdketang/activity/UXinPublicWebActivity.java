/*
 * Shows a web page in an activity built on BaseWebActivity, set up from the launching intent's
 * extras. onCreate reads the arguments before the base class runs. initPage then loads cached SSO
 * cookies and a purchase-state string, shows or hides the header, and branches on the integer page
 * type: a fixed header with a search button, a row of tabs defined in JSON whose first page is
 * loaded by a background task, or a plain load. Before each load of a target URL, cookies for that
 * URL's cookie domain are written into the process-wide CookieManager. Back presses, link clicks
 * and bus events may step back in the web view, start new instances of this activity, or hand off
 * to CommonWebActivity.
 */
package com.ralnodor.hdketang.activity;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.account.UrlBuilder;
import com.ralnodor.hdketang.activity.base.BaseWebActivity;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.entity.WebTitleParamsEntity;
import com.ralnodor.hdketang.helper.EventManager;
import com.ralnodor.hdketang.util.UrlUtil;
import com.ralnodor.hdketang.helper.WebChromeHelper;
import com.ralnodor.hdketang.parser2.WebTitleParser;
import com.ralnodor.hdketang.util.DensityUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.ResourceUtil;
import com.ralnodor.hdketang.util.TabItem;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.WebCookieUtils;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.common.widget.webview.PBWebView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UXinPublicWebActivity extends BaseWebActivity {

    // url
    protected String url;

    /**
     * Header text. It may be replaced from the params JSON or set to fixed text for type 4141, and
     * whether it is empty decides the header visibility and the layout choice.
     */
    protected String title;

    /**
     * Set by loadPageUrl from UrlUtil.getPageKey; nothing in this class reads it back.
     */
    protected String pageKey;


    /**
     * Raw "params_json" extra. When it is non-empty it forces the header on and overrides title
     * and url.
     */
    private String paramsJson;

    private WebChromeHelper chromeClient;

    /**
     * Cookie string from the cached SSO info. It stays null when nothing is cached, and
     * syncCookies then writes no login cookies.
     */
    private String cookies;

    private Context context;

    /**
     * Value from AccountManager.getUtServices. It is written as a cookie only when cookies is also
     * non-empty.
     */
    private String buyState;

    /**
     * Holds -1 until loadArguments reads "mType". Bundle.getInt returns 0 for a missing key, so
     * extras without a type give 0, which takes the default branches.
     */
    private int pageType = -1;

    private boolean userJsEnabled;

    // 是否在网页中显示标题
    private boolean showWebTitle = false;

    /**
     * Assigned only by showHeader, so it stays null when the header is never shown;
     * onReceivedTitle checks for that.
     */
    private TextView titleView;

    /**
     * Tab definitions parsed in setupTabs. Index i here matches button id i and key i in tabItems.
     */
    private JSONArray tabArray;

    /**
     * Points at the same R.id.bar view as tabContainer: buttons are added through tabContainer and
     * scanned through this field.
     */
    private LinearLayout tabBar;

    /**
     * The PBWebView passed to initWebView; used for cache clearing and back navigation.
     */
    private WebView webView;

    private LinearLayout tabContainer;

    private String rightItemJson;

    public UXinPublicWebActivity() {
    }

    /**
     * 加载参数
     *
     * @param data
     */
    private void loadArguments(Bundle data) {
        // onCreate already passes the intent extras, so this fallback reads the same source when
        // called with null.
        if (data == null) {
            data = getIntent().getExtras();
        }

        if (data != null) {
            pageType = data.getInt("mType");
            // Mirrors the type into the base-class field webType, which onEvent tests.
            webType = pageType;
            url = data.getString("url");
            // The URL is resolved once here; applyTitleParams may later replace it with an
            // unresolved entity URL.
            url = resolveUrl(pageType, url);

            title = data.getString("title");
            userJsEnabled = data.getBoolean("userJs", false);
            paramsJson = data.getString("params_json");

            showWebTitle = data.getBoolean("webTitle", false);
        }
    }


    private void bindOpenOnClick(View view, final String title, final String url) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The child gets only a title, a url and "webTitle" true, so its header follows
                // the page title through onReceivedTitle.
                Intent intent = new Intent(context, UXinPublicWebActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                intent.putExtra("webTitle", true);
                startActivity(intent);

            }
        });
    }

    /**
     * 选中TAB
     *
     * @param button
     */
    private void selectTab(Button button) {
        Drawable drawable = ResourceUtil.getDrawable(this, R.drawable.shape_nav_indicator);
        // The indicator is half the screen wide, e.g. 540 px on a 1080 px screen. Bounds from 8 dp
        // to 10 dp make it a 2 dp bar below the text.
        int wdith = DensityUtil2.getScreenWidth(context)/2;
        drawable.setBounds(0, DensityUtil2.dip2px(this, 8.0F), wdith, DensityUtil2.dip2px(this, 10.0F));// 设置边界
        button.setSelected(true);// 设置当前选中Tab
        button.setCompoundDrawables(null, null, null, drawable);

        int tabCount = tabBar.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            // Matching is by view id, which setupTabs sets to the tab index. Every other child
            // loses its selection and indicator, and the cast expects each child of the bar to be
            // a Button.
            if (button.getId() != tabBar.getChildAt(i).getId()) {
                tabBar.getChildAt(i).setSelected(false);
                Button tempBtn = (Button) tabBar.getChildAt(i);
                tempBtn.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    private String resolveUrl(int pageType, String url) {
        String result = null;
        // Types 4121 and 4132 use normalizeUrl and every other type uses completeUrl. Tab clicks
        // pass 4121, so tab URLs always take the normalize path.
        switch (pageType) {
            case 4121:
            case 4132:
                result = UrlUtil.normalizeUrl(url);
                break;
            default:
                result = UrlUtil.completeUrl(url);
                break;
        }
        return result;
    }

    private void initByType(int pageType) {
        // The header is hidden only when there is no title and page-title display is off.
        // applyTitleParams can show it again just after.
        if (TextUtils.isEmpty(title) && !showWebTitle) {
            findViewById(R.id.header_layout).setVisibility(View.GONE);
        } else {
            showHeader();
        }

        // Runs before the switch so that loadPageUrl uses the url this call may have replaced.
        applyTitleParams();

        switch (pageType) {
            case 4141:// 名师微课
                setupMicroLesson();
                loadPageUrl();
                break;

            case 4132:// Tabs
                setupTabs();
                // The tabs type skips loadPageUrl; its first page is loaded when TabsLoadTask has
                // filled tabItems.
                new TabsLoadTask().execute();
                break;
            default:
                loadPageUrl();
                break;
        }
    }

    /**
     * Loads in the same web view straight through baseWebView rather than the base loadUrl,
     * syncing cookies first. Used by tab clicks that are not marked "isOpen".
     */
    private void loadInWebViewNotFinish(String url) {
        syncCookies(context, url);
        baseWebView.loadUrl(url);
    }

    private void initPage() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Both values must be read before initByType, because loadPageUrl calls syncCookies, which
        // reads them.
        loadCookies();
        loadBuyState();

        initByType(pageType);

    }

    private void applyTitleParams() {

        if (!TextUtils.isEmpty(paramsJson)) {
            showHeader();
            WebTitleParamsEntity entity = new WebTitleParser().parse(paramsJson);
            if (entity != null) {
                // The entity's title and url overwrite the intent values even when empty; only the
                // header text update is skipped for an empty title.
                title = entity.title;
                url = entity.url;
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }

                if (entity.rightItem != null) {
                    // An image URL takes precedence over an item title. When both are empty, no
                    // right-hand control is shown.
                    if (!TextUtils.isEmpty(entity.rightItem.ImageUrl)) {
                        // 加载图片
                        ImageView btnRight = (ImageView) findViewById(R.id.image_view_right_action);
                        btnRight.setVisibility(View.VISIBLE);
                        // Shows the search icon until the image arrives; the SOURCE strategy
                        // caches the downloaded data on disk.
                        Glide.with(context).load(entity.rightItem.ImageUrl).asBitmap()
                                .placeholder(R.drawable.ico_web_search)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(btnRight);
                        bindOpenOnClick(btnRight, title, entity.rightItem.ItemUrl);
                    } else if (!TextUtils.isEmpty(entity.rightItem.ItemTitle)) {
                        TextView btnRight = (TextView) findViewById(R.id.save_btn_right);
                        btnRight.setText(entity.rightItem.ItemTitle);
                        btnRight.setVisibility(View.VISIBLE);
                        bindOpenOnClick(btnRight, title, entity.rightItem.ItemUrl);
                    }
                }
            }
        }

    }

    /**
     * 名师微课
     */
    private void setupMicroLesson() {
        if (pageType == 4141) {
            // Title is set before showHeader so the header shows this fixed text rather than the
            // intent title.
            title = "名师微课";
            showHeader();
            ImageButton btnRight = (ImageButton) findViewById(R.id.image_btn_right);
            btnRight.setImageResource(R.drawable.ico_web_search);
            btnRight.setVisibility(View.VISIBLE);
            // The search button opens a new instance at the URL UrlBuilder builds for code 4147.
            bindOpenOnClick(btnRight, title, new UrlBuilder().buildUrl(context, 4147));
        }
    }

    private void showHeader() {
        // Can run several times in one setup (initByType, applyTitleParams, setupMicroLesson,
        // setupTabs). Each call resets the text and the back listener and reassigns titleView.
        findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        ImageButton btnBack = (ImageButton) findViewById(R.id.image_btn_left);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadCookies() {
        SSOAuthInfo info = new AccountManager(this).getCachedSsoAuthInfo();
        if (info != null) {
            cookies = info.getCookie();
        }
        // Logs only whether a cookie is present, not its value.
        Logger.logInfo("cookies信息:" + (TextUtils.isEmpty(cookies) ? "empty" : "loaded"));
    }

    private void loadBuyState() {
        buyState = new AccountManager(this).getUtServices();
        Logger.logInfo("buyState信息:" + buyState);
    }

    private void setupTabs() {

        // Any failure here is caught and printed, such as a missing view, bad JSON or a tab
        // without "title". Tabs built before the failure stay on screen.
        try {
            showHeader();
            findViewById(R.id.titlell).setVisibility(View.VISIBLE);
            findViewById(R.id.barscroll).setVisibility(View.VISIBLE);

            tabBar = (LinearLayout) findViewById(R.id.bar);
            tabContainer = (LinearLayout) findViewById(R.id.bar);
            if (getIntent().getExtras() != null) {
                String[] pageTitles = getIntent().getExtras().getStringArray("pageTitles");
                if (pageTitles != null && pageTitles.length > 0) {
                    // One title fills title1 and hides title2, and two fill both. More than two
                    // match no case, so both views keep their layout text.
                    switch (pageTitles.length) {
                        case 1:
                            ((TextView) this.findViewById(R.id.title1)).setText(pageTitles[0]);
                            findViewById(R.id.title2).setVisibility(View.GONE);
                            break;
                        case 2:
                            ((TextView) this.findViewById(R.id.title1)).setText(pageTitles[0]);
                            ((TextView) this.findViewById(R.id.title2)).setText(pageTitles[1]);
                            break;
                    }
                } else {
                    // A missing or empty "pageTitles" array hides the whole title row.
                    this.findViewById(R.id.titlell).setVisibility(View.GONE);
                }
                String tabArrayStr = getIntent().getExtras().getString("tabArray");
                tabArray = new JSONArray(tabArrayStr);
                for (int i = 0; i < tabArray.length(); i++) {
                    // Each element is read as a string and parsed again, so an element may be a
                    // JSON object or a string holding one.
                    String objStr = tabArray.getString(i);
                    final JSONObject tabObj = new JSONObject(objStr);
                    final Button tabButton = new Button(this);
                    // The id equals the index, which selectTab and onEvent's getChildAt(index)
                    // rely on.
                    tabButton.setId(i);
                    tabButton.setText(tabObj.getString("title"));
                    tabButton.setTextColor(Color.parseColor("#000000"));
                    tabButton.setGravity(Gravity.CENTER);
                    tabButton.setTextSize(18);
                    tabButton.setPadding(0, DensityUtil2.dip2px(this, 8.0F), 0, DensityUtil2.dip2px(this, 8.0F));
                    tabButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            DensityUtil2.dip2px(getContext(), 45.0F), 1.0f));
                    tabButton.setBackgroundResource(R.drawable.selector_select_fortablable);
                    // Only the look of the first tab is set here; its page is loaded by
                    // TabsLoadTask.
                    if (i == 0) {
                        selectTab(tabButton);
                    }

                    tabButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                selectTab(tabButton);
                                // True only when "isOpen" is present and its string equals "true"
                                // exactly; a missing key gives false.
                                boolean isOpen = tabObj.has("isOpen") ? StringUtil.getNotNullStr(
                                        tabObj.getString("isOpen")).equals("true") : false;
                                if (isOpen) {
                                    Bundle params = new Bundle();
                                    params.putString("url",
                                            resolveUrl(4121, tabObj.getString("url")));
                                    // Opens the tab URL in a new instance, passing only "url".
                                    openActivity(UXinPublicWebActivity.class, params);
                                } else {
                                    loadInWebViewNotFinish(resolveUrl(4121, tabObj.getString("url")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                    tabContainer.addView(tabButton);
                }
                // Runs only inside the non-null extras branch, so getExtras() in setupRightButton
                // is non-null.
                setupRightButton();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupRightButton() {
        try {
            rightItemJson = getIntent().getExtras().getString("rightItemJson", "");
            Button rightButton = (Button) findViewById(R.id.btn_right);
            // The button is shown only when the JSON text contains the substring "url". A parse
            // failure after it is made visible is caught below.
            if (!TextUtils.isEmpty(rightItemJson) && rightItemJson.contains("url")) {
                rightButton.setBackgroundResource(R.color.transparent);
                rightButton.setVisibility(View.VISIBLE);
                final JSONObject rightItemObj = new JSONObject(rightItemJson);
                if (rightItemObj != null) {
                    rightButton.setText(rightItemObj.optString("title"));
                    // optString gives an empty string for a missing key, so the new instance may
                    // receive an empty url.
                    final String urlValue = rightItemObj.optString("url");
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, UXinPublicWebActivity.class);
                            intent.putExtra("url", urlValue);
                            startActivity(intent);
                        }
                    });
                }
            } else {
                rightButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reloadWebView() {
        // After goBack the web view is paused and at once resumed.
        baseWebView.onPause();
        baseWebView.onResume();
    }

    private void loadPageUrl() {
        pageKey = UrlUtil.getPageKey(url);
        // Cookies go in before the load. clearCache(true) also clears disk files, so resources are
        // fetched again, and webView must already have been set by initWebView.
        syncCookies(context, url);
        webView.clearCache(true);
        super.loadUrl(url);
    }
    @Override
    protected int getLayoutId() {
        // The choice reads fields filled by loadArguments, which is why onCreate calls
        // loadArguments before super.onCreate.
        return useNoLoadingLayout() ? R.layout.act_public_webview_noloading : R.layout.act_public_webview;
    }

    protected void syncCookies(final Context context, final String url) {
        // CookieSyncManager needs createInstance before its getInstance calls below.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Every cookie below is stored under this one domain string.
        final String strHost = UrlUtil.getCookieDomain(url);
        Logger.logInfo("sync Cookies Domain: " + strHost);

        // For these page types the SSO URL and user picture cookies are added. With no current
        // user the method returns here and also skips the login cookies.
        if (pageType == 4104 || pageType == 4128 || pageType == 4143
                || pageType == 4142 || pageType == 4149) {
            User user = UserDbUtil.getCurrentUser(getContext());
            if (user == null) {
                return;
            }
            Domain domain = user.getDomain();
            cookieManager.setCookie(strHost, "sso_url=" + domain.getSso_url());
            CookieSyncManager.getInstance().sync();
            // The value joins the API base URL and the user's header image path into one string.
            cookieManager.setCookie(strHost, "engm_curruserpic=" + domain.getApi_url()
                    + user.getHeader_image_url());
            CookieSyncManager.getInstance().sync();
        }

        // Login cookies, WebCookieUtils' cookies and the buy-state cookie are written only when an
        // SSO cookie string exists.
        if (cookies != null && cookies.length() != 0) {
            cookieManager.setCookie(strHost, cookies);
            CookieSyncManager.getInstance().sync();

            WebCookieUtils.setCookies(strHost, cookieManager);
            if (buyState != null && buyState.length() != 0) {
                cookieManager.setCookie(strHost, buyState);
                CookieSyncManager.getInstance().sync();
            }

        }

    }

    @Override
    protected void initWebView(PBWebView webView) {
        // The base setup runs first; the chrome helper then gets the frame_web container.
        super.initWebView(webView);
        this.webView = webView;
        chromeClient = new WebChromeHelper(this, this.webView,  (LinearLayout) findViewById(R.id.frame_web));

        this.webView.setWebChromeClient(chromeClient);

        this.webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // On back-disabled types the key is not consumed here and goes on to the activity.
                if (UrlUtil.isBackDisabled(pageType)) {
                    return false;
                }
                // Acts only on the first key-down, not repeats, so one press steps back one page.
                if (((WebView) view).canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    ((WebView) view).goBack();
                    reloadWebView();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected PBWebView createWebView() {
        return (PBWebView) findViewById(R.id.webview_layout);
    }

    @Override
    protected boolean isUserJsEnabled() {
        return userJsEnabled;
    }

    @Override
    protected boolean useNoLoadingLayout() {
        // Any header-producing argument picks the no-loading layout, e.g. an empty title with
        // "webTitle" true.
        return !TextUtils.isEmpty(title) || showWebTitle || !TextUtils.isEmpty(paramsJson)
                || pageType == 4141;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultHandler is a base-class field; both it and the chrome helper get every result.
        if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onBackPressed() {
        // The chrome helper can consume the press first; otherwise web history is tried before
        // closing.
        if (chromeClient != null && chromeClient.handleBackPressed()) {
            return;
        }
        if (!UrlUtil.isBackDisabled(pageType) && webView != null && webView.canGoBack()) {
            webView.goBack();
            reloadWebView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which calls getLayoutId and useNoLoadingLayout.
        this.loadArguments(getIntent().getExtras());
        super.onCreate(savedInstanceState);
        context = this;
        // Every instance listens on EventManager, but only the tabs type registers on EventBus;
        // onDestroy undoes both in the same way.
        EventManager.getInstance().register(this);
        this.initPage();

        if (pageType == 4132) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pageType == 4132) {
            EventBus.getDefault().unregister(this);
        }
        EventManager.getInstance().unregister(this);
    }

    public void onEvent(final Object event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (event instanceof String) {
                        if (webType == 4132) {
                            // A String event is a tab index, e.g. "1" loads tabArray[1]'s url
                            // through the base loadUrl and selects button id 1. A bad index throws
                            // and is caught below.
                            String resultStr = tabArray.getString(StringUtil.parseInt(event));
                            JSONObject tabObj = new JSONObject(resultStr);
                            loadUrl(tabObj.getString("url"));
                            Button button = (Button) tabContainer.getChildAt(StringUtil.parseInt(event));
                            selectTab(button);
                        }
                    } else if (event instanceof MessageEvent) {
                        MessageEvent messageEvent = (MessageEvent) event;
                        // Any MessageEvent ends the loading view, then either opens a page with
                        // its params or shows its message.
                        dismissLoading();
                        if (messageEvent.openPage && messageEvent.params != null) {
                            // 跳转
                            openActivity(UXinPublicWebActivity.class, messageEvent.params);
                        } else if (!TextUtils.isEmpty(messageEvent.message)) {
                            showToast(messageEvent.message);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onReceivedTitle(String title) {
        // Page titles replace the header text only when page-title display is on and the header
        // exists.
        if (showWebTitle && titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This fixed URL closes the activity instead of loading.
        if (url.equals("http://www.school-portal.example/")) {
            finish();
            return true;
        } else if (UrlUtil.isCommonWebUrl(url)) {
            openCommonWeb(url);
            return true;
        } else {
            // Other URLs get cookies for their domain first. When loadInWebViewCheck handles the
            // URL, true is returned; otherwise the view loads it and false is returned.
            syncCookies(getContext(), url);
            if (loadInWebViewCheck(context, url)) {
                return true;
            } else {
                view.loadUrl(url);
            }
            return false;
        }
    }

    /**
     * 在通用网页中打开并关闭当前页
     *
     * @param url
     */
    private void openCommonWeb(String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("url", url);
        UXinPublicWebActivity.this.startActivity(intent);
        finish();
    }

    /**
     * Fills tabItems off the UI thread, then loads the first tab and ends the loading view.
     */
    protected class TabsLoadTask extends FixedAsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UXinPublicWebActivity.this.showLoading(null, "正在加载中...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadTabs(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onTabsLoaded(result);
        }

        protected Void loadTabs(Void... params) {
            try {
                // The map is static and shared, so it is cleared before each fill.
                tabItems.clear();
                for (int i = 0; i < tabArray.length(); i++) {
                    String objStr = tabArray.getString(i);
                    final JSONObject tabObj = new JSONObject(objStr);
                    tabItems.put(i, new TabItem(tabObj.getString("title"), tabObj.getString("url")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onTabsLoaded(Void result) {
            try {
                // With no tabs, get(0) is null; the exception is caught, and dismissLoading is not
                // reached.
                loadUrl(tabItems.get(0).getUrl());
                dismissLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Static map from tab index to title and URL, shared by all instances of this activity.
     */
    public static HashMap<Integer, TabItem> tabItems = new HashMap<Integer, TabItem>();

}
