/*
 * Shows one class's topic feed in a pull-to-refresh expandable list, with each topic as a group
 * and its comments as children, and lets the user switch class, like, comment, reply and delete.
 * onCreate reads the intent extras first to get the cookie, self mode and current class;
 * TopicLoader then loads pages into the shared topicInfo and calls back into this activity, which
 * builds or updates the TopicAdapter. Likes, comments and deletes go through TopicApi with the
 * shared error listener, and a successful answer updates both the in-memory topic and TopicDao
 * before the adapter is notified. Switching class cancels the pending subscriptions, empties the
 * list and builds a new loader, and the chosen class is saved on pause for the next start.
 */
package com.ralnodor.hdketang.activity.messages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import rx.Subscription;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.TopicAdapter;
import com.ralnodor.hdketang.adapter.listener.LikeCommentListener;
import com.ralnodor.hdketang.adapter.listener.TopicDeleteListener;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.net.api.TopicApi;
import com.ralnodor.hdketang.contact.topic.ClassSelectionListener;
import com.ralnodor.hdketang.contact.topic.ClassStorage;
import com.ralnodor.hdketang.contact.topic.TopicLoader;
import com.ralnodor.hdketang.database.TopicDao;
import com.ralnodor.hdketang.entity.BJQCodeMsg;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicComment;
import com.ralnodor.hdketang.entity.TopicInfo;
import com.ralnodor.hdketang.entity.TopicLike;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.exception.RequestFailure;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.AreaPickerPopup;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.DimBackgroundPopup;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.ViewFinder;
import com.ralnodor.hdketang.widget.FixedGridView;
import com.ralnodor.hdketang.widget.ResizeLinerLayout;
import com.ralnodor.hdketang.widget.ResizeLinerLayout.OnResizeListener;
import com.ralnodor.hdketang.widget.page.FriendRefreshView;
import com.ralnodor.hdketang.widget.page.FriendRefreshView.OnRefreshListener;
import com.ralnodor.hdketang.widget.page.LoadingFooter.FootState;
import com.ralnodor.hdketang.widget.page.LoadingHeader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BJQActivity extends BaseActivity implements OnClickListener, OnChildClickListener,
		LikeCommentListener, ClassSelectionListener, OnRefreshListener {
	/**
	 * 操作类型
	 */
	private enum Operation {
		UP, DOWN, DEL
	}

	/**
	 * Grid adapter for the class picker; the row of the class flagged isChecked gets a different
	 * text color from the others.
	 */
	private class ClassListAdapter extends BaseListAdapter<SSOClassInfo> {

		public ClassListAdapter(Context context, List<SSOClassInfo> list) {
			super(context, list);
		}

		@Override
		protected View bindView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with a null parent, so layout params from the row's root are not
				// applied against the grid.
				convertView = mInflater.inflate(R.layout.item_bjq_chosebanji, null);
			}
			TextView view;
			view = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_class);
			// isChecked is set by the popup code for the class whose id matches currentClass, so
			// only that row is highlighted.
			if (getItem(position).isChecked) {
				view.setTextColor(getResources().getColor(R.color.zy_btn_bg_default));
			} else {
				view.setTextColor(getResources().getColor(R.color.hdxx_font_gray_1));
			}
			view.setText(getItem(position).className);
			return convertView;
		}
	}

	/**
	 * 初始请求
	 */
	private Subscription initialRequest;
	/**
	 * 刷新请求
	 */
	private Subscription refreshRequest;
	/**
	 * 加载更多请求
	 */
	private Subscription loadMoreRequest;

	private LoadingHeader loadingHeader;

	/**
	 * 是否是个人动态
	 */
	private boolean selfMode;

	private List<SSOClassInfo> classList;

	private SSOClassInfo currentClass;

	private String authCookie;

	private FriendRefreshView page;

	private View noContentView;

	private ExpandableListView expandableList;

	private TopicAdapter adapter;

	/**
	 * Shared list holder that the loader fills and the adapter reads; items may be null right
	 * after a class switch until the next load answers.
	 */
	private TopicInfo topicInfo = new TopicInfo();

	private TopicDeleteHandler deleteHandler;

	private TopicDao topicDatabase;

	private TextView title;

	private ImageView jiantou;

	private ImageButton ibAdd;

	private User user;

	private TopicLoader topicLoader;

	private ViewStub editStub;

	private View textEdit;

	private EditText et_msg;

	private ResizeLinerLayout resizeLayout;

	private Button btnSend;

	private String headPhoto; // 用户头像地址

	/**
	 * Written with the position of a deleted topic when a delete succeeds.
	 */
	public int scrollAmount;// 刷新位置

	/**
	 * Shared by every TopicApi call here, so any failed like, comment or delete only shows a toast
	 * built from the Volley error.
	 */
	private ErrorListener errorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			ErrorMessageHelper builder = new ErrorMessageHelper();
			showToast(builder.getErrorMessage(getContext(), error));
		}
	};

	private View titleBar;

	private String classInfoJson;

	/** 动态类型筛选 **/
	private int messageType;

	private TextWatcher textWatcher = new TextWatcher() {

		// Input is capped at 500 characters; anything typed past the cap is cut off with a toast.
		private static final int MAX_LENGTH = 500;

		private CharSequence previousText;

		@Override
		public void afterTextChanged(Editable editable) {
			// previousText is the sequence handed to beforeTextChanged; when its length is over
			// 500, every character from index 500 to that length is deleted, e.g. 503 characters
			// lose the last 3.
			if (previousText.length() > MAX_LENGTH) {
				showToast("文本内容请勿超过" + MAX_LENGTH + "个文字");
				editable.delete(MAX_LENGTH, previousText.length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			previousText = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	@Override
	public void showWaiting() {
		// Callback from the loader; shows the waiting progress dialog, which onRefreshComplete
		// later dismisses.
		showProgress(R.string.waiting);
	}

	/**
	 * 显示班级弹窗
	 */
	private void showClassPopup(View anchor) {

		// The title arrow points up while the popup is open; the dismiss listener and item click
		// turn it back down.
		jiantou.setImageResource(R.drawable.arrowup_white);
		// 新建弹窗
		final DimBackgroundPopup popup = new DimBackgroundPopup(this, R.layout.act_bjq_popchosebanji);
		popup.setTouchable(true);
		popup.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false lets touches pass through to the popup's normal handling.
				return false;
			}
		});

		popup.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				jiantou.setImageResource(R.drawable.arrowdown_white);
				// Restores the full window alpha that the dimmed-background popup lowers while it
				// is shown.
				popup.setWindowAlpha(BJQActivity.this, 1.0f);
				popup.dismiss();
			}
		});

		final FixedGridView c = (FixedGridView) popup.getContentView().findViewById(R.id.lv_range);
		TypeToken<List<SSOClassInfo>> typeToken = new TypeToken<List<SSOClassInfo>>() {
		};

		try {
			// The class list is parsed again from the stored JSON on each opening and sorted; if
			// parsing fails, classList keeps its previous value.
			classList = GsonUtil.fromJson(classInfoJson, typeToken);
			Collections.sort(classList);
		} catch (DataParseError e1) {
			e1.printStackTrace();
		}

		// isCurrentClass compares by classId, so the freshly parsed copy of the current class is
		// the one marked checked.
		for (SSOClassInfo info : classList) {
			if (isCurrentClass(info)) {
				info.isChecked = true;
			}
		}

		ClassListAdapter mAdapter = new ClassListAdapter(getContext(), classList);
		c.setAdapter(mAdapter);

		c.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 恢复按钮图片
				jiantou.setImageResource(R.drawable.arrowdown_white);
				SSOClassInfo classItem = (SSOClassInfo) parent.getItemAtPosition(position);
				popup.dismiss(); // 点击之后popup消失
				// Picking the class already shown only closes the popup; a different class resets
				// the whole feed.
				if (!classItem.classId.equals(currentClass.classId)) {
					// 重新设置参数并获取课堂动态
					currentClass = classItem;
					title.setText(currentClass.className);
					updateClassHeader();
					// Pending loads are cancelled before the list is emptied so a late answer for
					// the old class cannot refill it.
					cancelRequests();
					topicLoader.setClassId(currentClass.classId);
					page.finishRefreshing();
					if (topicInfo.items != null) {
						topicInfo.items.clear();
					}
					// items is set to null so onNewTopicsLoaded skips merging until a new initial
					// load supplies a list.
					topicInfo.items = null;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Builds a new loader and DAO for the new class and starts its first load.
					initPresenters();
				}
			}
		});

		// 把popup显示出来
		popup.showAsDropDown(anchor);
	}
	/**
	 * 显示评论框
	 **/
	@Override
	public void showCommentInput(View anchorView, View view, Topic topicItem, int groupPosition) {
		// 弹出编辑框
		int bottomY = anchorView.getBottom();
		// The box's target bottom is the anchor's bottom plus the measured height of every comment
		// row in this group, e.g. anchor bottom 600 with rows of 80 and 120 gives 800.
		int totalHeight = 0;
		int childrenCount = adapter.getChildrenCount(groupPosition);
		if (childrenCount > 0) {
			for (int index = 0; index < childrenCount; index++) {
				View childView = adapter.getChildView(groupPosition, index, false, null,
						expandableList);
				// Each child is measured with unspecified specs, so its height is its natural
				// height, not limited by the list's size.
				childView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				totalHeight += childView.getMeasuredHeight();
				LogUtil.d("totalHeight=" + totalHeight);
			}
			bottomY += totalHeight;
		}

		// The edit box lives in a ViewStub and is inflated only on first use; the same views are
		// reused afterwards.
		if (textEdit == null) {
			textEdit = editStub.inflate();
			et_msg = (EditText) textEdit.findViewById(R.id.et_msg);
			et_msg.addTextChangedListener(textWatcher);
			btnSend = (Button) textEdit.findViewById(R.id.btn_send);
			resizeLayout = (ResizeLinerLayout) findViewById(R.id.resize_layout);
		}

		if (textEdit.getVisibility() == View.GONE) {
			textEdit.setVisibility(View.VISIBLE);
		}

		et_msg.setText("");
		// A new ResizeHandler is installed each time so the scroll after the keyboard opens
		// targets this topic's position.
		resizeLayout.setOnResizeListener(new ResizeHandler(bottomY, groupPosition));
		// Focus and the keyboard toggle are posted so they run after the box has been made
		// visible.
		et_msg.postDelayed(new Runnable() {

			@Override
			public void run() {
				et_msg.requestFocus();
				ActivityHelper.toggleSoftInput(getContext(), et_msg);
			}

		}, 0);

		// The send button carries its target in tags: the topic always, and a null reply tag so
		// onClick sends a plain comment instead of a reply.
		btnSend.setTag(R.id.tag_bjq_comment, topicItem);
		btnSend.setTag(R.id.tag_bjq_reply, null);
		btnSend.setOnClickListener(this);
	}

	@Override
	public void onTopicUpdated(Topic topicItem) {
	}

	@Override
	public void onCommentUpdated(TopicComment commentItem) {
	}

	@Override
	public void likeTopic(View view, final Topic topic, boolean isCancel) {
		// 网络请求
		Response.Listener<TopicLike> listener = new Response.Listener<TopicLike>() {

			@Override
			public void onResponse(TopicLike topiclike) {
				addLike(topic, topiclike);
			}
		};

		// On success the returned like is merged in by addLike; failures go to the shared error
		// listener.
		TopicApi.likeTopic(getContext(), topic.id, listener, errorListener);
	}

	/**
	 * The like's display name is taken from the current user. Any stored copy of it is deleted
	 * from the database, while the in-memory list and count go up by one unless the list already
	 * holds this like (the server answers a repeated like with the existing one).
	 */
	private void addLike(Topic topic, TopicLike like) {
		like.truename = user.getRealName();
		if (topic.plList == null) {
			topic.plList = new ArrayList<TopicLike>();
		}
		like.topic = topic;
		topicDatabase.deleteLike(like);
		if (!topic.plList.contains(like)) {
			topic.plList.add(like);
			topic.likenum++;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadError(VolleyError error) {
		page.finishRefreshing();
		ErrorMessageHelper builder = new ErrorMessageHelper();
		// The footer shows the error state only for a RequestFailure whose handled flag is false;
		// every error still produces a toast.
		if (error instanceof RequestFailure) {
			if (!((RequestFailure) error).handled) {
				page.setFootState(FootState.ERROR);
			}
		}
		showToast(builder.getErrorMessage(getContext(), error));
	}

	@Override
	public void onTopicsLoaded(TopicInfo newTopics) {
		if (newTopics != null) {
			// A non-empty first page replaces the list and builds or updates the adapter; a null
			// or empty answer leaves a fresh empty list so later clear, prepend and append calls
			// have a list to work on.
			if (newTopics.items != null && newTopics.items.size() > 0) {
				topicInfo.items = newTopics.items;
				refreshTopicList();
			} else {
				topicInfo.items = new ArrayList<Topic>();
			}
		} else {
			topicInfo.items = new ArrayList<Topic>();
		}
		// After the first load the page is asked to start its refresh.
		page.startRefresh();
	}

	@Override
	public void onRefreshComplete() {
		dismissProgress();
		// page may still be null when this runs from readIntentExtras before initViews.
		if (page != null) {
			page.finishRefreshing();
		}
	}

	@Override
	public void onNewTopicsLoaded(TopicInfo newTopics) {
		page.finishRefreshing();
		if (topicInfo.items != null) {
			// New topics are placed at the front, e.g. 10 held and 3 new gives 13 with the new
			// ones at index 0 to 2; nothing is merged while items is null.
			topicInfo.items.addAll(0, newTopics.items);
			// The empty view shows only when the list is still empty after merging.
			if (topicInfo.items.size() == 0) {
				noContentView.setVisibility(View.VISIBLE);
			} else {
				noContentView.setVisibility(View.GONE);
				refreshTopicList();
			}
		}
	}

	@Override
	public void onTopicsEmpty(TopicInfo empty) {
	}

	@Override
	public void clearTopics() {
		topicInfo.items.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void appendTopics(TopicInfo topics) {
		// When the loader reports the end, the footer switches to the end state and this page's
		// items are not added.
		if (topics.checkEnd()) {
			page.setFootState(FootState.TheEnd);
		} else {
			page.finishRefreshing();
			topicInfo.items.addAll(topics.items);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * The adapter is created once and bound to the list; later loads only hand it the new list.
	 */
	private void refreshTopicList() {
		if (adapter == null) {
			adapter = new TopicAdapter(BJQActivity.this, expandableList, topicInfo.items, BJQActivity.this, deleteHandler);
			expandableList.setAdapter(adapter);
		} else {
			adapter.setTopics(topicInfo.items);
		}
	}

	protected void initViews() {
		// Must run first, since page is read below for the list, header and listeners.
		initRefreshView();

		user = UserDbUtil.getCurrentUser(this);

		// 标题栏中返回
		ImageButton ibBack = (ImageButton) findViewById(R.id.image_btn_left);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title = (TextView) findViewById(R.id.title);
		jiantou = (ImageView) findViewById(R.id.jiantou);

		ibAdd = (ImageButton) findViewById(R.id.ib_add);

		editStub = (ViewStub) findViewById(R.id.vb_edit);

		deleteHandler = new TopicDeleteHandler();

		expandableList = page.getContentView();

		loadingHeader = page.getLoadingHeader();

		final ImageLoader imageLoader = ImageLoader.getInstance();
		// Image loading keeps running while the list scrolls or flings.
		page.setContentViewOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));

		expandableList.setOnChildClickListener(this);
		page.setOnRefreshListener(this);

		LinearLayout tv_slect_class = (LinearLayout) findViewById(R.id.tv_slect_class);
		// In self mode the class selector and the operation bar are hidden; otherwise the selector
		// appears only when there is more than one class.
		if (selfMode) {
			tv_slect_class.setVisibility(View.GONE);
			findViewById(R.id.operrl).setVisibility(View.GONE);
		} else {
			if (classList != null && classList.size() > 1) {
				tv_slect_class.setVisibility(View.VISIBLE);
				tv_slect_class.setOnClickListener(this);
			}
		}

		updateClassHeader();

		titleBar = findViewById(R.id.title_bar);
	}

	/**
	 * Does nothing until a current class exists, so a start with no classes leaves the header
	 * blank.
	 */
	protected void updateClassHeader() {
		if (currentClass != null) {
			loadingHeader.setUserName(user.getUserId(), user.getRealName());
			loadingHeader.setClassName(currentClass.classId, currentClass.className);
			title.setText(currentClass.className);

			String headerUrl = AppConfig.getInstance().getImageAddress(user.getHeader_image_url());
			loadingHeader.loadAvatar(headerUrl);

			if (!selfMode) {
				loadingHeader.setAvatarClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Tapping the avatar starts this activity again from its own intent with
						// isSelf set, opening the user's own topics in self mode.
						Intent intent = getIntent();
						intent.putExtra("isSelf", true);
						startActivity(intent);
					}

				});
				ibAdd.setVisibility(View.VISIBLE);
				ibAdd.setOnClickListener(this);
			} else {
				// In self mode the title shows the own-topics label in place of the class name set
				// above.
				title.setText(R.string.my_topic);
			}
		}
	}

	/**
	 * 显示班级选择列表
	 */
	private void showClassChooser(View anchor) {
		// Picker popup variant: the confirmed view's tag holds the index into classList, and a
		// different class resets the feed the same way as the grid popup.
		AreaPickerPopup popup = new AreaPickerPopup();
		popup.setConfirmListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				SSOClassInfo classItem = classList.get(position);
				if (!classItem.classId.equals(currentClass.classId)) {
					currentClass = classItem;
					updateClassHeader();
					cancelRequests();
					topicLoader.setClassId(currentClass.classId);
					page.finishRefreshing();
					topicInfo.items.clear();
					topicInfo.items = null;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					initPresenters();
				}
			}
		});

		popup.show(anchor, getContext(), classList, currentClass);
	}

	/**
	 * 显示班级选择列表
	 */
	private void showClassPicker(View anchor) {
		// Same flow as showClassChooser: the tag index picks from classList and a different class
		// triggers the reset and reload.
		AreaPickerPopup popup = new AreaPickerPopup();
		popup.setConfirmListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				SSOClassInfo classItem = classList.get(position);
				if (!classItem.classId.equals(currentClass.classId)) {
					currentClass = classItem;
					updateClassHeader();
					cancelRequests();
					topicLoader.setClassId(currentClass.classId);
					page.finishRefreshing();
					topicInfo.items.clear();
					topicInfo.items = null;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					initPresenters();
				}
			}
		});

		popup.show(anchor, getContext(), classList, currentClass);
	}

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Each extra is read only when present, so missing keys keep the field defaults.
			if (bundle.containsKey("cookie")) {
				authCookie = bundle.getString("cookie");
			}

			if (bundle.containsKey("isSelf")) {
				selfMode = bundle.getBoolean("isSelf");
			}

			// 动态类型
			if (bundle.containsKey("message_type")) {
				messageType = bundle.getInt("message_type");
			}

			// A missing or empty cookie shows an authorization message, ends the refresh and
			// finishes the activity; the rest of the extras are then not read.
			if (TextUtils.isEmpty(authCookie)) {
				showMessage(R.string.sso_author_failure);
				onRefreshComplete();
				finish();
				return;
			}

			// 班级数据
			classInfoJson = bundle.getString("classInfo");
			TypeToken<List<SSOClassInfo>> typeToken = new TypeToken<List<SSOClassInfo>>() {
			};
			try {
				classList = GsonUtil.fromJson(classInfoJson, typeToken);
				// Sorting gives a stable order, so the first class is the fallback when no saved
				// class applies.
				Collections.sort(classList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (classList != null && !classList.isEmpty()) {
				// 读取班级
				SSOClassInfo lastClass = new ClassStorage(this).getLastClass();
				// The class saved by onPause is reused when the list still contains it; otherwise
				// the first sorted class is chosen, e.g. a saved class missing from a new list
				// falls back to index 0.
				if (lastClass != null && classList.contains(lastClass)) {
					currentClass = lastClass;
				} else {
					currentClass = classList.get(0);
				}
				currentClass.isChecked = true;

				headPhoto = bundle.getString("headPhoto"); // 用户头像地址
			} else {
				// With no classes, currentClass stays null, which stops initPresenters from
				// creating a loader.
				showMessage(R.string.errinfo_class);
			}
		}
	}

	private void initPresenters() {
		if (currentClass != null) {
			// Storage is scoped to the current class id, so each class gets its own loader state.
			ClassStorage classStorage = new ClassStorage(getContext(), currentClass.classId);
			topicLoader = new TopicLoader(classStorage, this);
			topicLoader.setSelfMode(selfMode);
			topicDatabase = new TopicDao();
			// The first load fills the shared topicInfo, and its subscription is kept for
			// cancelRequests.
			initialRequest = topicLoader.loadTopics(topicInfo);
		}
	}

	private boolean isCurrentClass(SSOClassInfo classItem) {
		return currentClass != null && currentClass.classId.equals(classItem.classId);
	}

	private void initRefreshView() {
		page = (FriendRefreshView) findViewById(R.id.lv_page);
		noContentView = findViewById(R.id.rl_no_content);
		((TextView) noContentView.findViewById(R.id.tv_error_msg)).setText(R.string.tips_no_topic);

		// 设置OnTouchListener
		page.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Touching the list while the edit box is visible toggles the keyboard and hides
				// the box; returning false lets the list still scroll.
				if (textEdit != null && textEdit.getVisibility() == View.VISIBLE) {
					ActivityHelper.toggleSoftInput(getContext(), et_msg);
					textEdit.setVisibility(View.GONE);
				}
				return false;
			}
		});
	}

	@Override
	public boolean onChildClick(ExpandableListView listView, View itemView, int groupPosition,
			int childPosition, long id) {
		ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
		Topic topicItem = (Topic) listAdapter.getGroup(groupPosition);
		TopicComment childItem = (TopicComment) listAdapter.getChild(groupPosition, childPosition);

		int bottomY = itemView.getBottom();

		boolean notfiy = false;

		// A comment whose username matches the current user's register name opens the delete
		// prompt, and the click is reported as handled. Any other comment opens the reply box and
		// returns false.
		if (childItem.username != null && childItem.username.equals(user.getRegisterName())) {
			confirmDeleteComment(topicItem, childItem);
			notfiy = true;
		} else {

			if (textEdit == null) {
				textEdit = editStub.inflate();
				et_msg = (EditText) textEdit.findViewById(R.id.et_msg);
				et_msg.addTextChangedListener(textWatcher);
				btnSend = (Button) textEdit.findViewById(R.id.btn_send);
				resizeLayout = (ResizeLinerLayout) findViewById(R.id.resize_layout);
			}

			if (textEdit.getVisibility() == View.GONE) {
				textEdit.setVisibility(View.VISIBLE);
			}

			et_msg.setText("");
			resizeLayout.setOnResizeListener(new ResizeHandler(bottomY, groupPosition));
			et_msg.postDelayed(new Runnable() {

				@Override
				public void run() {
					et_msg.requestFocus();
					ActivityHelper.toggleSoftInput(getContext(), et_msg);
				}

			}, 200);

			btnSend.setTag(R.id.tag_bjq_comment, topicItem);
			// Setting the reply tag makes onClick call sendReply with this comment as the one
			// replied to.
			btnSend.setTag(R.id.tag_bjq_reply, childItem);
			btnSend.setOnClickListener(this);
		}

		return notfiy;
	}

	private void confirmDeleteComment(final Topic topicItem, final TopicComment childComment) {
		showDialogMessage(R.string.tip, "是否删除该条评论？", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Response.Listener<BJQCodeMsg> listener = new Response.Listener<BJQCodeMsg>() {

					@Override
					public void onResponse(BJQCodeMsg response) {
						// Local data changes only on a success code; a failed answer leaves both
						// the database and the topic unchanged.
						if (response.isSuccess()) {
							topicDatabase.deleteComment(childComment);
							topicItem.removeChild(childComment);

							adapter.notifyDataSetChanged();
						}
					}
				};
				TopicComment topicComment = new TopicComment();
				topicComment.pid = childComment.pid;
				topicComment.id = childComment.id;
				topicComment.username = childComment.username;
				// The dialog closes right after the request is sent, before any answer arrives.
				TopicApi.deleteComment(getContext(), topicItem.id, childComment, listener, errorListener);
				dialog.dismiss();
			}
		});
	}

	private void sendComment(Topic topicItem) {
		Response.Listener<TopicComment> listener = new Response.Listener<TopicComment>() {

			@Override
			public void onResponse(TopicComment comment) {
				addComment(comment, topicItem);
			}
		};
		TopicComment topicComment = new TopicComment();
		// A top-level comment carries the class id and the topic id as its resource; text is
		// trimmed.
		topicComment.classid = currentClass.classId;
		topicComment.content = et_msg.getText().toString().trim();
		topicComment.resourceid = topicItem.id;
		TopicApi.sendComment(getContext(), topicComment, listener, errorListener);
	}

	private void sendReply(Topic topicItem, TopicComment topicComment) {
		Response.Listener<TopicComment> listener = new Response.Listener<TopicComment>() {

			@Override
			public void onResponse(TopicComment comment) {
				addComment(comment, topicItem);
			}
		};
		TopicComment childComment = new TopicComment();
		childComment.classid = currentClass.classId;
		childComment.content = et_msg.getText().toString().trim();
		childComment.resourceid = topicItem.id;
		// A comment with no pid is top-level, so it becomes the parent; a reply to a reply reuses
		// that reply's pid. E.g. replying to comment 7 with no pid gives pid 7, and replying to a
		// child with pid 7 also gives pid 7.
		if (TextUtils.isEmpty(topicComment.pid)) {
			childComment.pid = topicComment.id;
		} else {
			childComment.pid = topicComment.pid;
		}
		// The replied-to user's name and real name are copied so the new reply can show who it
		// answers.
		childComment.reusername = topicComment.username;
		childComment.retruename = topicComment.truename;
		TopicApi.sendComment(getContext(), childComment, listener, errorListener);
	}

	/**
	 * Used by both comment and reply answers: the returned comment is linked to its topic, stored,
	 * counted and appended to the topic's comment list.
	 */
	private void addComment(TopicComment childComment, Topic topicItem) {
		childComment.topic = topicItem;
		topicDatabase.insertComment(childComment);
		topicItem.replynum++;
		topicItem.getTotalComment().add(childComment);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 显示对话框
	 */
	private void showClassDialog() {
		// Full-width dialog version of the class grid, anchored at the top; parsing, marking and
		// selection work as in showClassPopup.
		final Dialog select = DialogHelper.getInstance().createPopupDialog(this,
				R.layout.act_bjq_popchosebanji, Gravity.TOP, getWindowManager().getDefaultDisplay()
						.getWidth(), true);

		final FixedGridView c = (FixedGridView) select.findViewById(R.id.lv_range);
		TypeToken<List<SSOClassInfo>> typeToken = new TypeToken<List<SSOClassInfo>>() {
		};

		try {
			classList = GsonUtil.fromJson(classInfoJson, typeToken);
			Collections.sort(classList);
		} catch (DataParseError e1) {
			e1.printStackTrace();
		}

		for (SSOClassInfo info : classList) {
			if (isCurrentClass(info)) {
				info.isChecked = true;
			}
		}

		ClassListAdapter mAdapter = new ClassListAdapter(getContext(), classList);
		c.setAdapter(mAdapter);

		c.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SSOClassInfo classItem = (SSOClassInfo) parent.getItemAtPosition(position);
				select.dismiss();
				if (!classItem.classId.equals(currentClass.classId)) {
					currentClass = classItem;
					updateClassHeader();
					cancelRequests();
					topicLoader.setClassId(currentClass.classId);
					page.finishRefreshing();
					topicInfo.items.clear();
					topicInfo.items = null;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					initPresenters();
				}
			}
		});

		select.show();
	}

	/**
	 * 显示更多操作菜单
	 */
	private void showMoreMenu() {
		// Bottom-right menu with close, new topic and own-topics actions; it can be cancelled by
		// back or an outside touch.
		final Dialog dialog = DialogHelper.getInstance().createPopupDialog(this,
				R.layout.act_bjq_pop, Gravity.BOTTOM | Gravity.RIGHT, 1.0f, true);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.fadongtai).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openSendTopic();
				dialog.dismiss();
			}

		});
		dialog.findViewById(R.id.wodedongtai).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outside self mode this relaunches the activity in self mode and closes the menu;
				// inside self mode it only resets the title and the menu stays open.
				if (!selfMode) {
					Intent intent = getIntent();
					intent.putExtra("isSelf", true);
					startActivity(intent);
					dialog.dismiss();
				} else {
					title.setText(R.string.my_topic);
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
		// With no loader, as when there is no current class, the refresh is ended at once so the
		// spinner does not stay up.
		if (topicLoader == null) {
			onRefreshComplete();
			return;
		}
		loadMoreRequest = topicLoader.loadMore(topicInfo);
	}

	@Override
	public void onRefresh() {
		if (topicLoader == null) {
			onRefreshComplete();
			return;
		}
		refreshRequest = topicLoader.refresh(topicInfo);
	}

	private void cancelRequests() {
		// Each subscription is unsubscribed only if it exists and is still active, so calling this
		// repeatedly is harmless.
		if (initialRequest != null && !initialRequest.isUnsubscribed()) {
			initialRequest.unsubscribe();
		}

		if (refreshRequest != null && !refreshRequest.isUnsubscribed()) {
			refreshRequest.unsubscribe();
		}

		if (loadMoreRequest != null && !loadMoreRequest.isUnsubscribed()) {
			loadMoreRequest.unsubscribe();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the send-topic screen refreshes the feed so the new topic appears.
		if (resultCode == Activity.RESULT_OK) {
			page.startRefresh();
		}
	}

	/**
	 * 跳转到发单个班的动态
	 */
	private void openSendTopic() {
		Intent intent = new Intent(this, SendTopicActivity.class);
		Bundle bundle = new Bundle();
		// The current class is sent marked checked, along with the full class JSON for the send
		// screen's own choices.
		currentClass.isChecked = true;
		bundle.putSerializable("curClassItem", currentClass);
		bundle.putString("classInfo", classInfoJson);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send: {
			String messageTitle = et_msg.getText().toString().trim();
			// Empty or whitespace-only text sends nothing and keeps the box open; otherwise the
			// keyboard is toggled and the box hidden before sending.
			if (!TextUtils.isEmpty(messageTitle)) {
				ActivityHelper.toggleSoftInput(getContext(), et_msg);
				textEdit.setVisibility(View.GONE);

				Object tag = v.getTag(R.id.tag_bjq_reply);
				// The reply tag decides the target: a comment in it means a reply, null means a
				// comment on the topic itself.
				if (tag != null) {
					sendReply((Topic) v.getTag(R.id.tag_bjq_comment), (TopicComment) tag);
				} else {
					sendComment((Topic) v.getTag(R.id.tag_bjq_comment));
				}
			}
		}
			break;
		case R.id.tv_slect_class:
			showClassPopup(v);
			break;

		case R.id.ib_add:
			showMoreMenu();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bjq);
		// The window resizes when the keyboard opens, which gives the resize layout size changes
		// for ResizeHandler to react to.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Extras must be read before initViews, which uses selfMode, classList and currentClass,
		// and before initPresenters, which needs the current class.
		readIntentExtras();
		initViews();
		initPresenters();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending loads are unsubscribed so their answers no longer reach this destroyed activity.
		cancelRequests();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (et_msg != null) {
			ActivityHelper.toggleSoftInput(getContext(), et_msg);
		}
		// Saves the current class so the next start can restore it in readIntentExtras.
		new ClassStorage(this).saveLastClass(currentClass);
	}

	/**
	 * Scrolls the list so the targeted topic stays visible when the layout size changes, and hides
	 * the edit box on the opposite change.
	 */
	public class ResizeHandler implements OnResizeListener {

		private int bottom;

		private int position;

		private ResizeHandler(int bottom, int groupPosition) {
			position = groupPosition;
			this.bottom = bottom;
		}

		@Override
		public void onResize(int h, int oldh) {

			// A second value below -200 scrolls by the title bar height plus the target bottom
			// minus the new height, e.g. 100 + 800 - 900 = 0, or 100 + 1200 - 900 = 400 pixels
			// over 500 ms; a value above 200 hides the edit box; values in between are ignored.
			if (oldh < -200) {

				final int scrollDown = titleBar.getHeight() + bottom - h;
				expandableList.postDelayed(new Runnable() {

					@Override
					public void run() {
						expandableList.smoothScrollBy(scrollDown, 500);
					}

				}, 0);
			} else if (oldh > 200) {
				if (textEdit != null && textEdit.getVisibility() == View.VISIBLE) {
					textEdit.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Confirms, then deletes a topic through the API; only a success code removes it from the
	 * database and the shared list.
	 */
	private class TopicDeleteHandler implements TopicDeleteListener {

		@Override
		public void onDeleteTopic(final Topic topicItem, final int position) {
			showDialogMessage(R.string.tip, "确认删除该条话题？", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Response.Listener<BJQCodeMsg> listener = new Response.Listener<BJQCodeMsg>() {

						@Override
						public void onResponse(BJQCodeMsg response) {
							if (response.isSuccess()) {
								// The deleted topic's group position is recorded in scrollAmount
								// before the list changes.
								scrollAmount = position;// 刷新位置
								topicDatabase.deleteTopic(topicItem);
								topicInfo.items.remove(topicItem);
								adapter.notifyDataSetChanged();
							}

						}
					};
					TopicApi.deleteTopic(getContext(), topicItem, listener, errorListener);
					dialog.dismiss();
				}
			});
		}
	}

}
