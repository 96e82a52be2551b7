/*
 * Shows the people who have not read a notice or not submitted a homework, and lets the user send
 * them a reminder. Intent extras set the title, the homework or notice, and the message type, and
 * `isNotice` picks one of two loading paths. In notice mode, `RemindPresenter` loads pages and
 * calls back through the `RemindView` methods. In homework mode, `LoadNoSubmitTask` turns stored
 * user ids into contacts in one background pass. `onCreate` must read the extras first, then
 * create the presenter in `initTitleBar`, and only then build the list, because loading needs
 * both.
 */
package com.ralnodor.hdketang.activity.homework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.CommonType;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.module.homework.notify.remind.RemindModel;
import com.ralnodor.hdketang.module.homework.notify.remind.RemindPresenter;
import com.ralnodor.hdketang.module.homework.notify.remind.RemindView;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.ViewFinder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HWRemindActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>, RemindView {

	private String title;
	private HWContent homework = null;
	private List<CommonType> contacts = new ArrayList<CommonType>();
	private PullToRefreshListView listView;

	private RemindPresenter remindPresenter;
	private Context context;

	private ContactAdapter adapter;
	private Button acceptButton;
	private TextView headerText;

	private MessageTheme notice; // 当前的催办的公告信息
	/**
	 * Stays 9 when no notice extra is given; the value 10 marks a notice, which drives `isNotice`
	 * and every hint, toast and spannable choice below.
	 */
	private Integer messageType = 9; // 当前的催办的消息类型
	private boolean isNotice;
	private int unusedCount;

	/**
	 * With no extras at all, the defaults stand: `messageType` 9 and `isNotice` false, so the
	 * homework path is taken.
	 */
	private void readIntentExtras() {
		if (getIntent().getExtras() != null) {
			title = getIntent().getExtras().getString("title");
			homework = (HWContent) (getIntent().getExtras().getSerializable("message"));
			notice = (MessageTheme) getIntent().getExtras().getSerializable("notice");
			if (notice != null) {
				messageType = notice.message_type;
			}
			isNotice = messageType == 10;
		}
	}

	/**
	 * Only the leading wording changes with the type: 10 gives the "未阅读" (unread) form and any
	 * other value gives "未提交" (not submitted). For example, a count of 3 yields the type title
	 * followed by "人数3人，名单如下".
	 */
	private String buildHintText(int count) {
		String hint = "";
		if (messageType == 10) {
			hint = "未阅读" + MessageTypeHelper.getMessageTitle(messageType) + "人数" + count + "人，名单如下";
		} else {
			hint = "未提交" + MessageTypeHelper.getMessageTitle(messageType) + "人数" + count + "人，名单如下";
		}
		return hint;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The header text is set only when the notice reports a positive unread count. When
		// `notice` is null, nothing loads in notice mode.
		if (isNotice) { // 通知的情况下
			if (notice != null) {
				int count = notice.getNoReadNum();
				if (count > 0) {
					headerText.setText(buildHintText(count));
				}
				requestList();
			}
		} else {
			// Homework mode builds the whole list at once off the main thread.
			new LoadNoSubmitTask().execute(new String[0]);
		}
	}

	/**
	 * The adapter's current row count is the offset, so each call asks for the next page. For
	 * example, with 20 rows shown, this requests 10 rows starting at row 20.
	 */
	private void requestList() {
		if (adapter != null) {
			int startRows = adapter.getCount();
			remindPresenter.loadRemindList(notice.id, startRows, pageSize);
		}
	}

	/**
	 * Number of rows asked for per page.
	 */
	private int pageSize = 10;

	/**
	 * 初始化联系人列表
	 */
	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.list_view);

		// Only notices page in more rows when pulled from the bottom; the homework list is
		// complete after one load.
		if (isNotice) { // 通知的时候可以上拉加载更多
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			listView.setOnRefreshListener(this);
		} else {
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		View header = View.inflate(this, R.layout.common_listview_header, null);
		headerText = (TextView) header.findViewById(R.id.tv_header);

		ListView realListView = listView.getRefreshableView();
		realListView.addHeaderView(header);
		View.inflate(this, R.layout.common_listview_footer, null);

		// The adapter wraps the `contacts` field list, which `onContactsLoaded` appends to in
		// notice mode.
		adapter = new ContactAdapter(this, contacts);
		realListView.setFastScrollEnabled(false);

		listView.setAdapter(adapter);

		// Must run after the adapter and `headerText` exist, since loading reads the adapter's
		// count and writes the header.
		initData();
	}

	/**
	 * 初始化titlebar
	 */
	protected void initTitleBar() {
		((TextView) findViewById(R.id.title)).setText(title);

		ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Created here so that `initListView`, which `onCreate` calls next, can already use it for
		// the first page.
		remindPresenter = new RemindPresenter(new RemindModel(), this);

		acceptButton = (Button) findViewById(R.id.btn_accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUrgeClick();
			}
		});
		acceptButton.setText(R.string.hw_hint_remind);
	}

	/**
	 * 点击催办所需要发送的催办请求
	 */
	private void onUrgeClick() {
		// For notices, a confirmation dialog is shown when `needShowDialog` is true, and only if
		// the unread count is positive; with a count of zero, no dialog appears and nothing is
		// sent. Without the dialog flag, or for homework, the reminder is sent at once.
		if (isNotice) { // 催办公告
			if (notice.needShowDialog()) {
				int count = notice.getNoReadNum();
				if (count > 0) {
					String content = "将给" + count + "人发送提醒消息,是否确认?";
					showConfirmDialog(R.string.tip, content, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							remindPresenter.sendRemind(notice);
						}
					});
				}
			} else {
				remindPresenter.sendRemind(notice);
			}
		} else {
			remindPresenter.sendRemind(homework);
		}
	}

	/**
	 * 构建带样式的催办提示文本
	 *
	 * @return 带样式的字符串
	 */
	private SpannableString buildHintSpannable() {
		String texts = getResources().getString(R.string.hw_hint_remind);
		if (messageType == 10) {
			texts = getResources().getString(R.string.notice_hint_remind);
		}
		SpannableString msp = new SpannableString(texts);
		// The first six characters get the big style and the rest the small one, so the resource
		// text must be at least six characters long.
		msp.setSpan(new TextAppearanceSpan(this, R.style.ZyqBigText), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new TextAppearanceSpan(this, R.style.ZyqSmallText), 6, texts.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return msp;
	}

	/**
	 * 正在发送
	 */
	@Override
	public void onSending() {
		showProgressDialog("正在发送...");
	}

	@Override
	public void onSendError(VolleyError error) {
		// Stops any bottom-refresh spinner, then shows the send-failure tip joined by a colon to
		// the reason that `ErrorMessageHelper` derives from the Volley error.
		listView.onRefreshComplete();
		String errorMessage = new ErrorMessageHelper().getErrorMessage(context, error);
		String message = context.getString(R.string.send_failure_tip) + ":" + errorMessage;
		showToast(message);
	}

	@Override
	public void onContactsLoaded(List<CommonType> result) {
		listView.onRefreshComplete();
		// An empty page means no more rows, so a toast reports the end; otherwise the rows are
		// appended after those already shown.
		if (result != null && result.size() == 0) {
			showToast(getResources().getString(R.string.hw_load_end));
		} else {
			adapter.addAll(result);
		}
	}

	/**
	 * 关闭进度框
	 */
	@Override
	public void onSendFinished() {
		dismissProgressDialog();
	}

	/**
	 * 催办成功
	 */
	@Override
	public void onUrgeSuccess() {
		// The toast text depends on the message type, and the screen closes after a successful
		// send.
		String message = getResources().getString(R.string.toast_urging_hw_success);
		if (messageType == 10) {
			message = getResources().getString(R.string.toast_urging_notice_success);
		}
		showToast(message);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_hw_remind);
		context = this;
		// Keeps the soft keyboard hidden whenever this screen is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		readIntentExtras();
		initTitleBar();
		initListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 设置联系人列表的adapter
	 * 
	 */
	private class ContactAdapter extends BaseListAdapter<CommonType> {
		private LayoutInflater inflater;
		/**
		 * Prefixed to each contact's icon path to form the full image URL.
		 */
		private String baseUrl;
		private ImageLoader imageLoader;
		private DisplayImageOptions imageOptions;

		public ContactAdapter(Context context, List<CommonType> contacts) {
			super(context, contacts);
			inflater = LayoutInflater.from(context);
			baseUrl = BaseApi.getBaseUrl();
			imageLoader = ImageLoader.getInstance();

			imageOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head);
		}

		@Override
		public View bindView(final int position, View convertView, ViewGroup parent) {
			final CommonType contact = getItem(position);
			// Recycled rows are reused, and `ViewFinder` caches the child lookups on the row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_common_view, null);
			}
			TextView nameView = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
			ImageView logoView = (ImageView) ViewFinder.findCachedView(convertView, R.id.iv_logo);
			final Button phoneButton = (Button) ViewFinder.findCachedView(convertView, R.id.id_iv_phone);

			// The phone button is hidden when there is no number. The number is stored as the tag,
			// and the click reads it back, so a recycled row dials its current contact;
			// `ACTION_DIAL` only opens the dialer.
			String phoneNum = contact.getMobile();
			if (!TextUtils.isEmpty(phoneNum)) {
				phoneButton.setVisibility(View.VISIBLE);
				phoneButton.setBackgroundResource(R.drawable.lxr_phone);
			} else {
				phoneButton.setVisibility(View.GONE);
			}
			phoneButton.setTag(phoneNum);
			phoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					Uri data = Uri.parse("tel:" + phoneButton.getTag());
					intent.setData(data);
					startActivity(intent);
				}
			});
			nameView.setText(contact.getName());
			// Only paths that `PictureUtil` accepts as image files are loaded remotely; all others
			// show the default head image.
			if (PictureUtil.isImageFile(contact.getIcon())) {
				imageLoader.displayImage(baseUrl + contact.getIcon(), logoView, imageOptions);
			} else {
				logoView.setImageResource(R.drawable.lxr_head);
			}
			return convertView;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		requestList();
	}

	/**
	 * Loads the not-submitted list from the local database off the main thread, then shows it on
	 * the main thread.
	 */
	private class LoadNoSubmitTask extends FixedAsyncTask {
		private FriendDao friendDao = new FriendDao();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在加载,请稍候...");
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadNoSubmitContacts((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showContacts((List<CommonType>) result);
		}

		/**
		 * 加载没有提交的人员列表
		 * @return 人员列表
		 */
		protected List<CommonType> loadNoSubmitContacts(String... params) {
			List<CommonType> contents = new ArrayList<CommonType>();
			HashSet<String> sets = null;
			// The homework's status list takes precedence over the notice's. When neither has
			// `contentStatus`, an empty list is returned.
			if (homework != null && homework.contentStatus != null) {
				sets = homework.getNoSubmitList();
			} else if (notice != null && notice.contentStatus != null) {
				sets = notice.getNoSubmitList();
			} else {
				return contents;
			}
			if (sets != null && sets.size() > 0) {
				for (String userId : sets) {
					// Ids with no local friend are skipped. The name, id and avatar come from the
					// friend, while the mobile comes from the child-account record looked up by
					// the friend's register name. The user id must parse as an int.
					Friend friend = friendDao.getFriendById(HWRemindActivity.this, userId);
					if (friend != null) {
						Friend child = friendDao.getLocalFriendByChildrenAccount(friend.getRegisterName());
						CommonType contact = new CommonType(Integer.parseInt(friend.getUserId()),
								friend.getRealName(), child.getMobile());
						contact.setIcon(friend.getHeader_image_url());
						contents.add(contact);
					}
				}
			}
			return contents;
		}

		protected void showContacts(List<CommonType> contents) {
			dismissProgressDialog();

			// With no contacts, the header is hidden instead of showing a zero count.
			if (contents != null && contents.size() > 0) { // 当未提交的人员数不为0时，显示
				int count = contents.size();
				String hints = buildHintText(count);
				headerText.setText(hints);
			} else {
				headerText.setVisibility(View.INVISIBLE);
			}
			// Replaces the adapter with a new one over the result list, so in homework mode the
			// `contacts` field no longer backs the list.
			adapter = new ContactAdapter(HWRemindActivity.this, contents);
			listView.setAdapter(adapter);
		}
	}
}
