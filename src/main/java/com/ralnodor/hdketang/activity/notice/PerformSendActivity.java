/*
 * Composes and sends a praise or encouragement feedback message to the chosen receivers, and
 * restores or saves a draft through MessagePresenter. onCreate builds the views and the presenter
 * first, because readIntentData asks the presenter for the draft and writes it into those views.
 * Receivers come back from GroupTreeActivity through the application cache. The praise and
 * encouragement buttons set sendType and load matching templates into a popup, and the send button
 * validates the input before the presenter sends. The presenter answers through the SendView
 * callbacks, and leaving by back saves any non-empty text as a draft.
 */
package com.ralnodor.hdketang.activity.notice;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.GroupTreeActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.contact.send.MessagePresenter;
import com.ralnodor.hdketang.contact.send.MessageRepository;
import com.ralnodor.hdketang.contact.send.SendView;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.TemplatePopup;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PerformSendActivity extends BaseActivity implements
		View.OnClickListener, SendView {

	/**
	 * Request code for the contact picker; onActivityResult only reads a selection when this code
	 * comes back.
	 */
	private static final int REQUEST_SELECT_CONTACT = 1;
	/**
	 * TYPE_PRAISE and TYPE_ENCOURAGE are the values of sendType. They pick which presenter send
	 * call and which template list are used.
	 */
	public static final int TYPE_PRAISE = 1;// 好评
	public static final int TYPE_ENCOURAGE = 2;// 鼓励
	private TextView contactNameView;
	private TextView receiverCountView;

	/**
	 * Starts as praise, is replaced by a restored draft's selection, and is copied into selectInfo
	 * by fillMessage.
	 */
	private int sendType = TYPE_PRAISE;
	/**
	 * Replaced in readIntentData by the presenter's draft, or by a fresh message with a generated
	 * id when there is no draft.
	 */
	private MessageTheme message = new MessageTheme();
	private String title;
	private ScrollView scrollView;

	protected EditText messageInput;
	private ImageButton backButton;
	private Button sendButton;
	private Button positiveButton;
	private Button negativeButton;
	private LinearLayout contentLayout;
	private Button cancelButton;

	protected String messageText;

	/**
	 * Last known keyboard state, so the layout listener reacts only when the state flips.
	 */
	private boolean keyboardShown;
	private boolean initialized;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private MessagePresenter presenter;
	private int messageType;

	private TemplatePopup templatePopup;
	/**
	 * Starts empty, then comes from the draft or, after picking contacts, from the application
	 * cache.
	 */
	private SelectInfo selectInfo = new SelectInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_perform_send);
		// Resize mode makes the window shrink when the keyboard opens, and that shrink is what the
		// global layout listener measures.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initViews();
		initPresenters();
		applyIntentExtras();
		registerKeyboardListener();
	}

	@SuppressLint("NewApi")
	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.image_btn_left);
		scrollView = (ScrollView) findViewById(R.id.sv_parent);
		messageInput = (EditText) findViewById(R.id.et_edit_message);
		// Caps the message at 500 characters.
		messageInput.addTextChangedListener(textLimitWatcher);
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				messageInput.postDelayed(new Runnable() {

					@Override
					public void run() {
					}

				}, 200L);
			}

		});
		sendButton = (Button) findViewById(R.id.btn_right);
		sendButton.setText(R.string.send);
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setOnClickListener(this);
		findViewById(R.id.layout_select_contact).setOnClickListener(this);
		contactNameView = (TextView) findViewById(R.id.tv_sc_content);
		positiveButton = (Button) findViewById(R.id.img_btn_positive);
		negativeButton = (Button) findViewById(R.id.img_btn_negative);
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	private void initPresenters() {
		presenter = new MessagePresenter(new MessageRepository(), this);
		templatePopup = new TemplatePopup();
	}

	/**
	 * Without extras no draft is loaded, and the title and back button are left unset.
	 */
	private void applyIntentExtras() {
		if (getIntent().getExtras() != null) {
			readIntentData();
			
			messageInput.setHint(R.string.hint_perform_edit);
			((TextView) findViewById(R.id.title)).setText(title);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(this);
		}
	}

	private void readIntentData() {
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt gives 0 when the key is absent; the value is copied into every message
		// that fillMessage builds.
		messageType = getIntent().getExtras().getInt("message_type");
		message = presenter.getDraft();
		if(message == null){
			message = new MessageTheme();
			// Negates the current time in milliseconds, so 1234 ms becomes the string "-1234",
			// which DateUtil2.parseId turns into the new message id.
			String str = -System.currentTimeMillis() + "";
			message.id = DateUtil2.parseId(str);
		}
		title = bundle.getString("title");
		// A draft's selection restores the receivers, the send kind and the displayed receiver
		// name.
		SelectInfo select_info = message.getSelect_info();
		if (select_info != null) {
			selectInfo = select_info;
			sendType = selectInfo.sendType;
			String name = selectInfo.getSelectedName();
			if (!TextUtils.isEmpty(name)) {
				contactNameView.setText(name);
			}
		} 
		String message_content = message.text;
		if(!TextUtils.isEmpty(message_content)){
			messageInput.setText(message_content);
		}
		
		
	}

	/**
	 * Checks run in order: receivers, then text, then a praise-only limit from
	 * selectInfo.maxPerformNum(), and the first failure stops the send. Over the limit, the dialog
	 * either reopens the picker or sends anyway.
	 */
	private void trySend() {
		if (isNoReceiverSelected()) {
			contactNameView.setText(highlightRed(getResources().getString(
					R.string.click_to_select_contacts)));
		} else if (isContentEmpty()) {
			showMessage("内容不能为空");
		} else if (sendType == TYPE_PRAISE && selectInfo.maxPerformNum()) {
			// The limit shown in the dialog text is formatted from 100.
			String content = String.format(
					getString(R.string.toast_max_perfrom_num),
					Integer.valueOf(100));
			showConfirmDialog(getString(R.string.welcom_tip),content, getString(R.string.reselect),
					getString(R.string.toast_still_send),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							openGroupTree();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doSend();
						}

					}, null);
		} else {
			doSend();
		}
	}

	/**
	 * Copies the input and selection into message, both before sending and before saving a draft.
	 * The text is trimmed, create_at is the current time as yyyy-MM-dd HH:mm:ss, and is_come 0,
	 * is_read 1 and statu 1 are fixed.
	 */
	private void fillMessage() {
		message.text = messageInput.getText().toString().trim();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		String create_at = df.format(System.currentTimeMillis());
		message.create_at = create_at;

		message.message_type = messageType;
		message.is_come = 0;
		message.is_read = 1;
		message.statu = 1;
		// Storing sendType in the selection lets a restored draft come back as the same kind.
		selectInfo.sendType = sendType;
		message.setSelectInfo(selectInfo);
	}

	private void doSend() {
		fillMessage();
		// Praise also needs class information in the selection; encouragement sends without it.
		if (sendType == TYPE_PRAISE) {
			if (isNoClassSelected()) {
				showMessage("未获取到学生班级信息,请更新通讯录");
			} else {
				message.feedback_type = "好评";
				presenter.sendPraise(message);
			}
		} else {
			message.feedback_type = "鼓励";
			presenter.sendEncouragement(message);
		}
	}

	private void openGroupTree() {
		Intent intent = new Intent(getActivityContext(), GroupTreeActivity.class);
		// The picker is opened with message_type 7.
		intent.putExtra("message_type", 7);
		startActivityForResult(intent, REQUEST_SELECT_CONTACT);
	}
	
	private void finishWithSendSuccess() {
		showMessage(sendType == TYPE_PRAISE ? getResources().getString(
				R.string.perform_positive_send_ok) : getResources().getString(
				R.string.perform_negative_send_ok));
		finish();
	}

	/**
	 * A null selection counts as no receivers.
	 */
	private boolean isNoReceiverSelected() {
		return selectInfo == null || selectInfo.isNoSelected();
	}
	
	private boolean isNoClassSelected(){
		return selectInfo == null || selectInfo.isNoSelectedClass();
	}

	private boolean isContentEmpty() {
		return TextUtils.isEmpty(messageInput.getText().toString().trim());
	}

	/**
	 * Trims anything past MAX_LENGTH after each edit. Pasting 520 characters into an empty field
	 * keeps the first 500 and shows a toast. The delete fires the watcher again, but that pass
	 * sees exactly 500 and does nothing.
	 */
	private TextWatcher textLimitWatcher = new TextWatcher() {

		private static final int MAX_LENGTH = 500;
		private CharSequence text;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			text = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > MAX_LENGTH) {
				showMessage("最多输入" + MAX_LENGTH + "个字");
				s.delete(MAX_LENGTH, s.length());
			}
		}
	};

	@Override
	public void onSendCompleted() {
		finishWithSendSuccess();
	}

	@Override
	public void onSendSucceeded() {
		finishWithSendSuccess();
	}

	@Override
	public void showSendingDialog() {
		showProgressDialog("正在发送...");
	}

	@Override
	public void hideSendingDialog() {
		dismissProgressDialog();
	}

	@Override
	public void showSendError(VolleyError e) {
		// The toast joins the failure text with the message that ErrorMessageHelper derives from
		// the Volley error.
		showMessage(getActivityContext().getString(R.string.send_failure_tip) + ":"
				+ new ErrorMessageHelper().getErrorMessage(getActivityContext(), e));
	}

	@Override
	public void showTemplateListAgain(List<TemplateContent> tcList) {
		showTemplates(tcList);

	}

	@Override
	public void showTemplateList(List<TemplateContent> tcList) {
		showTemplates(tcList);
	}

	private SpannableString highlightRed(String str) {
		SpannableString spannableString = new SpannableString(str);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				Color.RED);
		spannableString.setSpan(foregroundColorSpan, 0, str.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	private void showReceiverCount() {
		if (selectInfo.getReceiverNum() > 0) {
			String result = "共" + selectInfo.getReceiverNum() + "个";
			SpannableString spannableString = new SpannableString(result);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(Color.RED), 1,
					result.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),
					result.length() - 1, result.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			receiverCountView.setText(spannableString);
		}
	}

	private AdapterView.OnItemClickListener templateItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TemplateContent item = (TemplateContent) templatePopup.getAdapter()
					.getItem(position);
			messageInput.setText(item.content);
			templatePopup.dismiss();
		}
	};

	private void showTemplates(List<TemplateContent> templateContents) {
		// The listener is set again before each show, and tapping an item replaces the whole input
		// with that template's content.
		templatePopup.setOnItemClickListener(templateItemClickListener);
		templatePopup.show(findViewById(R.id.rl_main), getActivityContext(), templateContents);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		ActivityHelper.hideSoftInput(getActivityContext(), messageInput);
		switch (v.getId()) {
		case R.id.image_btn_left:
			saveDraft();
			finish();
			break;
		case R.id.layout_select_contact:
			openGroupTree();
			break;
		case R.id.img_btn_positive:
			// Picking a kind sets sendType and loads the matching templates; the presenter replies
			// through showTemplateList.
			sendType = TYPE_PRAISE;
			presenter.loadPraiseTemplates();
			break;
		case R.id.img_btn_negative:
			sendType = TYPE_ENCOURAGE;
			presenter.loadEncouragementTemplates();
			break;
		case R.id.btn_right:
			trySend();
			break;
		}
	}

	/**
	 * Only non-empty text is saved. fillMessage also stamps the time and the current selection
	 * into the draft.
	 */
	protected void saveDraft() {
		if (!isContentEmpty()) {
			fillMessage();
			presenter.saveDraft(message);
			showMessage("日常表现草稿已保存");
			Logger.logInfo((Object) "保存到草稿");
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		unregisterKeyboardListener();
		super.onDestroy();
	}

	private void unregisterKeyboardListener() {
		// removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have
		// removeGlobalOnLayoutListener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().getViewTreeObserver()
					.removeOnGlobalLayoutListener(globalLayoutListener);
		} else {
			getWindow().getDecorView().getViewTreeObserver()
					.removeGlobalOnLayoutListener(globalLayoutListener);
		}
	}
	private void registerKeyboardListener() {
		keyboardShown = false;
		// The keyboard counts as open when more than a third of screenHeight lies outside the
		// visible frame. With screenHeight 1920 and a visible height of 1100, 820 > 640, so it is
		// open. When it opens, the scroll view moves down by the input's height after 50 ms.
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				boolean isShown = screenHeight
						- (r.bottom - r.top) > (screenHeight / 3);
				// True only when the measured state differs from keyboardShown.
				if ((keyboardShown && !isShown)
						|| (!keyboardShown && isShown)) {
					keyboardShown = isShown;
					if (keyboardShown) {
						messageInput.postDelayed(new Runnable() {
							@Override
							public void run() {
								int step = messageInput.getHeight();
								scrollView
										.smoothScrollBy(0, step);
							}
						}, 50L);
					}
				}
			}
		};
		getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(globalLayoutListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The intent only needs non-null extras; the selection itself is read from the application
		// cache under "select_info".
		if (requestCode == REQUEST_SELECT_CONTACT && resultCode == RESULT_OK && data != null
				&& data.getExtras() != null) {
			selectInfo = (SelectInfo) ((UxinApplication) getApplication())
					.getCache().get("select_info");
			message.setSelectInfo(selectInfo);
			contactNameView.setText(selectInfo.getSelectedName());
		}

	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, with repeat count 0, saves the draft before the default back
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			saveDraft();
		}
		return super.onKeyDown(keyCode, event);
	}
}
