/*
 * Builds the screen where a student answers one homework item: it shows the assignment's text and
 * attachments from the launching intent, lets the user type a reply of up to 500 characters, add
 * pictures from the gallery or camera and voice recordings, and set the minutes spent, then hands
 * the reply to SubmitPresenter, which reports back through the SubmitView callbacks. The user's
 * own attachments live in submitAudios and submitPics, which back the two adapters;
 * syncAttachments copies them into the inherited attachments list before every limit check, draft
 * save and submit. Recordings and pictures together are capped at nine. onCreate must bind views
 * and create the presenter before setupAdapters reads the intent, because loading a draft uses
 * both. A draft is saved on the back key and the left title button.
 */
package com.ralnodor.hdketang.activity.homework;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.AttachVoiceAdapter;
import com.ralnodor.hdketang.adapter.AttachmentAdapter;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.base.BaseMsgActivity;
import com.ralnodor.hdketang.contact.DialogViews;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SampleResult;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.contact.event.UploadProgressEvent;
import com.ralnodor.hdketang.core.homework.submit.mvp.SubmitModel;
import com.ralnodor.hdketang.core.homework.submit.mvp.SubmitPresenter;
import com.ralnodor.hdketang.core.homework.submit.mvp.SubmitView;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.util.AttachmentInputHelper;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.FileUtils;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.RecordPopupWindowUtil;
import com.ralnodor.hdketang.util.RecordPopupWindowUtil.OnRecordConfirmListener;
import com.ralnodor.hdketang.util.TimePickerPopup;
import com.ralnodor.hdketang.widget.FixedGridView;
import com.ralnodor.hdketang.widget.InnerButton;
import com.ralnodor.hdketang.widget.KeyboardLayout;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.galleryfinal.CoreConfig;
import com.valrivel.common.galleryfinal.FunctionConfig;
import com.valrivel.common.galleryfinal.GalleryFinal;
import com.valrivel.common.galleryfinal.listener.GlidePauseOnScrollListener;
import com.valrivel.common.galleryfinal.loader.GlideImageLoader;
import com.valrivel.common.galleryfinal.model.PhotoInfo;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 作业提交Activity
 */
@SuppressLint("NewApi")
public class HWSubmitActivity extends BaseMsgActivity implements OnClickListener, SubmitView, OnRecordConfirmListener, BaseListAdapter.OnInternalClickListener, BaseListAdapter.OnInternalLongClickListener {
    /**
     * The reply being built; loadIntentData may replace it with the modify_message extra or a
     * stored draft, and fillMessage writes text, attachments and a timestamp into it just before a
     * save or submit.
     */
    private MessageTheme message = new MessageTheme();
    private Context activityContext;
    private String title;
    /**
     * Copied from the assignment's message_type; it gives the subject text and the title used in
     * the draft-saved toast.
     */
    private int messageType;
    private ImageButton leftButton;
    private Button rightButton;
    private TextView hwContentView;//作业内容
    private FixedGridView hwAudioGrid;//发送的音频
    private FixedGridView hwPicGrid;//发送的图片


    private TextView contentHint;//输入提示text
    private EditText contentInput;//输入内容
    private InnerButton innerButton;
    private TextView costTimeView;//花费时间

    private TimePickerPopup timePicker;
    private ScrollView scrollParent;//滚动softinput
    private RecordPopupWindowUtil imagePicker;//录音窗口
    /**
     * The user's recordings; the audio adapter displays this same list, so code adds or removes
     * here and then calls notifyDataSetChanged.
     */
    private List<AttachDescription> submitAudios = new ArrayList<>();//提交的音频
    private FixedGridView submitAudioGrid;

    /**
     * The user's pictures; picAdapter shows this list and ResampleTask, the deletion dialog and
     * onActivityResult all change it in place.
     */
    private List<AttachDescription> submitPics = new ArrayList<>();//提交的图片
    /**
     * The assignment's own pictures, kept so OnInternalClick can open them in preview mode 0.
     */
    private List<AttachDescription> sentPics = new ArrayList<>();//发送的图片
    private FixedGridView submitPicGrid;//显示提交图片

    private AttachmentAdapter picAdapter;
    private AttachVoiceAdapter audioAdapter;
    /**
     * Set only when the intent carries modify_message; submitWork then calls presenter.modify
     * instead of presenter.submit.
     */
    private boolean isModify = false;
    private SubmitPresenter presenter;
    private AudioPlayer audioPlayer;

    /**
     * REQUEST_GALLERY goes to GalleryFinal and is checked again in its callback; REQUEST_CAMERA is
     * matched in onActivityResult.
     */
    private final static int REQUEST_GALLERY = 3;
    private final static int REQUEST_CAMERA = 4;
    /**
     * Kept as a field because the camera writes straight into this file and onActivityResult reads
     * it back from here.
     */
    private File cameraFile; //保存的照片
    private KeyboardLayout keyboardLayout;
    /**
     * Last keyboard state seen by the layout listener, which only reacts when the state flips.
     */
    private boolean keyboardShown; //屏幕是否被键盘遮挡
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Any non-null value read from the costtimeflag extra blocks the time picker in both onClick
     * and submitWork.
     */
    private String costTimeFlag; //不为空时不允许修改作业用时


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hw_submit);
        activityContext = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // bindViews runs before setupAdapters because loadIntentData fills views, and initHelpers
        // runs before it because loading a draft needs the presenter.
        bindViews();
        initHelpers();
        setupAdapters();
        // The keyboard listener reads contentInput and scrollParent, so it is registered after the
        // views are bound.
        registerKeyboardListener();
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the global layout listener so the decor view's observer no longer calls into
        // this activity once it is destroyed.
        unregisterKeyboardListener();
        // Pairs with registerEventBus in onCreate; while registered, upload progress reaches
        // onEventMainThread.
        unregisterEventBus();
        Logger.logDebug("hwsubmit onDestroy");
    }

    /**
     * 接收上传进度信息
     */
    public void onEventMainThread(UploadProgressEvent event) {
        //更新上传图片进度
        Logger.logDebug("上传进度:current" + event.current + "--total=" + event.total);
        // Progress events only change the text of a progress dialog that is already showing; a
        // finished event swaps in the generic waiting text.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (event.finished) {
                progressDialog.setMessage(getString(R.string.waiting));
            } else {
                progressDialog.setMessage("正在上传附件：" + event.getProgressText());
            }
        }
    }

    /**
     * 该方法返回 boolean值，一旦返回值为true，所有的Key事件就在本层拦截，不会向下一层（acticity）再传递。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 saves the draft once even if back is held down; the event still goes
        // to super, so back closes the screen as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any recording that is playing when the screen is no longer visible.
        audioPlayer.stop();
        Logger.logDebug("hwsubmit onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 参数填充
     */
    private void setupAdapters() {
        // All setup below, including creating the two adapters inside loadIntentData, runs only
        // when the intent has extras.
        if (getIntent().getExtras() != null) {
            loadIntentData();
            ((TextView) findViewById(R.id.title)).setText(title);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);

            //音频已发送监听事件
            audioAdapter.setOnInViewClickListener(R.id.ll_voice_layout, new BaseListAdapter.OnInternalClickListener() {
                @Override
                public void OnInternalClick(View v, View iv_voice_anim, Integer position, Object data) {
                    AttachDescription attach = (AttachDescription) data;
                    switch (iv_voice_anim.getId()) {
                        case R.id.ll_voice_layout:
                            ImageButton ibVoiceAnim = (ImageButton) iv_voice_anim.findViewById(R.id.ib_voice_anim);
                            HWSubmitActivity.this.audioPlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                            HWSubmitActivity.this.audioPlayer.play(attach.source_url, ibVoiceAnim);
                            break;
                        case R.id.ib_send_notice_audio:
                            ImageButton ibVoice = (ImageButton) iv_voice_anim;
                            HWSubmitActivity.this.audioPlayer.play(attach.source_url, ibVoice);
                            break;
                        case R.id.iv_send_notice_img:
                            // Mode 1 previews the user's own pictures, while assignment pictures
                            // use mode 0 in OnInternalClick.
                            ActivityHelper.openImagePreview(getHostActivity(), 1, submitPics, position);
                            break;
                        default:
                            break;
                    }
                }
            });
            // A long press on a recording opens the delete menu in onInternalLongClick.
            audioAdapter.setOnInViewLongClickListener(R.id.ll_voice_layout, this);
            submitAudioGrid.setAdapter(audioAdapter);

            // The recordings grid stays hidden while there are none; onConfirm makes it visible
            // again.
            if (submitAudios.isEmpty()) {
                submitAudioGrid.setVisibility(View.GONE);
            }

            picAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, new BaseListAdapter.OnInternalClickListener() {
                @Override
                public void OnInternalClick(View v, View iv, Integer position, Object data) {
                    ActivityHelper.openImagePreview(getHostActivity(), 1, submitPics, position);
                }
            });
            // A long press on one of the user's pictures opens the same delete menu.
            picAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, this);
            submitPicGrid.setAdapter(picAdapter);
        }
    }

    /**
     * 初始化内容
     */
    private void initHelpers() {
        // The presenter gets this activity as its SubmitView, so its results come back in
        // onSubmitSuccess, onSubmitError and the other callbacks.
        presenter = new SubmitPresenter(new SubmitModel(), this);
        audioPlayer = new AudioPlayer(this);
    }

    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        costTimeFlag = bundle.getString("costtimeflag");
        HWContent hwContent = (HWContent) bundle.getSerializable("message");
        // Without a HWContent extra the assignment section stays unfilled, message_id is not
        // copied and no draft is looked up.
        if (hwContent != null) {
            messageType = hwContent.message_type;
            message.message_id = hwContent.message_id;
            message.subject = hwContent.subject;
            //对作业内容填充数据
            hwContentView.setText(hwContent.text);
            // With no assignment attachments, both assignment grids are hidden.
            if ((hwContent.getAttach_list() == null) || (hwContent.getAttach_list().size() <= 0)) {
                hwAudioGrid.setVisibility(View.GONE);
                hwPicGrid.setVisibility(View.GONE);
            } else {
                List<AttachDescription> audios = new ArrayList<>();
                List<AttachDescription> pics = new ArrayList<>();
                // Attachments are sorted with isAudio and isPic; one that is neither is not shown.
                for (AttachDescription attach : hwContent.getAttach_list()) {
                    if (attach.isAudio()) {
                        audios.add(attach);
                    } else if (attach.isPic()) {
                        pics.add(attach);
                    }
                }

                if (audios.size() > 0) {
                    AttachVoiceAdapter adapter = new AttachVoiceAdapter(getHostActivity(), audios);
                    // Clicks on the assignment's attachments go to this activity's
                    // OnInternalClick.
                    adapter.setOnInViewClickListener(R.id.ll_voice_layout, this);
                    hwAudioGrid.setAdapter(adapter);
                } else {
                    hwAudioGrid.setVisibility(View.GONE);
                }
                if (pics.size() > 0) {
                    sentPics = pics;
                    AttachmentAdapter adapter = new AttachmentAdapter(getHostActivity(), pics);
                    adapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);
                    hwPicGrid.setAdapter(adapter);
                } else {
                    hwPicGrid.setVisibility(View.GONE);
                }

            }
        }
        //如果是修改则填充修改信息,否则从本地数据库取
        MessageTheme modifyMessage = (MessageTheme) bundle.getSerializable("modify_message");
        // A message passed in for modification takes precedence; otherwise a draft stored for this
        // assignment id replaces the empty message.
        if (modifyMessage != null) {
            message = modifyMessage;
            isModify = true;
        } else if (hwContent != null) {
            MessageTheme draft = presenter.loadDraft(hwContent.message_id);
            if (draft != null) {
                message = draft;
            }
        }
        // A brand-new reply gets an id built from the negated current time in milliseconds; for a
        // clock value of 123456 the string is "-123456". Its cost time starts at 0.
        if (message.id == null) {
            String s = "" + -System.currentTimeMillis();
            message.id = DateUtil2.toIdValue(s);
            message.cost_time = 0;
        } else {
            // A negative id marks a draft, which gets a fresh negative id each time it is
            // reopened, while a positive id from a modified message is kept.
            if (DateUtil2.toLong((Object) message.id) < 0) {//负数表示草稿
                String s = "" + -System.currentTimeMillis();
                message.id = DateUtil2.toIdValue(s);
            }

            String text = message.text;
            List<AttachDescription> attachDescriptions = message.getAttach_list();
            if (!TextUtils.isEmpty(text)) {
                contentInput.setText(text);
            }
            // Restored attachments become the attachments list and are split into the audio and
            // picture lists that the grids and later syncAttachments calls work from.
            if ((attachDescriptions != null) && (attachDescriptions.size() > 0)) { //为草稿信息
                attachments = attachDescriptions;
                for (AttachDescription attach : attachments) {
                    if (attach.isAudio()) {
                        submitAudios.add(attach);
                    } else if (attach.isPic()) {
                        submitPics.add(attach);
                    }
                }
            }
            // The time label is only filled when a positive cost time was restored.
            if (message.cost_time > 0) {
                costTimeView.setVisibility(View.VISIBLE);
                costTimeView.setText("作业用时：" + message.cost_time + "分钟");
            }
        }
        // The adapters wrap the submitAudios and submitPics lists directly, so later changes show
        // up after notifyDataSetChanged.
        audioAdapter = new AttachVoiceAdapter(getHostActivity(), submitAudios);
        picAdapter = new AttachmentAdapter(getHostActivity(), submitPics, scrollParent);
        // Marks the item as read (status 1) in the local repository each time the screen opens.
        HwContentRepository repository = new HwContentRepository();
        repository.updateReadStatus(message.message_id, 1);
    }

    /**
     * 附件监听事件
     */
    @Override
    public void OnInternalClick(View v, View iv, Integer position, Object data) {
        // Receives clicks from the assignment's grids registered in loadIntentData; assignment
        // pictures are previewed from sentPics in mode 0.
        AttachDescription attach = (AttachDescription) data;
        switch (iv.getId()) {
            case R.id.ll_voice_layout:
                ImageButton ibVoiceAnim = (ImageButton) iv.findViewById(R.id.ib_voice_anim);
                audioPlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                audioPlayer.play(attach.source_url, ibVoiceAnim);
                break;
            case R.id.ib_send_notice_audio:
                ImageButton ibVoice = (ImageButton) iv;
                audioPlayer.play(attach.source_url, ibVoice);
                break;
            case R.id.iv_send_notice_img:
                ActivityHelper.openImagePreview(getHostActivity(), 0, sentPics, position);
                break;
            default:
                break;
        }
    }

    /**
     * 提交作业
     */
    private void submitWork() {
        // Syncing first makes the emptiness check and fillMessage see the current recordings and
        // pictures.
        syncAttachments();

        //未填写用时
        if (message.cost_time <= 0) {
            showToast("请填写作业用时后再提交");
            //隐藏键盘
            ActivityHelper.hideSoftInput(activityContext, contentInput);
            // With the time locked by costTimeFlag the user only gets a toast; otherwise the
            // picker opens so the time can be entered.
            if (costTimeFlag != null) {
                //不允许修改用时,弹出提示
                showToast(getResources().getString(R.string.hw_modify_costtime));
            } else {
                showCostTimePicker();
            }
            return;
        }
        // Empty means no trimmed text and no attachments; the hint turns red and the keyboard
        // opens on the input.
        if (isContentEmpty()) {
            contentInput.requestFocus();//作业内容为空,获取焦点
            contentInput.setHint(createRedSpan(getResources().getString(R.string.hw_submit_hint)));
            ActivityHelper.showSoftInput(activityContext, (View) contentInput);
            showToast("作业内容为空，请输入作业内容");
            return;
        }
        fillMessage();
        // A reply loaded from modify_message is sent as a modification, anything else as a new
        // submission.
        if (isModify) {
            presenter.modify(message);
        } else {
            presenter.submit(message);
        }
    }

    protected void saveDraft() {
        syncAttachments();
        // Nothing is stored for an empty reply; the toast appears only when presenter.saveDraft
        // reports success.
        if (!isContentEmpty()) {
            fillMessage();
            boolean saveSuccess = presenter.saveDraft(message);
            if (saveSuccess) {
                showToast(MessageTypeHelper.getMessageTitle(messageType) + "草稿已保存");
            }
            Logger.logInfo("保存到草稿");
        }
    }

    private boolean isContentEmpty() {
        // Trimming makes whitespace-only text count as empty, so a reply with only spaces and no
        // attachments is neither saved nor sent.
        return TextUtils.isEmpty(contentInput.getText().toString().trim())
                && (attachments == null || attachments.size() == 0);
    }

    private void fillMessage() {
        Map<String, Object> params = new ArrayMap<String, Object>();
        params.put("subject", MessageTypeHelper.getMessageTitle(messageType));
        params.put("content", contentInput.getText().toString().trim());
        params.put("url", attachments);
        // The text is trimmed the same way as in isContentEmpty.
        message.text = contentInput.getText().toString().trim();
        message.setAttach_list(attachments);
        // 获得当前时间
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // create_at is set to the current time as yyyy-MM-dd HH:mm:ss and is stamped again on
        // every save or submit.
        message.create_at = format.format(System.currentTimeMillis());
        message.message_type = messageType;
        message.is_come = 0;//0表示用户自身发的
        message.is_read = 1;//1表示已读
    }

    /**
     * 选取时间
     */
    private void showCostTimePicker() {
        // The old popup is dismissed before a new one is made, so only one picker is open at a
        // time.
        if (timePicker != null) {//TimePickerPopup单实例
            timePicker.dismiss();
        }
        timePicker = new TimePickerPopup();
        timePicker.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker returns the chosen minutes as an Integer tag on the clicked view; 0
                // or less is ignored and the earlier value stays.
                int time = (Integer) v.getTag();
                if (time > 0) {
                    message.cost_time = time;
                    costTimeView.setVisibility(View.VISIBLE);
                    costTimeView.setText("作业用时：" + time + "分钟");
                }
            }
        });
        // The popup is anchored to the tv_work_time view.
        timePicker.show(findViewById(R.id.tv_work_time), getHostActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_btn_left:
                // The left button saves a draft before finishing, the same as the back key.
                saveDraft();
                finish();
                break;
            case R.id.btn_right:
                submitWork();
                break;
            case R.id.tv_work_photo://从相册选择照片，可上传最多9张
                requestStoragePermission();
                break;
            case R.id.tv_work_camera://相机
                requestCameraPermission();
                break;
            case R.id.tv_work_record:
                //录音，最多9个附件
                openAudioRecorder();
                break;
            case R.id.tv_work_time:
                // With the time locked, tapping the time field only shows a toast.
                if (costTimeFlag != null) {
                    showToast(getResources().getString(R.string.hw_modify_costtime));
                } else {
                    showCostTimePicker();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取相册存储的读写权限
     */
    private void requestStoragePermission() {
        // RxPermissions emits true only when every requested storage permission is granted; the
        // gallery opens only in that case.
        RxPermissions.getInstance(getHostActivity()).request(Permissions.READ_STORAGE_PERMISSIONS)
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        if (result) {
                            LogUtil.d("所有权限允许");
                            openGallery();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToastRes(R.string.permission_store_refuse_for_send);
                        }
                    }
                });
    }

    /**
     * 打开图库
     */
    private void openGallery() {
        // The limit is checked before the gallery opens, so the selection cap computed next is at
        // least 1.
        if (!canAddAttachment()) {
            showToastWithDuration("最多9个附件", Toast.LENGTH_SHORT);
            return;
        }
        // Caps multi-select at the free slots: with 2 recordings and 3 pictures, 9 - 5 = 4 more
        // pictures can be picked.
        int maxSize = remainingSlots();
        FunctionConfig config = new FunctionConfig.Builder()
                .setMutiSelectMaxSize(maxSize)
                .build();

        GlideImageLoader imageLoader = new GlideImageLoader();
        CoreConfig coreConfig = new CoreConfig.Builder(activityContext, imageLoader, null)
                .setFunctionConfig(config)
                .setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
                .build();
        // GalleryFinal is initialised again on each open so that its config carries the current
        // cap.
        GalleryFinal.init(coreConfig);
        GalleryFinal.openGalleryMuti(REQUEST_GALLERY, config, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                showToast("选择图片失败");
            }

            @Override
            public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
                // Only a non-empty result for REQUEST_GALLERY is used; anything else gives the
                // failure toast.
                if (requestCode == REQUEST_GALLERY && resultList != null && !resultList.isEmpty()) {
                    List<String> paths = new ArrayList<>();
                    for (PhotoInfo p : resultList) {
                        paths.add(p.getPhotoPath());
                    }
                    // Image paths are resampled off the main thread before being added as
                    // attachments.
                    new ResampleTask(paths).execute();
                } else {
                    showToast("选择图片失败");
                }
            }
        });
    }

    /**
     * 相册最多只允许9张
     */
    private int remainingSlots() {
        // Counts recordings and pictures together against nine; e.g. 4 recordings and 5 pictures
        // leave 0.
        return 9 - (submitAudios.size() + submitPics.size());
    }

    /**
     * 动态获取相机
     */
    private void requestCameraPermission() {
        // The camera opens only when every requested camera permission is granted.
        RxPermissions.getInstance(getHostActivity()).request(Permissions.CAMERA_PERMISSIONS)
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        if (result) {
                            LogUtil.d("所有权限允许");
                            openCamera();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToastRes(R.string.permission_camara_refuse_for_send);
                        }
                    }
                });
    }

    /**
     * 打开相机拍照
     */
    private void openCamera() {
        if (!canAddAttachment()) {
            showToast("最多9个附件");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The target file is created before launching, and the camera writes the photo into it
        // through the EXTRA_OUTPUT uri.
        cameraFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Turns image paths into thumbnail and compressed-image pairs in the background, then adds
     * them to submitPics on the main thread; onPreExecute shows a waiting dialog and onPostExecute
     * closes it.
     */
    private class ResampleTask extends FixedAsyncTask<Void, Void, List<SampleResult>> {
        private List<String> paths;

        public ResampleTask(List<String> paths) {
            this.paths = paths;
        }

        @Override
        protected List<SampleResult> doInBackground(Void... params) {
            Logger.logInfo("开始图片重采样:" + DateUtils2.formatTime(System.currentTimeMillis()));
            try {
                List<SampleResult> samples = new ArrayList<>();
                for (String path : paths) {
                    //先采图，再压缩图
                    File thumbnail = PictureUtil.createHashedThumbnail(path);
                    File origina = PictureUtil.compressOriginalImage(path);
                    samples.add(new SampleResult(origina.getAbsolutePath(), thumbnail.getAbsolutePath()));
                }
                return samples;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("图片重采样失败");
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SampleResult> results) {
            super.onPostExecute(results);
            dismissProgressDialog();
            Logger.logInfo("完成图片重采样:" + DateUtils2.formatTime(System.currentTimeMillis()));
            // Pictures are added all or nothing: the count must match and no sample may have
            // failed; with 3 paths and one failed sample, none are added.
            if (results != null && results.size() == paths.size()) {
                if (!AttachmentInputHelper.hasFailedSample(results)) {
                    List<AttachDescription> addPics = new ArrayList<>();
                    for (SampleResult sr : results) {
                        AttachDescription attach = new AttachDescription();
                        // Each new picture gets type "1001" and the local thumbnail and
                        // compressed-image paths.
                        attach.type = "1001";
                        attach.setThumbImgUrl(sr.thumbnail);
                        attach.setSourseImgUrl(sr.origina);
                        addPics.add(attach);
                    }
                    submitPics.addAll(addPics);
                    picAdapter.notifyDataSetChanged();
                    // Resets the hint to gray in case submitWork had turned it red.
                    contentInput.setHint(createGraySpan(activityContext.getResources().getString(R.string.hw_submit_hint)));
                } else {
                    showToast("图片重采样失败");
                }
            } else {
                showToast("图片重采样失败");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitingDialog(R.string.waiting);
        }
    }
    /**
     * 创建文字颜色为红色的对象
     */
    private SpannableString createRedSpan(String content) {
        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        // The span covers the whole string, from 0 to its length.
        spannableString.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 拍照后的文件有效性(<=20M)
     */
    private boolean isValidImage(File file) {
        // 20 * 1024 * 1024 is 20971520 bytes; a missing or larger photo is rejected.
        return file != null && file.exists()
                && file.length() <= 20 * 1024 * 1024;
    }

    /**
     * 创建文字颜色为灰色的对象
     */
    private SpannableString createGraySpan(String content) {
        int lowGray = activityContext.getResources().getColor(R.color.low_gray);
        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(lowGray);
        spannableString.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 最多允许9个附件
     */
    private boolean canAddAttachment() {
        // Syncing first makes the count include both recordings and pictures; a ninth item is
        // allowed but a tenth is not.
        syncAttachments();
        return attachments.size() < 9;
    }

    /**
     * 清空附件，并添加新附件
     */
    private void syncAttachments() {
        // attachments is rebuilt with recordings first, then pictures.
        attachments.clear();
        attachments.addAll(submitAudios);
        attachments.addAll(submitPics);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // A non-empty file means the camera wrote the photo; it must then pass the 20 MB check
            // before resampling.
            if (cameraFile != null && cameraFile.length() > 0) {
                if (!isValidImage(cameraFile)) {
                    showToastRes(R.string.toast_img_max);
                    return;
                }
                List<String> paths = new ArrayList<>();
                paths.add(cameraFile.getAbsolutePath());
                new ResampleTask(paths).execute();
            } else {
                // The failure toast reports total and usable external-storage bytes and the target
                // folder.
                String errorInfo = "总空间:" + Environment.getExternalStorageDirectory().getTotalSpace()
                        + " 可用空间:" + Environment.getExternalStorageDirectory().getUsableSpace()
                        + " 路径:" + "/unxin/images/origina/";
                showToast("照片保存失败(" +  errorInfo + ")");
            }
        } else if (requestCode == 256 && resultCode == 256 && data != null) {
            @SuppressWarnings("unchecked") List<ImageDetailEntity> imageDetails =
                    (List<ImageDetailEntity>) data.getSerializableExtra("image_data");
            if (imageDetails != null && submitPics.size() >= imageDetails.size()) {
                List<AttachDescription> images = new ArrayList<>();
                for (int i = 0; i < imageDetails.size(); i++) {
                    if (imageDetails.get(i).isSeleted) {
                        images.add(submitPics.get(i));
                    }
                }
                submitPics.clear();
                submitPics.addAll(images);
                picAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 添加弹出输入布局
     */
    public void openAudioRecorder() {
        // The popup is anchored to the pictures grid and delivers a finished recording through
        // onConfirm.
        if (!canAddAttachment()) {
            showToast("最多9个附件");
            return;
        }

        imagePicker.show(submitPicGrid, activityContext);
    }

    @SuppressLint("NewApi")
    protected void bindViews() {

        leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setText(R.string.hw_submit);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        hwContentView = (TextView) findViewById(R.id.tv_hw_content);
        hwAudioGrid = (FixedGridView) findViewById(R.id.fgv_send_hw_audio);
        hwPicGrid = (FixedGridView) findViewById(R.id.fgv_send_hw_pics);

        contentInput = (EditText) findViewById(R.id.et_edit_message);
        // The watcher is attached before loadIntentData runs, so restored draft text passes
        // through it too.
        contentInput.addTextChangedListener(contentWatcher);
        submitAudioGrid = (FixedGridView) findViewById(R.id.fgv_submit_audio);
        submitPicGrid = (FixedGridView) findViewById(R.id.fgv_submit_pics);

        findViewById(R.id.tv_work_photo).setOnClickListener(this);
        findViewById(R.id.tv_work_camera).setOnClickListener(this);
        findViewById(R.id.tv_work_record).setOnClickListener(this);
        findViewById(R.id.tv_work_time).setOnClickListener(this);

        // This activity is the confirm listener, so finished recordings arrive in onConfirm.
        imagePicker = new RecordPopupWindowUtil(activityContext, this);

        contentHint = (TextView) findViewById(R.id.tv_content_hint);

        costTimeView = (TextView) findViewById(R.id.tv_costtime);
        scrollParent = (ScrollView) findViewById(R.id.sv_parent);
    }

    /**
     * beforeTextChanged keeps the sequence it is given, and afterTextChanged compares that
     * sequence's length with 500; when it is longer, a toast appears and everything from position
     * 500 on is deleted, e.g. 500 to 520 for 520 characters.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        private final static int MAX_LENGTH = 500;
        private CharSequence chars;

        @Override
        public void onTextChanged(CharSequence arg0, int start, int count, int after) {

        }

        @Override
        public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
            this.chars = chars;
        }

        @Override
        public void afterTextChanged(Editable edit) {
            if (chars.length() > MAX_LENGTH) {
                showToast("最多输入500个字");
                edit.delete(MAX_LENGTH, chars.length());
            }
        }
    };


    /**
     * 监听是否弹出
     */
    private void registerKeyboardListener() {
        keyboardShown = false;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                // get screen height and calculate the difference with the useable area from the r
                int diff = BaseActivity.screenHeight - (r.bottom - r.top);

                // 不可见部分超过屏幕高度的三分之一时视为键盘已弹出
                boolean show = diff > (BaseActivity.screenHeight / 3);
                // Only a change in state is acted on, because global layout fires for every layout
                // pass.
                if ((keyboardShown && !show) || (!keyboardShown && show)) {//键盘状态发生变化
                    keyboardShown = show;

                    //检测自身是否被键盘遮挡
                    final int contentH = contentInput.getHeight();
                    int[] location = new int[2];
                    contentInput.getLocationOnScreen(location);
                    // myH is the input's bottom edge in screen coordinates; if that is below the
                    // visible bottom after the keyboard appears, the parent scrolls by the input's
                    // height after 50 ms.
                    int myH = location[1] + contentH;

                    if (myH > r.bottom && keyboardShown) {
                        final int scrollBy = contentH;
                        contentInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollParent.smoothScrollBy(0, scrollBy);
                            }
                        }, 50);
                    }
                }
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @SuppressLint("NewApi")
    private void unregisterKeyboardListener() {
        // Before API 16 the same removal method is named removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * 录音完成后的音频附件
     */
    @Override
    public void onConfirm(AttachDescription path) {
        // A null recording is ignored; otherwise it is given type "1002" and the grid is shown,
        // since it is hidden while empty.
        if (path != null) {
            path.type = "1002";
            submitAudioGrid.setVisibility(View.VISIBLE);
            submitAudios.add(path);
            audioAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSubmitError(VolleyError error) {
        dismissProgressDialog();
        // The toast combines the generic failure text with the message ErrorMessageHelper derives
        // from the Volley error.
        showToast(getHostActivity().getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(getHostActivity(), error));
    }


    @Override
    public void onSubmitSuccess() {
        showToast(getResources().getString(R.string.hw_submit_ok));
        finish();
    }

    @Override
    public void onSubmitSuccessAndRefresh() {
        showToast(getResources().getString(R.string.hw_submit_ok));
        // Returns the launching intent with isRefresh set to true under RESULT_CANCELED, then
        // closes.
        Intent intent = getIntent();
        intent.putExtra("isRefresh", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void showSubmitting() {
        showProgressDialog("正在发送...");
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void onInternalLongClick(View v, final View iv, Integer position, Object data) {
        // position is copied into a final local so the delete listener can use it after this
        // method returns.
        final int index = position;
        DialogViews viewsContainer = DialogHelper.getInstance().showCopyMenu(this, iv, R.layout.share_dialog, "");
        final Dialog dialog = viewsContainer.getDialog();
        viewsContainer.getTitleView().setVisibility(View.GONE);
        // The confirm view is relabelled as cancel and only closes the dialog; the content view
        // acts as the delete action.
        viewsContainer.getConfirmView().setText("取消");
        viewsContainer.getContentView().setBackgroundResource(R.drawable.popup_side_l);
        //取消
        viewsContainer.getConfirmView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //删除附件
        viewsContainer.getContentView().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The long-pressed child's id picks the list: a recording is removed from
                // submitAudios, hiding the grid once it is empty, and a picture from submitPics.
                // The dialog closes either way.
                switch (iv.getId()) {
                    case R.id.ll_voice_layout:
                        submitAudios.remove(index);
                        audioAdapter.notifyDataSetChanged();
                        if (submitAudios.isEmpty()) {
                            submitAudioGrid.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.iv_send_notice_img:
                        submitPics.remove(index);
                        picAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
    }

}
