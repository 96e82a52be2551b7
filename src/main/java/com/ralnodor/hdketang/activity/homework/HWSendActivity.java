/*
 * Composes and sends a homework message. Receivers, text with attachments, a deadline and a course
 * lesson are gathered, checked, packed into an HWContent and handed to HomeworkSendPresenter,
 * which reports back through the HomeworkSendView callbacks. onCreate binds the views first, then
 * builds the presenter, then loads intent data (which may ask the presenter for a draft), then
 * registers for bus events and restores the cached course. Course data comes from three places:
 * preferences keyed by the user id, an asynchronous course-chapter request that also writes those
 * preferences, and a web catalogue page opened when a MessageEvent carries a URL, whose result
 * arrives as JSON. Leaving by the back key or the left button saves a draft whenever there is
 * content.
 */
package com.ralnodor.hdketang.activity.homework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.GroupTreeActivity;
import com.ralnodor.hdketang.activity.TemplateGroupActivity;
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.activity.base.BaseMsgActivity;
import com.ralnodor.hdketang.activity.leave.LeavePublishActivity;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.contact.event.UploadProgressEvent;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.core.mvp.homework.send.HomeworkSendModel;
import com.ralnodor.hdketang.core.mvp.homework.send.HomeworkSendPresenter;
import com.ralnodor.hdketang.core.mvp.homework.send.HomeworkSendView;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CommonType;
import com.ralnodor.hdketang.entity.CourseChapterContent;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.util.AreaPickerPopup2;
import com.ralnodor.hdketang.util.AttachmentInputHelper;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.MyRadioGroup;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.pickerview.TimePickerView;
import com.valrivel.common.utils.DateUtil;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the presenter's view and as the loading listener of the
 * attachment panel, so all of those callbacks land in this one activity.
 */
@SuppressLint("NewApi")
public class HWSendActivity extends BaseMsgActivity implements View.OnClickListener, HomeworkSendView, AttachmentInputHelper.LoadingListener {

    /**
     * Request codes told apart in onActivityResult; a REQUEST_CHAPTER result is accepted only with
     * result code 5, not RESULT_OK.
     */
    private static final int REQUEST_CONTACT = 1;
    private static final int REQUEST_TEMPLATE = 2;
    private static final int REQUEST_CHAPTER = 3;

    private HomeworkSendPresenter presenter;
    private HomeworkSendModel model;

    /**
     * The message being built; loadIntentData may replace it with a forwarded message or a saved
     * draft, and fillContent overwrites its fields just before each send or draft save.
     */
    private HWContent hwContent = new HWContent();
    /**
     * Starts empty, so isNoReceiverSelected is true until the contact picker returns a selection
     * or a forwarded message or draft supplies one.
     */
    private SelectInfo selectInfo = new SelectInfo();
    private Integer selectedTypeId = 0;
    /**
     * Comes from the forwarded message or the intent; it picks the template row and input hint and
     * is passed on to the contact tree.
     */
    private int messageType;

    protected String title;
    private String courseTitle;

    private AttachmentInputHelper sendPanel;
    private TextView contactTextView;
    private View templateLayout;
    private View extraView;
    private AreaPickerPopup2 typePopup;
    private ImageButton leftButton;

    //课程名称
    private TextView courseNameView;
    //作业名称
    private TextView hwNameView;

    //截止时间及其选项：1天、2天、3天、自定义
    private TextView deadlineView;
    private MyRadioGroup deadlineRadioGroup;

    /**
     * Set only when the asynchronous chapter request succeeds, so it stays null until the server
     * has answered.
     */
    private CourseChapterContent chapterContent;
    /**
     * Lesson chosen in the web catalogue; fillContent prefers it over defaultLessonId.
     */
    private String chapterLessonId;
    private String defaultLessonId;
    private String defaultSubjectCode;
    /**
     * Suffix for the preference keys, so each signed-in user keeps a separate default course.
     */
    private String userId;

    /**
     * An empty or unparsable deadline gives 0 millis, which is always in the past, so it fails
     * this check.
     */
    private boolean isDeadlineValid() {
        return getDeadlineMillis() > new Date().getTime();
    }

    /**
     * A null selection counts the same as an empty one.
     */
    private boolean isNoReceiverSelected() {
        if (selectInfo == null || selectInfo.isNoSelected()) {
            return true;
        }
        return false;
    }

    /**
     * Content counts as empty only when both the text and the attachment list are empty, so an
     * attachment-only message passes.
     */
    private boolean isContentEmpty() {
        if (TextUtils.isEmpty(sendPanel.getText()) && (attachments == null || attachments.size() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Callers must refresh the attachments field from sendPanel first, as submitHomework and
     * saveDraft do, or stale attachments are copied.
     */
    private void fillContent() {
        hwContent.setText(sendPanel.getText());
        hwContent.setAttach_list(attachments);

        // Creation time is written as text in year-month-day hours:minutes:seconds form.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA);
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String createDate = formatter.format(curDate);
        hwContent.create_at = createDate;

        String selectInfoJson = GsonUtil.toJson(selectInfo);
        hwContent.send_info_json = selectInfoJson;
        // These fields are set to the same constants whatever the source of hwContent, so a
        // forwarded message's own message_type is overwritten here.
        hwContent.message_type = 9;
        hwContent.receiver_type = selectInfo.getReceiveType();
        hwContent.is_come = 0;
        hwContent.is_read = 1;
        hwContent.is_correct = 0;
        hwContent.statu = 1;
        hwContent.submit_num = 0;
        // The subject is only set when a code is known from preferences, the chapter request or
        // the catalogue result.
        if(!TextUtils.isEmpty(defaultSubjectCode)){
            hwContent.setSubject(DateUtil2.toSubject(defaultSubjectCode));
        }

        // Extra fields go into a string map; endTime holds the deadline millis as decimal text,
        // e.g. 1700000000000 becomes "1700000000000".
        Map<String, String> extension = new ArrayMap<String, String>();
        if (!TextUtils.isEmpty(deadlineView.getText().toString())) {
            extension.put("endTime", getDeadlineMillis() + "");
        }
        // Lesson priority: the catalogue choice, then the cached or fetched default, and only then
        // a new fetch; that fetch is asynchronous, so lessionId is added here only if an earlier
        // request has already filled chapterContent.
        if ((!TextUtils.isEmpty(chapterLessonId))){
            extension.put("lessionId", chapterLessonId);
        } else if ((!TextUtils.isEmpty(defaultLessonId))){
            extension.put("lessionId", defaultLessonId);
        } else {
            fetchCourseChapter();
            // 请求是异步的，课程信息可能尚未返回
            if (chapterContent != null) {
                extension.put("lessionId", chapterContent.getValue().getLessionId());
            }
        }

        // The subject entry uses the homework-name label text, not the subject code.
        if(!TextUtils.isEmpty(hwNameView.getText().toString())){
            extension.put("subject", hwNameView.getText().toString());
        }

        hwContent.setExtensionList(extension);
    }

    // 转换时间为毫秒后返回
    private long getDeadlineMillis() {
        long millis = 0;
        String text = deadlineView.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                millis = format.parse(text).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return millis;
    }

    private void openTemplateList() {
        startActivityForResult(new Intent(getContext(), TemplateGroupActivity.class), REQUEST_TEMPLATE);
    }

    /**
     * Passes the current message type to the contact tree along with the request.
     */
    private void openContactTree() {
        Intent intent = new Intent(getContext(), GroupTreeActivity.class);
        intent.putExtra("message_type", messageType);
        startActivityForResult(intent, REQUEST_CONTACT);
    }

    /**
     * A name without 《 is wrapped, e.g. "Math" shows as 《Math》; the same buffer then gets a
     * resource string and the current date appended to form the default homework name, so both
     * labels change together.
     */
    private void showCourseTitle(String course) {
        StringBuffer sb = new StringBuffer();
        if(!course.contains("《"))
            sb.append("《").append(course).append("》");
        else
            sb.append(course);
        courseNameView.setText(sb.toString());

        sb.append(" " + getResources().getString(R.string.lixian_zuoye) + " ")
            .append(DateUtil.getCurDateOther(new Date().getTime()));
        hwNameView.setText(sb.toString());
    }

    /**
     * Dismisses any popup still open before making a new one; confirming sends at once, without
     * the checks in submitHomework.
     */
    private void showTypePopup(final List<CommonType> types) {
        if (typePopup != null) {
            typePopup.dismiss();
        }
        typePopup = new AreaPickerPopup2();
        typePopup.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirming view's tag must be an Integer index into types.
                int position = (Integer) v.getTag();
                selectedTypeId = types.get(position).getId();
                typePopup.dismiss();
                fillContent();
                presenter.send(hwContent);
            }
        });
        typePopup.show(findViewById(R.id.btn_right), this.getContext(), types);
    }

    /**
     * Colours the whole string red; used to flag the field that blocked sending.
     */
    private SpannableString makeRedText(String text) {
        SpannableString spanString = new SpannableString(text);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        spanString.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * Adds whole days to the current moment, keeping the clock time; any id other than the one- or
     * two-day buttons adds three days, e.g. a call at 14:05 with the two-day id gives 14:05 two
     * days later.
     */
    private void setDeadlineByOption(int res) {
        long curr = new Date().getTime();//当前日期
        Calendar ca = new GregorianCalendar();
        ca.setTime(new Date(curr));
        if (res == R.id.id_time_oneday) {//一天
            ca.add(ca.DATE, 1);// 增加1天
            deadlineView.setText(DateUtil.getCurDateOther(ca.getTimeInMillis()));
        } else if (res == R.id.id_time_twoday) {//2天
            ca.add(ca.DATE, 2);// 增加2天
            deadlineView.setText(DateUtil.getCurDateOther(ca.getTimeInMillis()));
        } else {//3天
            ca.add(ca.DATE, 3);// 增加3天
            deadlineView.setText(DateUtil.getCurDateOther(ca.getTimeInMillis()));
        }
    }

    /**
     * The default lesson and subject code are loaded even when incomplete; all three cached values
     * must be present to skip the server request, which refills the cache on success.
     */
    private void restoreSavedCourse() {
        String courseName = PrefUtil.getString(getContext(), "offline_course_name" + userId);
        //章节
        defaultLessonId = PrefUtil.getString(getContext(), "offline_default_lessionid" + userId);
        //课程KEY（作业类型）
        defaultSubjectCode = PrefUtil.getString(getContext(), "offline_default_subjectCode" + userId);
        if (!TextUtils.isEmpty(courseName) && !TextUtils.isEmpty(defaultLessonId) && !TextUtils.isEmpty(defaultSubjectCode)) {
            showCourseTitle(courseName);
        } else {
            fetchCourseChapter();
        }
    }

    /**
     * Builds the catalogue URL with the user token as the ut parameter and shows a loading dialog
     * that onEvent dismisses when the MessageEvent arrives.
     */
    private void openCourseCatalogue() {
        Bundle bundle = new Bundle();
        String cid = BaseApi.getUrl(R.string.url_open_course_catalogue);
        String interfaceUrl = cid + "&ut=" + getUserToken();

        bundle.putString("url", interfaceUrl);
        showLoadingDialog(R.string.waiting);
        AccountManager accountManager = new AccountManager(
            getContext(), bundle);
        accountManager.login();
    }

    /**
     * On success the lesson, subject code and title are taken from the response and all three are
     * saved to preferences for restoreSavedCourse; on error only a log line is written, so the
     * course labels may stay empty and isCourseOrSubjectEmpty then blocks sending.
     */
    private void fetchCourseChapter() {
        HomeworkApi.loadCourseChapter(getContext(),
                new Response.Listener() {
                    // Plain helper called by onResponse after it casts the untyped response.
                    public void handleResponse(CourseChapterContent response) {
                        if(response != null){
                            chapterContent = response;
                            defaultLessonId = response.getValue().getLessionId();
                            defaultSubjectCode = response.getValue().getSubjectCode();

                            //课程名称
                            showCourseTitle(response.getValue().getLessionName());
                            //默认课程名称
                            PrefUtil.putString(HWSendActivity.this.getContext(), "offline_course_name" + userId, response.getValue().getLessionName());
                            //默认章节
                            PrefUtil.putString(HWSendActivity.this.getContext(), "offline_default_lessionid" + userId, response.getValue().getLessionId());
                            //默认作业类型
                            PrefUtil.putString(HWSendActivity.this.getContext(), "offline_default_subjectCode" + userId, response.getValue().getSubjectCode());
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((CourseChapterContent) response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("getCourseInfo", "getCourseInfo==onErrorResponse=================");
                    }
                });
    }

    /**
     * Returns null when there is no stored auth info or its ut value is empty.
     */
    private String getUserToken() {
        SSOAuthInfo authInfo = UserCache.loadAuthInfo();
        if (authInfo == null || TextUtils.isEmpty(authInfo.getUt())) {
            return null;
        }
        return authInfo.getUt();
    }

    /**
     * Years are limited to one either side of the current year, but past times within that range
     * can still be picked; submitHomework rejects them later through isDeadlineValid.
     */
    private void showTimePicker() {
        //时间选择器
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.Type.ALL);
        Calendar calendar = Calendar.getInstance();

        //控制时间范围
        pvTime.setRange(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.YEAR) + 1);
        //设置选中时间
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                deadlineView.setText(LeavePublishActivity.formatDateTime(date));
            }
        });
        pvTime.show();
    }


    /**
     * Must run before setupViews, because loadIntentData asks the presenter for a draft.
     */
    private void initPresenter() {
        model = new HomeworkSendModel();
        presenter = new HomeworkSendPresenter(model, this);
    }

    /**
     * Without intent extras nothing is loaded: no draft, no title, and the left button stays
     * unwired.
     */
    private void setupViews() {
        final Bundle extra = getIntent().getExtras();
        if (extra != null) {
            loadIntentData();

            if (MessageTypeHelper.isNewsType(messageType)) {
                templateLayout.setVisibility(View.VISIBLE);
                sendPanel.setHintRes(R.string.hint_notice_send);
            } else {
                templateLayout.setVisibility(View.GONE);
                sendPanel.setHintRes(R.string.hint_home_work_send);
            }

            TextView mTitleTextView = (TextView) findViewById(R.id.title);
            mTitleTextView.setText(courseTitle);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);
        }
    }

    /**
     * A forwarded message is used as it stands; otherwise a saved draft or a new HWContent is
     * used, given a fresh message id, and its receivers are rebuilt from the stored JSON.
     */
    private void loadIntentData() {
        final Bundle extra = getIntent().getExtras();

        HWContent content = (HWContent) extra.getSerializable("forward_message");
        if (content != null) {//转发消息
            hwContent = content;
            messageType = hwContent.message_type;
        } else {
            messageType = getIntent().getExtras().getInt("message_type");
            hwContent = presenter.loadDraft();
            if (hwContent == null) {
                hwContent = new HWContent();
            }
            // The id text is the negated current time, e.g. 1700000000000 millis gives
            // "-1700000000000", which is handed to DateUtil2.toMessageId.
            String strTime = "" + (- System.currentTimeMillis());
            hwContent.message_id = DateUtil2.toMessageId(strTime);
            try {
                hwContent.setSelectInfo(GsonUtil.fromJson(hwContent.getSend_info_json(),
                        SelectInfo.class));
            } catch (DataParseError e) {
                e.printStackTrace();
            }
        }

        courseTitle = extra.getString("title");

        // Any message id that DateUtil2.toLong reads as below zero is replaced with a newly
        // generated one; this also applies to forwarded messages.
        if (DateUtil2.toLong((Object) hwContent.message_id) < 0L) {
            String strTime = "" + (- System.currentTimeMillis());
            hwContent.message_id = DateUtil2.toMessageId(strTime);
        }

        // Receivers from the content replace the empty default only when present.
        if (hwContent.getSelect_info() != null) {
            selectInfo = hwContent.getSelect_info();
        }
        String text = hwContent.getText();

        List<AttachDescription> attachs = hwContent.getAttach_list();
        if (selectInfo != null && !TextUtils.isEmpty(selectInfo.getSelectedName())) {
            contactTextView.setText(selectInfo.getSelectedName());
        }
        if (!TextUtils.isEmpty(text)) {
            sendPanel.setText(text);
        }
        // Attachments from the content replace the current list only when non-empty; the panel
        // receives the list either way.
        if (attachs != null && attachs.size() > 0) {
            attachments = attachs;
        }
        sendPanel.setAttachments(attachments);
    }

    /**
     * Checks run in a fixed order (receivers, content, deadline, course) and the first failure
     * shows a toast and stops; receiver and content failures also turn their prompt red.
     * Attachments are refreshed first because isContentEmpty reads the field.
     */
    private void submitHomework() {
        attachments = sendPanel.getAttachments();
        if (isNoReceiverSelected()) {
            showToast("请选择联系人");
            contactTextView.setText(makeRedText(getResources().getString(R.string.click_to_select_contacts)));
        } else if (isContentEmpty()) {
            showToast("内容不能为空");
            sendPanel.setHint(makeRedText(getResources().getString(R.string.hint_home_work_send)));
        }
        else if (!isDeadlineValid()) {
            showToast("请选择有效时间");
        }
        else if (isCourseOrSubjectEmpty()){
            showToast("请选择课程");
        }
        else {
            fillContent();
            presenter.send(hwContent);
        }
    }

    /**
     * Both labels are written by showCourseTitle, so they are empty only while no course name has
     * been shown.
     */
    private boolean isCourseOrSubjectEmpty(){
        return TextUtils.isEmpty(courseNameView.getText().toString().trim())
                || TextUtils.isEmpty(hwNameView.getText().toString().trim());
    }

    /**
     * The dialog shown here is the one whose text onEventMainThread updates with upload progress.
     */
    @Override
    public void showSending() {
        showProgressDialog("正在发送...");
    }

    /**
     * The toast joins a generic failure tip with a message derived from the Volley error; the
     * screen stays open, so the user can send again.
     */
    @Override
    public void onSendFailed(VolleyError error) {
        showToast(getContext().getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getMessage(getContext(), error));
    }

    @Override
    public void hideProgress() {
        dismissProgressDialog();
    }

    /**
     * Must run before setupViews and loadIntentData, which write into these views and into
     * sendPanel.
     */
    @SuppressLint("NewApi")
    protected void initViews() {
        leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        Button rightButton = (Button) findViewById(R.id.btn_right);

        rightButton.setText(R.string.send);

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        //课程名称
        courseNameView = (TextView) findViewById(R.id.id_show_course_name);
        //作业名称
        hwNameView = (TextView) findViewById(R.id.id_show_hw_name);

        // The helper manages the text input and attachments inside rl_main and reports loading
        // completion back through onLoadingFinished.
        sendPanel = new AttachmentInputHelper(this, findViewById(R.id.rl_main), this);

        findViewById(R.id.layout_select_contact).setOnClickListener(this);
        contactTextView = (TextView) findViewById(R.id.tv_sc_content);

        templateLayout = findViewById(R.id.layout_select_template);
        templateLayout.setOnClickListener(this);

        deadlineView = (TextView) findViewById(R.id.id_show_deadline);
        deadlineRadioGroup = (MyRadioGroup) findViewById(R.id.id_hw_send_radiogroup);
        // The fixed options set the deadline at once; the custom option does nothing here because
        // its click listener opens the picker, which also reopens it when the option is already
        // checked.
        deadlineRadioGroup.setOnCheckedChangeListener(new MyRadioGroup.RadioCheckListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.id_time_oneday:
                        setDeadlineByOption(checkedId);
                        break;
                    case R.id.id_time_twoday:
                        setDeadlineByOption(checkedId);
                        break;
                    case R.id.id_time_threeday:
                        setDeadlineByOption(checkedId);
                        break;
                    case R.id.id_time_define:
                        // 时间选择器由点击监听打开
                        break;
                }
            }
        });

        findViewById(R.id.id_time_define).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        // Toggling after the listener is registered fills the label with now plus one day, so the
        // deadline is never empty when the screen opens.
        RadioButton rbOneday = (RadioButton) deadlineRadioGroup.findViewById(R.id.id_time_oneday);
        rbOneday.toggle();//这个要在OnCheckedChangeListener注册后设置

        //课程、作业类型框
        findViewById(R.id.rl_hw_course).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openCourseCatalogue();
            }
        });
    }

    /**
     * Nothing is saved when there is neither text nor attachments; otherwise the draft carries
     * receivers, deadline and lesson from fillContent.
     */
    protected void saveDraft() {
        attachments = sendPanel.getAttachments();
        if (isContentEmpty()) {
            // do nothing
        } else {
            fillContent();
            presenter.saveDraft(hwContent);
            showToast("作业草稿已保存");
            Logger.logInfo((Object) "保存到草稿");
        }
    }

    /**
     * The toast names the receivers; the screen closes without saving a draft.
     */
    @Override
    public void onSendSuccess() {
        showToast(getResources().getString(R.string.hw_send_ok) + selectInfo.getSelectedName());
        HWSendActivity.this.finish();
    }

    @Override
    public void showWaiting() {
        showProgressDialog("请稍候...");
    }

    /**
     * Every result, including those handled here, is also forwarded to sendPanel at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("onActivityResult begin");
        if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getExtras() != null) {
                // The receiver selection is read from the application cache under select_info; the
                // intent extras are only checked for presence.
                selectInfo = (SelectInfo) ((UxinApplication) getApplication()).getCache().get("select_info");
                hwContent.setSelectInfo(selectInfo);
                contactTextView.setText(selectInfo.getSelectedName());
            }
        } else if (requestCode == REQUEST_TEMPLATE && resultCode == Activity.RESULT_OK && data != null) {
            // The chosen template replaces the current text.
            String templateContent = data.getExtras().getString("template_content");
            sendPanel.setText(templateContent);
        } else if (requestCode == REQUEST_CHAPTER && resultCode == 5 && data != null) {
            // Each of lessionId, ksName and courseId is optional; courseId becomes the subject
            // code, and malformed JSON is logged and ignored.
            String jsonStr = data.getExtras().getString("chapterJson");
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("lessionId")) {
                    chapterLessonId = jsonObject.getString("lessionId");
                }
                if (jsonObject.has("ksName")) {
                    // A course name from the catalogue rebuilds both the course label and the
                    // default homework name.
                    showCourseTitle(jsonObject.getString("ksName").toString());
                }
                if (jsonObject.has("courseId")) {
                    defaultSubjectCode = jsonObject.getString("courseId");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        sendPanel.handleActivityResult(requestCode, resultCode, data);
        Logger.logDebug("onActivityResult end");
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any click is handled.
        sendPanel.hideKeyboard();
        switch (v.getId()) {
            case R.id.layout_select_contact:
                openContactTree();
                break;
            case R.id.layout_select_template:
                openTemplateList();
                break;
            case R.id.btn_right:
                submitHomework();
                break;
            case R.id.image_btn_left:
                // The draft is saved before finishing, so leaving by this button keeps any
                // content.
                saveDraft();
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hw_send);
        LogUtil.d("on create");
        // The soft keyboard stays hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The user id must be known before restoreSavedCourse builds its preference keys.
        userId = UserDbUtil.getCurrentUser(getContext()).getUserId();
        initViews();
        initPresenter();
        setupViews();
        registerEventBus();

        // Runs last, after the views exist, so it can fill the course labels.
        restoreSavedCourse();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerEventBus call in onCreate.
        unregisterEventBus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means holding the back key saves the draft once; the default
        // handling then closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the panel's voice resources whenever the screen is no longer visible.
        sendPanel.releaseVoice();
    }

    public void onEventMainThread(UploadProgressEvent obj) {
        Logger.logDebug("上传进度:current" + obj.current + "--total=" + obj.total);
        // The dialog text only changes while it is showing; once the upload completes it goes back
        // to the waiting text.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (obj.completed) {
                progressDialog.setMessage(getString(R.string.waiting));
            } else {
                progressDialog.setMessage("正在上传附件：" + obj.getProgressText());
            }
        }
    }

    /**
     * Closes the dialog opened by openCourseCatalogue; a successful event with a URL opens the
     * catalogue page, whose result returns as REQUEST_CHAPTER, otherwise any message is shown.
     */
    public void onEvent(MessageEvent event) {
        dismissProgressDialog();
        if (event.success && event.url != null) {
            startUrlActivityForResult(UXinPublicWebActivity.class, event.url, REQUEST_CHAPTER);
        } else if (!TextUtils.isEmpty(event.message)) {
            showToast(event.message);
        }
    }

    @Override
    public void onLoadingFinished() {
        // Called by the attachment helper when its loading ends, closing whatever progress dialog
        // is open.
        dismissProgressDialog();
    }

}
