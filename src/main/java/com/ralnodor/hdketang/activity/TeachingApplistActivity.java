/*
 * Shows a home screen of app entries in up to three grids, plus an ad slideshow, and routes each
 * tap to a screen or to an account login depending on the current user's role. onCreate loads the
 * user, builds the views, shows cached ads and fills the grids. onResume refills the grids,
 * requests fresh ads and, when a refresh is due, starts background tasks that save server state
 * and refill the grids again. The grids, the ad info and parentFriendNewsId are fields shared by
 * the callbacks. The activity is registered on EventBus only between onResume and onPause, so
 * onEvent handles MessageEvent and PCEventEntity posts only while resumed.
 */
package com.ralnodor.hdketang.activity;

import de.greenrobot.event.EventBus;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.AppItemAdapter2;
import com.ralnodor.hdketang.adapter.AppListAdapter;
import com.ralnodor.hdketang.adapter.AdvertisingAdapter;
import com.ralnodor.hdketang.adapter.listener.AdClickListener;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.cloudfolder.CloudFolderActivity;
import com.ralnodor.hdketang.activity.cloudfolder.PPTControlActivity;
import com.ralnodor.hdketang.activity.cloudfolder.PhotoSharedActivity;
import com.ralnodor.hdketang.activity.messages.ExpertRecommend;
import com.ralnodor.hdketang.api.request.AdvertisingApi;
import com.ralnodor.hdketang.api.request.ParentFriendApi;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.constant.HomeItemsProvider;
import com.ralnodor.hdketang.database.AdvertisingDao;
import com.ralnodor.hdketang.database.AppStateRepository;
import com.ralnodor.hdketang.entity.AdertisingItem;
import com.ralnodor.hdketang.entity.AdvertisingInfo;
import com.ralnodor.hdketang.entity.AppItem;
import com.ralnodor.hdketang.entity.AppItemState;
import com.ralnodor.hdketang.entity.PCEventEntity;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.IntentUtil;
import com.ralnodor.hdketang.util.UrlBuilder;
import com.ralnodor.hdketang.util.UpnpManager;
import com.ralnodor.hdketang.util.FolderHelper;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.widget.SlideShowView;
import com.valrivel.http.ServerResponse;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;
import com.valrivel.common.utils.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 应用列表主界面
 */
public class TeachingApplistActivity extends BaseActivity {

	/**
	 * Set to this in onCreate; the anonymous listeners and async callbacks use it for preferences,
	 * API calls and intents.
	 */
	private Context context;

	// 第一行控件分组
	private GridView mainGrid;
	/**
	 * Bound to mainGrid in initViews; mainItemClickListener reads tapped items back from it by
	 * position.
	 */
	private AppListAdapter mainAdapter;
	/**
	 * Replaced on each refreshMainGrid call by the list the provider returns for the user's role.
	 */
	private List<AppItem> gridAppList;

	// 第二行控件分组
	private GridView secondGrid;
	/**
	 * Feeds the second grid; setParentFriendNew pushes secondGridList back into it to redraw the
	 * update flag.
	 */
	private AppItemAdapter2 secondAdapter;
	/**
	 * Holds the second row's items; checkParentFriendUpdate flips isNew on the type 4114 entry of
	 * this list.
	 */
	private List<AppItem> secondGridList;

	// 第三行控件分组
	private GridView thirdGrid;
	/**
	 * Created only for teachers in initViews, so it stays null for other users and
	 * refreshThirdGrid returns early.
	 */
	private AppItemAdapter2 thirdAdapter;
	private List<AppItem> thirdGridList;

	/**
	 * Loaded once in onCreate; a null user is only logged, and the click handlers, initViews and
	 * the refresh methods all read its type.
	 */
	private User currentUser;// 当前登录用户

	private SlideShowView slideShow;// 滑动图片控件

	/**
	 * Created in initViews with the stored ad version, then replaced by any successful server
	 * response.
	 */
	private AdvertisingInfo advertisingInfo;// 广告信息
	private AdvertisingAdapter advertisingAdapter;// 广告信息适配器
	/**
	 * Local store of ad items; loadCachedAds reads it at startup and advertisingListener
	 * overwrites it with new server content.
	 */
	private AdvertisingDao advertisingDao;// 广告信息数据库操作类

	/**
	 * Latest news id from the server; it is written to preferences only when an integrated module
	 * is opened, so the update flag stays on until then.
	 */
	private String parentFriendNewsId;// 亲子天地最新动态ID

	/**
	 * 第一行控件点击监听器
	 */
	protected OnItemClickListener mainItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position indexes the adapter's current items, which refreshMainGrid may have
			// replaced since the grid was drawn.
			AppItem item = (AppItem) mainAdapter.getItem(position);

			// 扩展功能图标更新数字置0
			AppStateRepository appStateDao = new AppStateRepository();
			// The update mark is cleared before the permission check, so the badge is reset even
			// when access is then refused.
			appStateDao.updateAppItemCode(item.getType(),
					new AppItemState().noUpdateSign);

			// 判断是否有权限查看
			String tip = appStateDao.getGrantTip(TeachingApplistActivity.this,
					item.getTitle());
			// A non-empty tip means access is refused: the tip is shown and no screen is opened.
			if (tip.length() > 0) {
				Toast.makeText(TeachingApplistActivity.this, tip,
						Toast.LENGTH_LONG).show();
			} else {
				// 权限跳转
				if (currentUser.getType().equals(
						AppConfig.getInstance().getDefaultRole())) {
					openTeacherApp(item);// 教师应用
				} else {
					openParentApp(item);// 家长应用
				}
			}
		}
	};

	/**
	 * 第二行控件点击监听器
	 */
	protected OnItemClickListener secondItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Same flow as the first row: reset the update mark, check the permission tip, then
			// route by role.
			AppItem item = (AppItem) secondAdapter.getItem(position);

			// 扩展功能图标更新数字置0
			AppStateRepository appStateDao = new AppStateRepository();
			appStateDao.updateAppItemCode(item.getType(),
					new AppItemState().noUpdateSign);

			// 判断是否有权限查看
			String tip = new AppStateRepository().getGrantTip(
					TeachingApplistActivity.this, item.getTitle());
			if (tip.length() > 0) {
				Toast.makeText(TeachingApplistActivity.this, tip,
						Toast.LENGTH_LONG).show();
			} else {
				// 权限跳转
				if (currentUser.getType().equals(
						AppConfig.getInstance().getDefaultRole())) {
					openTeacherApp(item);// 教师应用
				} else {
					openParentApp(item);// 家长应用
				}
			}
		}
	};

	/**
	 * 第三行控件点击监听器
	 */
	protected OnItemClickListener thirdItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Third-row items are opened without resetting update marks or checking the permission
			// tip.
			AppItem item = (AppItem) thirdAdapter.getItem(position);

			// 权限跳转
			if (currentUser.getType().equals(
					AppConfig.getInstance().getDefaultRole())) {
				openTeacherApp(item);
			} else {
				openParentApp(item);
			}

		}

	};

	/**
	 * 广告信息响应
	 */
	private Listener<AdvertisingInfo> advertisingListener = new Listener<AdvertisingInfo>() {

		@Override
		public void onResponse(AdvertisingInfo info) {
			// Status code 0 means the server sent content newer than the version passed in
			// requestAdvertising.
			if (info != null && info.getStatusCode() == 0) {// 有新的数据
				LogUtil.i("adsNo: " + info.getAdsNo());
				advertisingInfo = info;
				// Stores the new version so later requests in this and future sessions send it
				// instead of "0".
				PrefUtil.putString(context, "adertising_version",
						advertisingInfo.getAdsNo());

				List<AdertisingItem> mlist = advertisingInfo
						.getMessageContent();
				// 保存到数据库里
				if (mlist != null) {
					// Deletes all cached ads before saving, so the store holds only the latest
					// server list.
					advertisingDao.deleteAll();
					advertisingDao.saveAll(mlist);

					LogUtil.i("content size: "
							+ Integer.toString(mlist.size()));
					advertisingAdapter.setItems(mlist);

					// Rebinding makes the slideshow rebuild its pages from the adapter's new
					// items.
					slideShow.bindAdapter(context, advertisingAdapter);
				} else {
					LogUtil.v("no content!");
				}
			} else {
				LogUtil.v("no new content!");
			}
		}
	};

	/**
	 * Asks for pairing when the UPnP server is not active: confirming dismisses the dialog and
	 * starts the given screen, and cancelling only dismisses it.
	 */
	private void showConnectDialog(final Intent intent) {
		showConfirmDialog("提示",
				"照片共享/PPT控制需与教学机配合使用，请先开启教学机，点击确定开始配对！",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						startActivity(intent);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						dialogInterface.dismiss();
					}
				});
	}
	/**
	 * 老师应用入口点击事件
	 */
	private void openTeacherApp(AppItem item) {

		// Each case opens a screen directly. Any other non-zero type goes through AccountManager
		// login, and type 0 does nothing.
		switch (item.getType()) {
		case 4115:// 微教研（网页）
			Bundle urlBundle = new Bundle();
			urlBundle.putString("url",
					UrlBuilder.buildUrl(this, 2, null));
			openActivity(UXinPublicWebActivity.class, urlBundle);
			break;

		case 4133:// 云中心
			startActivity(new Intent(this, CloudFolderActivity.class));
			break;
		case 4134:{// 照片共享
			Intent intent = new Intent(this, PhotoSharedActivity.class);
			// Photo sharing needs an active UPnP server. Without one, the user must confirm in
			// showConnectDialog before the screen opens.
			if (!UpnpManager.getInstance().isServerActive()) {
				showConnectDialog(intent);
			} else {
				startActivity(intent);
			}
		}
			break;

		case 4135:{// WiFi热点
			// A null intent means neither known tethering settings screen resolved on this device,
			// so only a toast is shown.
			Intent intent = createWifiHotspotIntent();
			if (intent != null) {
				startActivity(intent);
			} else {
				showToast("未找到wifi热点设置类包，请进入设置->无线和网络->更多查找移动热点");
			}
		}
			break;

		case 4136:{// PPT控制
			Intent intent = new Intent(this, PPTControlActivity.class);
			if (!UpnpManager.getInstance().isServerActive()) {
				showConnectDialog(intent);
			} else {
				startActivity(intent);
			}
		}
			break;

		case 5:{// 名家推荐
			Intent intent = new Intent(this, ExpertRecommend.class);
			intent.putExtra("message_type", 5);
			startActivity(intent);
		}
			break;

		default:// 更多跳转
			if (item.getType() != 0) {
				// The loading dialog stays up until onEvent receives a MessageEvent and calls
				// hideLoading.
				showLoading(R.string.waiting);
				AccountManager manager = new AccountManager(getActivity(),
						item.getType());
				manager.login();
			}
			break;
		}
	}

	/**
	 * 标记应用是否有更新
	 */
	private void markNewItems(List<AppItem> list) {
		// Exceptions are printed and swallowed, so items after a failing lookup keep their
		// previous isNew value.
		try {
			// 从数据库中读取每个app的更新状态
			AppStateRepository appStateDao = new AppStateRepository();
			for (int i = 0; i < list.size(); i++) {
				AppItem appItem = list.get(i);
				// 该类型不标记更新状态
				if (appItem.getType() == 4121) {
					continue;
				}

				AppItemState appItemState = appStateDao
						.getAppItemState(appItem.getType());

				// No saved state and code 1 both clear the flag. Any other code, for example 2,
				// marks the item as new.
				if (appItemState == null) {
					list.get(i).setIsNew(false);
				} else if (appItemState.getCode() == 1) {// 未更新
					list.get(i).setIsNew(false);
				} else {// 有更新
					list.get(i).setIsNew(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从数据库中读取广告数据
	 */
	private void loadCachedAds() {
		// Logo轮播播出封面图片
		List<AdertisingItem> initList = new ArrayList<AdertisingItem>();
		// A single blank item is bound first, so the slideshow has one page before the cache
		// query. A non-empty cache then replaces it.
		AdertisingItem ai = new AdertisingItem();
		initList.add(ai);
		advertisingAdapter.setItems(initList);
		slideShow.bindAdapter(context, advertisingAdapter);

		List<AdertisingItem> list = advertisingDao.queryAll();
		if (list != null && list.size() > 0) {// 从数据库中查询
			// Requires advertisingInfo to exist, which is why onCreate calls initViews before this
			// method.
			advertisingInfo.setMessageContent(list);
			advertisingAdapter.setItems(list);
			slideShow.bindAdapter(context, advertisingAdapter);
		} else {
			LogUtil.v("no content!");
		}
	}

	/**
	 * 家长应用入口
	 */
	private void openParentApp(AppItem item) {

		// Integrated modules save the latest news id and then start a login. Other non-zero types
		// also log in, and type 0 does nothing.
		switch (item.getType()) {

		case 4096:
		case 4098:
		case 4101:
		case 4103:
		case 4104:
		case 4112:
		case 4114: {// 集成模块
			// Saving the latest id here means the next checkParentFriendUpdate compares against
			// it, which clears the update flag.
			if (!TextUtils.isEmpty(parentFriendNewsId)) {
				PrefUtil.putString(context, "parent_friend_newsid",
						parentFriendNewsId);
			}
			showLoading(R.string.waiting);
			new AccountManager(getActivity(), item.getType()).login();
		}
			break;

		case 5: {// 名家推荐
			Intent intent = new Intent(this, ExpertRecommend.class);
			intent.putExtra("message_type", 5);
			startActivity(intent);
		}
			break;

		case 4115: {// 微教研（网页）
			Bundle urlBundle = new Bundle();
			urlBundle
					.putString("url", UrlBuilder.buildUrl(this, 2, null));
			openActivity(UXinPublicWebActivity.class, urlBundle);
		}
			break;

		case 11: {// 老师推荐
			Intent intent = new Intent(this, TeacherRecommand.class);
			intent.putExtra("message_type", 11);
			startActivity(intent);
		}
			break;
		default://
			if(item.getType() != 0) {
				showLoading(R.string.waiting);
				AccountManager manager = new AccountManager(getActivity(),
                    item.getType());
				manager.login();
			}
		break;
		}
	}

	/**
	 * 设置亲子天地需要更新
	 */
	private void setParentFriendNew(boolean show) {
		// Only the first item with type 4114 is changed. If none exists, the adapter is still
		// refreshed with the unchanged list.
		for (AppItem item : secondGridList) {
			if (item.getType() == 4114) {
				item.setIsNew(show);
				break;
			}
		}

		// 自动刷新数据
		secondAdapter.setItems(secondGridList);
	}

	/**
	 * Must run after setContentView and after currentUser is loaded, because it looks up views and
	 * branches on the user's role.
	 */
	private void initViews() {
		// 根据当前登录的用户确定界面
		if (currentUser != null && currentUser.isTeacher()) {
			((TextView) findViewById(R.id.title))
					.setText(R.string.bottom_tab_2);// 更改页头
			((TextView) findViewById(R.id.id_app_title1))
					.setText(R.string.bottom_tab_1_teacher);
		} else {
			((TextView) findViewById(R.id.title))
					.setText(R.string.bottom_tab_2_parents);// 更改页头
			((TextView) findViewById(R.id.id_app_title1))
					.setText(R.string.bottom_tab_1_parents);
		}

		// 初始化广告信息
		advertisingInfo = new AdvertisingInfo();
		// The stored ad version is copied in here so that requestAdvertising can send it.
		advertisingInfo.setAdsNo(PrefUtil.getString(this,
				"adertising_version"));
		advertisingDao = new AdvertisingDao(this);

		// 第一行
		mainGrid = (GridView) findViewById(R.id.applist_layout);
		mainGrid.setOnItemClickListener(mainItemClickListener);
		mainAdapter = new AppListAdapter(context);
		mainGrid.setAdapter(mainAdapter);

		// 第二行
		secondGrid = (GridView) findViewById(R.id.applist_layout2);
		// Both branches set three columns and notify the first grid's adapter, so the role has no
		// effect at this step.
		if(currentUser.isTeacher()) {
			secondGrid.setNumColumns(3);
            mainAdapter.notifyDataSetChanged();
		}else {
		    secondGrid.setNumColumns(3);
            mainAdapter.notifyDataSetChanged();
			
		}
		secondGrid.setOnItemClickListener(secondItemClickListener);
		secondAdapter = new AppItemAdapter2(context);
		secondGrid.setAdapter(secondAdapter);

		// Non-teachers get the section title and third grid hidden, and thirdGrid and thirdAdapter
		// stay null.
		if (currentUser.isTeacher()) {
			// 第三行
			thirdGrid = (GridView) findViewById(R.id.applist_layout3);
			thirdGrid.setOnItemClickListener(thirdItemClickListener);
			thirdAdapter = new AppItemAdapter2(context);
			thirdGrid.setAdapter(thirdAdapter);
		} else {
			findViewById(R.id.shoukezhushou).setVisibility(View.GONE);
			findViewById(R.id.applist_layout3).setVisibility(View.GONE);
		}

		// logo
		slideShow = (SlideShowView) findViewById(R.id.adLogoView);
		// Ad taps are routed to adClickListener, which reads the tapped item from the view's tag.
		advertisingAdapter = new AdvertisingAdapter(context, adClickListener);

		// 先清空
		advertisingAdapter.setItems(new ArrayList<AdertisingItem>());
		// 再更新
		slideShow.bindAdapter(context, advertisingAdapter);
	}

	/**
	 * Called from onCreate, onResume, onRefreshData and both sync tasks, so each grid method must
	 * tolerate being called repeatedly.
	 */
	private void refreshAppLists() {
		refreshMainGrid();
		refreshSecondGrid();
		refreshThirdGrid();
	}

	/**
	 * 刷新第三个列表（授课助手，仅老师有）
	 */
	private void refreshThirdGrid() {
		// thirdAdapter is null for non-teachers, so this returns before building the
		// teaching-assistant row.
		if (thirdAdapter == null) {
			return;
		}
		// The row is a fixed list of four items with types 4133 to 4136. These match the cases in
		// openTeacherApp that open those screens.
		thirdGridList = new ArrayList<AppItem>();
		thirdGridList.add(new AppItem("授课文件", R.drawable.app_disk, 4133));
		thirdGridList.add(new AppItem("照片共享", R.drawable.app_teaching, 4134));
		thirdGridList.add(new AppItem("WiFi热点", R.drawable.app_train, 4135));
		thirdGridList.add(new AppItem("PPT控制", R.drawable.app_design, 4136));
		thirdAdapter.setItems(thirdGridList);
	}

	/**
	 * 刷新第一个列表
	 */
	private void refreshMainGrid() {
		// The list is created or cleared, but the field is then reassigned to the provider's list
		// for the user's role.
		if (gridAppList == null) {
			gridAppList = new ArrayList<AppItem>();
		} else {
			gridAppList.clear();
		}
		// 获取所有项目
		if (currentUser.isTeacher()) {// 老师应用
			gridAppList = HomeItemsProvider.getInstance().getHomeItems();
		} else {// 家长应用
			gridAppList = HomeItemsProvider.getInstance().getLearningItems();
		}
		// 判断应用状态
		markNewItems(gridAppList);

		// An empty or null list leaves the adapter showing whatever it already had.
		if (gridAppList != null && gridAppList.size() > 0) {
			// 自动刷新数据
			mainAdapter.setItems(gridAppList);
			mainAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 刷新第二个列表
	 */
	private void refreshSecondGrid() {
		// Chooses items by comparing the role string with the configured default role, not by
		// isTeacher as refreshMainGrid does.
		if (secondGridList == null) {
			secondGridList = new ArrayList<AppItem>();
		} else {
			secondGridList.clear();
		}

		// 获取所有项目
		if (currentUser.getType().equals(
				AppConfig.getInstance().getDefaultRole())) {
			secondGridList = HomeItemsProvider.getInstance().getReadingItems();
		} else {

			secondGridList = HomeItemsProvider.getInstance().getCourseItems();
		}

		// 判断应用状态
		markNewItems(secondGridList);

		if (secondGridList != null && secondGridList.size() > 0) {
			// 自动刷新数据
			secondAdapter.setItems(secondGridList);
		}

		// 检查是否需要更新
		if (currentUser != null && !currentUser.isTeacher()) {
			// Only non-teachers check for parent-friend news. The reply arrives asynchronously and
			// then updates secondGridList.
			checkParentFriendUpdate();
		}

	}

	/**
	 * 请求广告信息
	 */
	private void requestAdvertising() {
		// Sends "0" when no version is stored yet, which asks the server for the full current ad
		// set.
		String version = "0";
		if (advertisingInfo != null && advertisingInfo.getAdsNo() != null) {
			version = advertisingInfo.getAdsNo();
		}
		AdvertisingApi.request(context, version, advertisingListener, null);

		UserCache.fetchAppHints();
	}

	/**
	 * 判断亲子天地更新
	 */
	private void checkParentFriendUpdate() {
		// The reply is the latest news id as a string. It is compared with the saved id to decide
		// the update flag on item 4114.
		ParentFriendApi.request(context, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogUtil.i("response: " + response);
				if (!TextUtils.isEmpty(response)) {
					// Defaults to "0" when nothing is saved, and "0" is treated the same as no
					// saved id.
					String oldNewsId = PrefUtil.getStringOrDefault(context,
							"parent_friend_newsid", "0");
					LogUtil.i("oldNewsId: " + oldNewsId);

					if (!TextUtils.isEmpty(oldNewsId)
							&& !oldNewsId.equals("0")) {// 已经存在旧值
						// Strings are compared lexicographically, so for example "105" against
						// "104" is positive and sets the flag.
						if (response.compareTo(oldNewsId) > 0) {// 新的id比旧的大
							parentFriendNewsId = response;

							setParentFriendNew(true);

						} else {// 旧的一样
							setParentFriendNew(false);
						}
					} else {// 不存在，保存初始值
						// On the first check the id is only saved as a baseline, and the flag is
						// shown as off.
						parentFriendNewsId = response;

						setParentFriendNew(false);
						PrefUtil.putString(context, "parent_friend_newsid",
								parentFriendNewsId);
						LogUtil.i("show parent-friend new flag.");
					}
				} else {
					LogUtil.e("judgeParentFriendUpdate result is null.");
				}
			}
		}, null);
	}

	/**
	 * 取得上次登录的用户票据
	 */
	private String getUserToken() {
		// Returns the saved ticket, or null when no auth info is stored or its ticket is empty.
		SSOAuthInfo authInfo = UserCache.loadAuthInfo();
		if (authInfo == null || TextUtils.isEmpty(authInfo.getUt())) {
			return null;
		} else {
			return authInfo.getUt();
		}
	}

	/**
	 * Opens the tapped ad's URL in the web activity with its title and the nolimit flag, and
	 * ignores ads without a content URL.
	 */
	private AdClickListener adClickListener = new AdClickListener() {

		@Override
		public void onAdClick(View targetView) {
			AdertisingItem item = (AdertisingItem) targetView.getTag();
			if (item != null && item.content_url != null) {
				Bundle urlBundle = new Bundle();
				urlBundle.putString("url", item.getContentUrl());
				urlBundle.putString("title", item.getTitle());
				urlBundle.putBoolean("nolimit", true);
				Intent intent = new Intent(context, UXinPublicWebActivity.class);
				intent.putExtras(urlBundle);
				// 跳转到网页中
				startActivity(intent);
			}
		}
	};

	/**
	 * 创建打开wifi热点的Intent。
	 * 
	 * @return 打开wifi热点的Intent
	 */
	private Intent createWifiHotspotIntent() {
		// Tries a tethering settings screen under two possible component names and returns the
		// first that resolves, or null if neither does.
		Intent wifiSettingsIntent = new Intent(
				"android.settings.DATA_ROAMING_SETTINGS");
		wifiSettingsIntent.setComponent(new ComponentName(
				"com.android.settings", "com.android.settings.TetherSettings"));
		if (!IntentUtil.isIntentAvailable(context, wifiSettingsIntent)) {
			wifiSettingsIntent.setComponent(new ComponentName(
					"com.android.settings.wifi",
					"com.android.settings.wifi.TetherSettings"));
			if (!IntentUtil.isIntentAvailable(context, wifiSettingsIntent)) {
				return null;
			}
		}

		return wifiSettingsIntent;
	}

	@Override
	protected void onConnectStateChanged(int connected) {
		// When the callback reports 0 and the folder helper is unavailable, an open UPnP
		// connection is stopped.
		if (connected == 0) {
			final FolderHelper helper = new FolderHelper(context);
			if (!helper.isAvailable() && UpnpManager.getInstance().connected) {
				UpnpManager.getInstance().stopUpnp();
			}
		}
	}

	@Override
	protected void onBackgroundStateChanged(boolean isBackground) {
		// When the app returns to the foreground, any open UPnP connection is stopped.
		if (!isBackground) {
			if (UpnpManager.getInstance().connected) {
				UpnpManager.getInstance().stopUpnp();
			}
		}
	}

	/**
	 * Runs the base refresh first, then rebuilds all three grids.
	 */
	@Override
	protected void onRefreshData() {
		super.onRefreshData();
		refreshAppLists();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// A missing user is logged but setup continues, and later code reads currentUser's fields.
		currentUser = UserDbUtil.getCurrentUser(context);
		if (currentUser == null) {
			LogUtil.e("User is null.");
		}

		setContentView(R.layout.act_teacher_applist);

		// initViews must come before loadCachedAds and refreshAppLists, because it creates the
		// adapters, DAO and ad info they use.
		initViews();

		// 先加载已经存在的广告信息
		loadCachedAds();

		refreshAppLists();
	}
	
	@Override
	protected void onDestroy() {
		// Stops and logs out of UPnP only if a connection is open when the activity is destroyed.
		super.onDestroy();
		if (UpnpManager.getInstance().connected) {
			UpnpManager.getInstance().stopUpnp();
			UpnpManager.getInstance().logout();
		}
	}

	/**
	 * With an Object parameter, this handler receives every event posted while the activity is
	 * registered.
	 */
	public void onEvent(Object eventObject) {
		if (eventObject instanceof MessageEvent) {
			MessageEvent messageEvent = (MessageEvent) eventObject;
			// Hides the loading dialog shown before a login. Success with data opens the web
			// activity with that bundle, otherwise any message is toasted.
			hideLoading();
			if (messageEvent.success && messageEvent.data != null) {
				openActivity(UXinPublicWebActivity.class, messageEvent.data);
			} else if (!TextUtils.isEmpty(messageEvent.message)) {
				showToast(messageEvent.message);
			}
		} else if (eventObject instanceof PCEventEntity) {
			PCEventEntity pcEvent = (PCEventEntity) eventObject;
			switch (pcEvent.getType()) {
			case 3:// 设备移除
				// The data for type 3 is cast to a String holding the IP of a removed device. It
				// only deactivates the server if that IP is the selected one.
				final String ip = (String) pcEvent.getData();
				if(ip.equals(UpnpManager.getInstance().getSelectedServer())){
					UpnpManager.getInstance().setServerActive(false);
				}
				break;
			case 5:
				// For type 5 a non-zero code marks the server inactive, so the next photo-sharing
				// or PPT tap asks for pairing again.
				if (pcEvent.getCode() != 0) {
					UpnpManager.getInstance().setServerActive(false);
				}
				break;
			case 8:
				// Type 8 stops UPnP regardless of the connection state.
				UpnpManager.getInstance().stopUpnp();
				break;
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen and skips the superclass handler, so this handler
		// does not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering here stops onEvent from running while the activity is not in the
		// foreground.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 在发送更新消息前优先显示
		refreshAppLists();

		// 发送广告消息
		requestAdvertising();
		// 如果数据较旧则进行更新
		if (new AppStateRepository().isRefreshDue(this)) {
			// Message badge sync runs only for the default role, while the permission sync runs
			// for every user.
			if (StringUtil.getNotNullStr(currentUser.getType()).equals(
					AppConfig.getInstance().getDefaultRole())) {
				// 消息推送角标更新
				new MessageStateSyncTask().execute();
			}

			// 功能权限更新
			new AppListSyncTask().execute();
		}

		// This call is paired with the EventBus.getDefault().unregister(this) call in onPause, so the two run once per
		// resume/pause cycle.
		EventBus.getDefault().register(this);
	}

	/**
	 * 同步消息状态
	 */
	private class MessageStateSyncTask extends FixedAsyncTask<String, Void, ServerResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ServerResponse doInBackground(String... args) {
			// Success is set only when fetchRedDot returns without throwing, so a failure yields
			// an unsuccessful result and no UI change.
			ServerResponse result = new ServerResponse();

			try {
				AppStateRepository repository = new AppStateRepository();
				String response = repository
						.fetchRedDot(TeachingApplistActivity.this);
				result.setData(response);
				result.setSuccess(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			try {
				if (result.isSuccess()) {
					Type type = new TypeToken<List<AppItemState>>() {
					}.getType();

					// Expects a JSON object whose "hw_msgs" field holds a JSON list of app item
					// states, which is parsed with Gson and saved.
					JSONObject jsonObject = new JSONObject(result.getData());
					String hwMessage = jsonObject.getString("hw_msgs");

					List<AppItemState> states = (List<AppItemState>) GsonUtil.fromJson(hwMessage,
							type);

					AppStateRepository repository = new AppStateRepository();
					repository.saveAppItemStates(states);

					// 从新加载界面
					refreshAppLists();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同步应用功能列表
	 */
	private class AppListSyncTask extends FixedAsyncTask<String, Void, ServerResponse> {

		/**
		 * Created when the task is constructed, so the same repository fetches and saves the grant
		 * config.
		 */
		AppStateRepository appStateDao = new AppStateRepository();

		public AppListSyncTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ServerResponse doInBackground(String... args) {
			ServerResponse result = new ServerResponse();

			try {
				String response = appStateDao
						.fetchPdGrant(TeachingApplistActivity.this);
				result.setData(response);
				result.setSuccess(true);
			} catch (VolleyError e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			try {
				// Requires a successful, non-empty response before saving. The saved config feeds
				// getGrantTip in the row click handlers.
				if (result.isSuccess() && result.getData().length() > 0) {

					// 保存权限配置文件
					appStateDao.saveGrantConfig(TeachingApplistActivity.this,
							result.getData());

					// 更新应用界面
					refreshAppLists();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
