/*
 * Lets the user write a leave request with a start time, an end time, text, attachments and
 * receivers, then save it as a draft or send it through MessagePresenter. onCreate builds the
 * views first, then the presenter and a default receiver, then fills the form from the intent,
 * either from a forwarded MessageTheme or from the presenter's stored draft. Both submit and
 * saveDraft read the two time TextViews and call fillMessageTheme, which writes every field of the
 * shared messageTheme, including the leave times in compact "yyyyMMddHHmm" form. The presenter
 * reports back through the SendView callbacks, and upload progress arrives on the event bus, which
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.ralnodor.hdketang.activity.leave;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseMsgActivity;
import com.ralnodor.hdketang.contact.event.UploadProgressEvent;
import com.ralnodor.hdketang.contact.send.MessageRepository;
import com.ralnodor.hdketang.contact.send.MessagePresenter;
import com.ralnodor.hdketang.contact.send.SendView;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.util.AttachmentInputHelper;
import com.ralnodor.hdketang.util.ConvertUtil;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.pickerview.TimePickerView;
import com.valrivel.common.utils.GsonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 发布请假
 */
public class LeavePublishActivity extends BaseMsgActivity implements View.OnClickListener, SendView, AttachmentInputHelper.LoadingListener {
    /**
     * Declared here but not read anywhere in this class.
     */
    private static final int DEFAULT_REQUEST_CODE = 3;
    /**
     * Starts as an empty theme and is replaced in loadMessageTheme; submit and saveDraft fill this
     * same instance in place, so a draft and a later send share one message id.
     */
    private MessageTheme messageTheme = new MessageTheme();

    private String title;
    private int messageType;

    private AttachmentInputHelper attachPicker;

    private TextView startTimeView;
    private TextView endTimeView;
    private String startTime;
    private String endTime;

    /**
     * Turns a stored "yyyyMMddHHmm" value into the "yyyy-MM-dd HH:mm" form shown in the time
     * views, for example "…0930" becomes "… 09:30". An empty or null input is returned unchanged.
     */
    private String format(String string) {
        if (!TextUtils.isEmpty(string)) {
            String source = "yyyyMMddHHmm";
            String format = "yyyy-MM-dd HH:mm";
            string = DateUtils2.convertFormat(string, source, format);
        }
        return string;
    }


    /**
     * Builds the display text for the picker. It matches the source pattern in formatServerTime,
     * so picked values convert back without loss.
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    /**
     * The picker covers the current year and the 20 years before it, opens at the present moment,
     * does not wrap around, and can be dismissed. A pick only updates the passed TextView; the
     * startTime and endTime fields are read from the views later, in submit or saveDraft.
     */
    private void showTimePicker(final TextView tv) {
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.Type.ALL);
        Calendar currentDate = Calendar.getInstance();
        pvTime.setRange(currentDate.get(Calendar.YEAR) - 20, currentDate.get(Calendar.YEAR));
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                tv.setText(formatDateTime(date));
            }
        });

        pvTime.show();
    }

    /**
     * 时间格式转换：yyyy-MM-dd HH:mm 转为 yyyyMMddHHmm
     */
    private String formatServerTime(String string) {
        // The reverse of format, used when writing the extension map: "… 09:30" becomes "…0930".
        // Empty input passes through, but fillMessageTheme only calls it for non-empty values.
        if (!TextUtils.isEmpty(string)) {
            String source = "yyyy-MM-dd HH:mm";
            String format = "yyyyMMddHHmm";
            string = DateUtils2.convertFormat(string, source, format);
        }
        return string;
    }

    /**
     * Replaced in loadMessageTheme by the theme's own select info, so after initEditMode this
     * field and messageTheme refer to the same selection.
     */
    private SelectInfo selectInfo = new SelectInfo();
    private TextView receiverNameView;

    /**
     * Must run before initEditMode, because loadMessageTheme uses messagePresenter to load the
     * draft. When the presenter supplies a receiver, that one user id is put into both user_set
     * and all_receiver_set.
     */
    private void initSelectInfo() {
        messagePresenter = new MessagePresenter(new MessageRepository(), this);
        Friend friend = messagePresenter.getReceiver();
        if (friend != null) {
            selectInfo.user_set = new HashSet<String>();
            selectInfo.user_set.add(friend.getUserId());
            selectInfo.all_receiver_set = new HashSet<String>();
            selectInfo.all_receiver_set.add(friend.getUserId());
        }
    }

    /**
     * Compares the display strings as text. This gives the right order only because "yyyy-MM-dd
     * HH:mm" is zero-padded and fixed-width, so "… 09:30" is before "… 10:15" because '0' < '1'.
     * Equal or empty values fail the check.
     */
    private boolean isTimeRangeValid() {
        return !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime) && endTime.compareTo(startTime) > 0;
    }

    /**
     * Runs only when the intent carries extras. Without them the theme stays empty, the title is
     * not set, the back button stays hidden, and currentUserId stays unset.
     */
    private void initEditMode() {
        if (getIntent().getExtras() != null) {
            loadMessageTheme();
            attachPicker.setHintRes(R.string.qingjia_content_input_hint);
            ((TextView) this.findViewById(R.id.title)).setText(title);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);
        }
    }

    /**
     * A forwarded theme is used as it is, and its message_type is taken from it. Otherwise the
     * type comes from the "message_type" extra, the presenter's draft (or a new theme) is used,
     * the preset receiver is attached, and a fresh id is made from the negated current time.
     */
    private void loadMessageTheme() {
        Bundle bundle = getIntent().getExtras();
        MessageTheme msgTheme = (MessageTheme) bundle.getSerializable("forward_message");
        if (msgTheme != null) {
            messageTheme = msgTheme;
            messageType = messageTheme.message_type;
        } else {
            messageType = getIntent().getExtras().getInt("message_type");
            messageTheme = messagePresenter.loadDraft();
            if (messageTheme == null) {
                messageTheme = new MessageTheme();
            }
            messageTheme.setSelectInfo(selectInfo);
            String message_id = -System.currentTimeMillis() + "";
            messageTheme.message_id = ConvertUtil.toMessageId(message_id);
        }
        title = bundle.getString("title");

        // Any positive id is swapped for a new negative one, so a forwarded message is never
        // edited under its own id. Negative ids are the only ones deleteDraft removes.
        if (ConvertUtil.toLong((Object) messageTheme.message_id) > 0) {
            String originId = -System.currentTimeMillis() + "";
            messageTheme.message_id = ConvertUtil.toMessageId(originId);
        }

        // From here on, the receivers, text and attachments shown come from the theme, whichever
        // branch supplied it.
        selectInfo = messageTheme.getSelect_info();
        String receiverNameString = selectInfo.getSelectedName();
        String content = messageTheme.text;
        List<AttachDescription> attachments = messageTheme.getAttach_list();

        if (null != selectInfo && !TextUtils.isEmpty(receiverNameString)) {
            receiverNameView.setText(receiverNameString);
        }

        if (!TextUtils.isEmpty(content)) {
            attachPicker.setText(content);
        }
        if (null != attachments && attachments.size() > 0) {
            // Keeps the inherited attachList unless the theme has at least one attachment, so the
            // helper is always given a list.
            attachList = attachments;
        }
        attachPicker.setAttachments(attachList);
        Map<String,String> extention = messageTheme.getExtensionList();
        if(extention != null && extention.size()>0){
            // If either key is missing, toString throws inside the try. The exception is printed,
            // and any time not yet assigned keeps its previous value.
            try {
                startTime = format(extention.get("leavestarttime").toString());
                endTime = format(extention.get("leaveendtime").toString());
            }catch (Exception e){
                e.printStackTrace();
            }
            startTimeView.setText(startTime);
            endTimeView.setText(endTime);
        }

        // The value from getSchoolId is stored as currentUserId and later passed as the first
        // argument of sendMessage.
        currentUserId = new GroupDao().getSchoolId(this);
    }

    /**
     * For 12 receivers the text is "共12个" (length 4). The first character gets a black span over
     * [0,1), the digits a red span over [1,3), and the last character a black span over [3,4).
     */
    private void showReceiverCount() {
        if (selectInfo.getReceiverNum() > 0) {
            String count = "共" + selectInfo.getReceiverNum() + "个";

            SpannableString spannableString = new SpannableString(count);
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 1, count.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), count.length() - 1, count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Checks run in this order: receivers, then content, then the time range. Only the last check
     * reads the time views, and a failed check shows a toast and sends nothing.
     */
    private void submit() {
        attachList = attachPicker.getAttachments();
        if (hasNoReceiver()) {
            showToast(R.string.tips_no_header);
        } else if (isContentEmpty()) {
            showToast("内容不能为空");
        } else {
            startTime = startTimeView.getText().toString();
            endTime = endTimeView.getText().toString();
            Logger.logInfo((Object) (startTime + "," + endTime));
            if (!isTimeRangeValid()) {
                showToast("未填写请假时间或结束时间早于开始时间");
            } else {
                fillMessageTheme();
                sendTheme(messageTheme);
            }
        }
    }

    private boolean hasNoReceiver() {
        return selectInfo == null || selectInfo.isNoSelected();
    }

    /**
     * Content counts as empty only when there is no text and also no attachment, so a message with
     * attachments only can still be sent.
     */
    private boolean isContentEmpty() {
        return TextUtils.isEmpty(attachPicker.getText()) && (attachList == null || attachList.size() == 0);
    }

    /**
     * Copies the form into messageTheme. The selection is stored both as JSON and as a built
     * receiver id string, and create_at is set to the current time as "yyyy-MM-dd HH:mm:ss".
     */
    private void fillMessageTheme() {
        Map<String, Object> content = new ArrayMap<String, Object>();
        content.put("subject", MessageTypeHelper.getMessageTitle(messageType));
        content.put("content", attachPicker.getText());
        content.put("url", attachList);

        messageTheme.text = attachPicker.getText();
        messageTheme.setAttach_list(attachList);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String creatTime = format.format(System.currentTimeMillis());

        messageTheme.create_at = creatTime;

        // 将选择器对象存入messageTheme中
        messageTheme.send_info_json = GsonUtil.toJson(selectInfo);
        messageTheme.sender_id = UserDbUtil.getCurrentUser(this).getUserId();
        messageTheme.receiver_id = selectInfo.buildUserIds();
        messageTheme.message_type = 8;
        messageTheme.is_come = 0;
        messageTheme.is_read = 1;
        messageTheme.statu = 1;

        // Each leave time is added only when it is non-empty, so a draft saved with one time
        // missing has just one extension key.
        Map<String, String> extention = new ArrayMap<String, String>();
        if (!TextUtils.isEmpty(startTime))
            extention.put("leavestarttime", formatServerTime(startTime));
        if (!TextUtils.isEmpty(endTime))
            extention.put("leaveendtime", formatServerTime(endTime));
        messageTheme.setExtensionList(extention);

    }

    @Override
    public void showSending() {
        showProgressDialog("正在发送...");
    }

    @Override
    public void showSendError(VolleyError error) {
        // Combines the fixed failure text with the message ErrorMessageHelper derives from the
        // Volley error, separated by a colon.
        String msg = getActivityContext().getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(getActivityContext(), error);
        showToast(msg);
    }

    private String currentUserId;
    private MessagePresenter messagePresenter;

    /**
     * Relies on initSelectInfo having created messagePresenter. The presenter then drives
     * showSending, hideProgress, showSendError and onSendSuccess.
     */
    public void sendTheme(MessageTheme messageTheme) {
        messagePresenter.sendMessage(currentUserId, messageTheme);
    }

    @Override
    public void hideProgress() {
        dismissProgressDialog();
    }

    private ImageButton leftButton;

    /**
     * 初始化控件
     */
    @SuppressLint("NewApi")
    protected void initViews() {
        // The left button is only shown and wired later, in initEditMode, and only when the intent
        // has extras.
        leftButton = (ImageButton) this.findViewById(R.id.image_btn_left);

        Button btnRight = ((Button) findViewById(R.id.btn_right));
        btnRight.setText(R.string.qingjia_list_title);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        // Must exist before initEditMode and before any click, because almost every other method
        // calls attachPicker.
        attachPicker = new AttachmentInputHelper(this, findViewById(R.id.rl_main), this);
        startTimeView = (TextView) this.findViewById(R.id.tv_start_time);
        View startView = this.findViewById(R.id.layout_leave_start_time);
        startView.setOnClickListener(this);

        endTimeView = (TextView) this.findViewById(R.id.tv_end_time);
        View endView = this.findViewById(R.id.layout_leave_end_time);
        endView.setOnClickListener(this);

        TextView sc_name = ((TextView) findViewById(R.id.tv_sc_name));
        sc_name.setText("发送对象");
        receiverNameView = ((TextView) findViewById(R.id.tv_sc_content));
    }

    /**
     * Does nothing when there is neither text nor an attachment. Otherwise it fills the theme the
     * same way submit does, but skips the receiver and time checks.
     */
    protected void saveDraft() {
        attachList = attachPicker.getAttachments();
        if (!isContentEmpty()) {
            startTime = startTimeView.getText().toString();
            endTime = endTimeView.getText().toString();
            fillMessageTheme();
            messagePresenter.saveDraft(messageTheme);
            showToast(MessageTypeHelper.getMessageTitle(messageType) + "草稿已保存");
            Logger.logInfo((Object) "保存到草稿");
        }
    }

    protected void deleteDraft() {
        if (ConvertUtil.toLong((Object) messageTheme.message_id) < 0) {
            try {
                new MessageDao().deleteMessageById(getActivityContext(), messageTheme.message_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showLoading() {
        showProgressDialog("请稍候...");
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }


    @Override
    public void onSendSuccess() {
     // The success toast appends the selected receivers' names before the screen closes.
     showToast(getResources().getString(R.string.leave_send_ok) + selectInfo.getSelectedName());
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed only to the attachment helper, and the null check covers a result
        // that arrives before initViews.
        if (attachPicker != null) {
            attachPicker.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before every click, so the time picker and the dialogs are not
        // covered by it.
        attachPicker.hideKeyboard();
        switch (view.getId()) {
            case R.id.image_btn_left:
                // Leaving with the left button saves a non-empty draft first.
                saveDraft();
                finish();
                break;
            case R.id.layout_leave_start_time:
                showTimePicker(startTimeView);
                break;
            case R.id.layout_leave_end_time:
                showTimePicker(endTimeView);
                break;
            case R.id.btn_right:
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_leave_send);
        // The keyboard stays hidden on entry, and the window resizes when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initViews();
        initSelectInfo();
        initEditMode();
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    public void onEventMainThread(UploadProgressEvent event) {
        Logger.logDebug("上传进度:" + "current" + event.current + "--total=" + event.total);
        // Updates only a dialog that is already showing; it reports the upload progress text, then
        // the generic waiting text once the upload has finished.
        if (progressDialog != null && progressDialog.isShowing()) {

            if (event.finished) {
                progressDialog.setMessage(getString(R.string.waiting));
            } else {
                // 显示进度
                progressDialog.setMessage("正在上传附件：" + event.getProgressText() );
            }
        }
    }

    /**
     * 重写监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking repeatCount == 0 means holding the key saves the draft once. The event still
        // goes to the default handling afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the voice resources of the attachment helper whenever the screen stops.
        attachPicker.releaseVoice();

    }
}
