/*
 * Manages the message composer's text box together with its voice and picture attachment lists,
 * capped at 9 attachments in all. Pictures come from the gallery or the camera. Each is resampled
 * in the background into a thumbnail and a compressed original before it is added to the list.
 * Voice clips come from the record popup. picItems ends with an "add" placeholder tile while there
 * is room, and every count leaves that tile out. The placeholder is dropped at 9 attachments and
 * restored once one is removed. The one-argument-shorter constructor builds no views; setRootView
 * must be called before the list and input methods do anything.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.adapter.AttachVoiceAdapter;
import com.ralnodor.hdketang.adapter.AttachmentAdapter;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.contact.DialogViews;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.entity.SampleResult;
import com.ralnodor.hdketang.widget.FixedGridView;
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
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * 消息附件输入辅助类
 */
public class AttachmentInputHelper implements RecordPopupWindowUtil.OnRecordConfirmListener, BottomPopupMenu.ActionListener, BaseListAdapter.OnInternalClickListener,BaseListAdapter.OnInternalLongClickListener {

    /**
     * Attachments typed "1002" (voice) go here and are counted toward the same 9-item cap as
     * pictures.
     */
    private List<AttachDescription> voiceItems = new ArrayList<>();
    /**
     * Picture attachments, followed by addPlaceholder as the last element while there is room.
     * Picture inserts rely on this: they go at size()-1, which is just before the placeholder.
     */
    private List<AttachDescription> picItems = new ArrayList<>();
    /**
     * The single "+" tile. It is detected by identity through contains and remove, and
     * getAttachments strips it out.
     */
    private AttachDescription addPlaceholder = new AttachDescription();

    private Context context;
    private Activity activity;
    private View rootView;

    private static final int GALLERY_REQUEST_CODE = 3;
    private static final int CAMERA_REQUEST_CODE = 4;
    private EditText messageInput;
    private FixedGridView voiceList;
    private FixedGridView picList;

    private AttachVoiceAdapter voiceAdapter;
    private AttachmentAdapter picAdapter;
    private AudioPlayer voicePlayer;
    private TextView hintText;
    private BottomPopupMenu selectorHelper;
    private RecordPopupWindowUtil sourcePopup;

    private LoadingListener loadingListener;
    private File cameraImageFile;

    /**
     * Caps the input at 500 characters. If a paste or typing pushes the text past the cap,
     * everything beyond index 500 is deleted. Example: 503 characters become 500, and a toast is
     * shown.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private static final int MAX_LENGTH = 500;
        private CharSequence text;


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            text = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > MAX_LENGTH) {
                showToast("最多输入" + MAX_LENGTH + "个字");
                s.delete(MAX_LENGTH, s.length());
            }
        }
    };

    /**
     * Builds the views immediately because the root view is known here. The activity cast fails
     * unless the context is an Activity.
     */
    public AttachmentInputHelper(Context context, View rootView, LoadingListener loadingListener) {
        this.context = context;
        this.activity = (Activity) this.context;
        this.rootView = rootView;
        this.loadingListener = loadingListener;

        initViews();
    }

    /**
     * Leaves all views and popups null. Until setRootView runs initViews, the methods that touch
     * adapters or selectorHelper do nothing or fail.
     */
    public AttachmentInputHelper(Context context, LoadingListener loadingListener) {
        this.context = context;
        this.activity = (Activity) this.context;
        this.loadingListener = loadingListener;
    }

    /**
     * 20971520 bytes is 20 × 1024 × 1024, so the limit is 20 MiB inclusive. A null or missing file
     * also counts as invalid.
     */
    private boolean isImageSizeValid(File imgFile) {
        return imgFile != null
                && imgFile.exists()
                && imgFile.length() <= 20971520L;
    }

    private void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 判断图片重采样结果列表中是否有图片生成失败
     */
    public static boolean hasFailedSample(List<SampleResult> sampleResults) {
        for (SampleResult sampleResult : sampleResults) {
            if (!sampleResult.isSuccess())
                return true;
        }

        return false;
    }

    /**
     * 初始化相关view和监听器
     */
    private void initViews() {
        // 初始化语音播放器
        voicePlayer = new AudioPlayer(context);

        // 初始化底部选择弹窗
        selectorHelper = new BottomPopupMenu(context, this);
        sourcePopup = new RecordPopupWindowUtil(context, this);

        if (rootView != null) {
            // 初始化视图
            messageInput = (EditText) rootView.findViewById(R.id.et_edit_message);
            messageInput.addTextChangedListener(textWatcher);
            hintText = (TextView) rootView.findViewById(R.id.tv_input_hint);
            voiceList = (FixedGridView) rootView.findViewById(R.id.lv_voice_list);
            picList = (FixedGridView) rootView.findViewById(R.id.fgv_pic_list);


            // 初始化语音附件列表
            voiceAdapter = new AttachVoiceAdapter(context, voiceItems);
            voiceAdapter.setOnInViewClickListener(R.id.ll_voice_layout, this);
            voiceAdapter.setOnInViewLongClickListener(R.id.ll_voice_layout,this);
            if (voiceList != null) {
                voiceList.setAdapter(voiceAdapter);
            }

            // 初始化图片附件列表
            addPlaceholder.isAdd = true;
            picItems.add(addPlaceholder);
            picAdapter = new AttachmentAdapter(context, picItems);
            picAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);
            picAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img,this);
            picList.setAdapter(picAdapter);
        }
    }

    private void requestStoragePermission() {
        // The gallery opens only if every requested storage permission is granted. Otherwise the
        // user gets a refusal toast.
        RxPermissions.getInstance(context)
                .request(Permissions.READ_STORAGE_PERMISSIONS).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            openGallery();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_store_refuse_for_send);
                        }
                    }
                }
        );
    }

    /**
     * The gallery's multi-select limit is the number of slots left. Example: 2 voice clips and 3
     * pictures leave 4.
     */
    private void openGallery() {
        if (!canAddAttachment()) {
            showToast("最多9个附件");
            return;
        }

        FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setMutiSelectMaxSize(remainingAttachmentSlots())
                .build();
        CoreConfig coreConfig = new CoreConfig.Builder(context, new GlideImageLoader(), null)
                .setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
                .build();
        GalleryFinal.init(coreConfig);
        GalleryFinal.openGalleryMuti(GALLERY_REQUEST_CODE, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                // A result counts only for this request code with at least one photo. An empty or
                // foreign result shows the failure toast.
                if (reqeustCode == GALLERY_REQUEST_CODE && resultList != null && !resultList.isEmpty()) {
                    // 重采样图片
                    List<String> pictures = new ArrayList<>();
                    for (PhotoInfo res : resultList) {
                        pictures.add(res.getPhotoPath());
                    }

                    new ResampleTask(pictures).execute();
                } else {
                    showToast("选择图片失败");
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                showToast("选择图片失败");
            }
        });
    }

    /**
     * The 9-item check runs only after the camera permission is granted. The photo is written to a
     * timestamped file whose path is kept in cameraImageFile for handleActivityResult.
     */
    private void openCamera() {
        // 请求权限
        RxPermissions.getInstance(context)
                .request(Permissions.CAMERA_PERMISSIONS).subscribe(
                new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");

                            // 打开摄像头拍照
                            if (!canAddAttachment()) {
                                showToast("最多9个附件");
                                return;
                            }
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraImageFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
                            activity.startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_camara_refuse_for_send);
                        }
                    }
                }
        );
    }

    /**
     * 是否可以继续添加更多附件
     */
    private boolean canAddAttachment() {
        int attachCount = voiceItems.size();
        int pictureCount = picItems.contains(addPlaceholder) ? (picItems.size() - 1) : picItems.size();

        return attachCount + pictureCount < 9;
    }
    /**
     * 剩余可添加的附件数量
     */
    private int remainingAttachmentSlots() {
        int attachCount = voiceItems.size();
        int pictureCount = picItems.contains(addPlaceholder) ? (picItems.size() - 1) : picItems.size();
        return 9 - (attachCount + pictureCount);
    }

    @Override
    public void OnInternalClick(View parentView, View childView, Integer position, Object itemData) {
        AttachDescription attachDescription = (AttachDescription) itemData;
        switch (childView.getId()) {
            case R.id.iv_send_notice_img:
                // 点击图片
                if (attachDescription.isAdd) {
                    hideKeyboard();
                    selectorHelper.show(rootView, context);
                } else {
                    ActivityHelper.openImagePreview(context, 1, picItems, position);
                }
                break;

            case R.id.ll_voice_layout:
                // 播放语音
                ImageButton audioPlayView = (ImageButton) childView.findViewById(R.id.ib_voice_anim);
                voicePlayer.setIconResIds(R.drawable.sound_con3,R.drawable.animation_voice);
                voicePlayer.play(attachDescription.source_url, audioPlayView);

                break;
        }
    }

    @Override
    public void onAlbumClick() {
        requestStoragePermission();
    }

    @Override
    public void onPhotoClick() {
        openCamera();
    }

    /**
     * 设置输入框提示文本
     */
    public void setHintRes(int hint) {
        if (messageInput != null) {
            messageInput.setHint(hint);
        }
    }
    public void setHint(String hint) {
        if (messageInput != null) {
            messageInput.setHint(hint);
        }
    }
    /**
     * 设置输入框提示文本,激活输入
     */
    public void setHint(SpannableString hint) {
        if (messageInput != null) {
            messageInput.setHint(hint);
            messageInput.requestFocus();
            ActivityHelper.showKeyboard(context.getApplicationContext(), messageInput);

        }
    }
    /**
     * Each call runs initViews again, which rebuilds the player, popups and adapters for the new
     * root.
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
        initViews();
    }

    /**
     * 添加一个附件
     */
    public void addAttachment(AttachDescription attachDescription) {
        if (attachDescription.isAudio() && voiceList != null) {
            voiceList.setVisibility(View.VISIBLE);
            if (voiceAdapter != null) {
                voiceAdapter.addAndScrollToBottom(attachDescription);
            }
        } else if (attachDescription.isPic() && picAdapter != null) {
            picItems.add(picItems.size() - 1, attachDescription);
        }

        if (!canAddAttachment()) {
            picItems.remove(addPlaceholder);
        }
        picAdapter.notifyDataSetChanged();

        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * 添加多个图片附件
     */
    public void addAttachments(List<AttachDescription> attachDescription) {
        if (picAdapter != null) {
            picItems.addAll(picItems.size()-1,attachDescription);
        }

        if (!canAddAttachment()) {
            picItems.remove(addPlaceholder);
        }
        picAdapter.notifyDataSetChanged();

        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * 设置多个附件
     */
    public void setAttachments(List<AttachDescription> attachmentList) {
        picItems.clear();
        voiceItems.clear();
        for (AttachDescription attach : attachmentList) {
            if (attach.isPic()) {
                picItems.add(attach);
            } else if (attach.isAudio()) {
                voiceItems.add(attach);
            }
        }
        voiceAdapter.setList(voiceItems);
        picAdapter.setList(picItems);

        if (canAddAttachment() && !picItems.contains(addPlaceholder)) {
            picItems.add(picItems.size(), addPlaceholder);
            picAdapter.notifyDataSetChanged();
        }

        if (hintText != null) {
            hintText.setVisibility(picItems.size() == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 移除一个附件
     */
    public void removeAttachment(AttachDescription attachDescription, int position) {
        switch (attachDescription.type) {
            case "1001":
                if (picAdapter != null)
                    picAdapter.remove(position);
                break;
            case "1002":
                if (voiceAdapter != null  && voiceList != null) {
                    voiceAdapter.remove(position);
                    if (voiceItems.size() == 0) {
                        voiceList.setVisibility(View.GONE);
                    }
                }
                break;
        }

        if (canAddAttachment()) {
            if (!picItems.contains(addPlaceholder)) {
                picItems.add(picItems.size(), addPlaceholder);
                picAdapter.notifyDataSetChanged();
            }
        }

        if (picItems.size() == 1 && hintText != null) {
            // 如果取消完所有图片附件，则弹出提示
            hintText.setVisibility(View.VISIBLE);
        }
    }

    public void setText(String text) {
        if (messageInput != null) {
            messageInput.setText(text);
        }
    }
    /**
     * 获取所有附件
     */
    public List<AttachDescription> getAttachments() {
        // 合并所有附件
        List<AttachDescription> attachments = new ArrayList<>();
        attachments.addAll(voiceItems);
        attachments.addAll(picItems);
        // 移除＋号
        attachments.remove(addPlaceholder);

        return attachments;
    }
    /**
     * 获取输入文本
     */
    public String getText() {
        if (messageInput != null) {
            return messageInput.getText().toString().trim();
        } else {
            return "";
        }
    }

    /**
     * 是否允许添加附件: false 时隐藏语音与图片附件列表(含＋号), true 时显示图片列表,
     * 语音列表在添加语音后才显示
     */
    public void setAttachEnabled(boolean enabled) {
        if (picList != null) {
            picList.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (!enabled && voiceList != null) {
            voiceList.setVisibility(View.GONE);
        }
    }

    /**
     * 是否隐藏录音按钮
     */
    public void setHideRecord(boolean isHide) {
        if (selectorHelper != null) {
            selectorHelper.setHideRecord(isHide);
        }
    }

    public void hideKeyboard() {
        if (messageInput != null) {
            ActivityHelper.hideKeyboard(context, messageInput);
        }
    }

    public void releaseVoice() {
        if (voicePlayer != null) {
            voicePlayer.stop();
        }
    }

    /**
     * Returns true only when the result was taken on. For the camera, an empty or missing file or
     * one over 20 MiB is rejected before resampling. For request and result code 256, the
     * serializable "image_data" list is matched to picItems by index. Only entries flagged
     * isSeleted are kept, and they are then re-added in front of a fresh placeholder.
     */
    public boolean handleActivityResult(int reqeustCode, int resultCode, Intent data) {
        // 处理拍照和本地图片
        if (reqeustCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (cameraImageFile == null || cameraImageFile.length() <= 0) {
                showToast("照片保存失败");
                return false;
            }
            if (!isImageSizeValid(cameraImageFile)) {
                showToast(R.string.toast_img_max);
                return false;
            }
            List<String> pictures = new ArrayList<>();
            pictures.add(cameraImageFile.getAbsolutePath());
            // 重采样
            new ResampleTask(pictures).execute();
            return true;
        } else if (reqeustCode == 256 && resultCode == 256){
            if (data == null) {
                return false;
            }
            List<ImageDetailEntity> list = (List<ImageDetailEntity>) data.getSerializableExtra("image_data");

            // The size check keeps picItems.get(i) in range for every index of the returned list.
            if (list!=null&&picItems.size() >= list.size()){
                List<AttachDescription> mlist = new ArrayList<>();
                for (int i = 0;i<list.size();i++){
                    if (list.get(i).isSeleted){
                        mlist.add(picItems.get(i));
                    }
                }
                picItems.clear();
                picItems.add(addPlaceholder);
                addAttachments(mlist);
                return true;
            }

        }

        return false;
    }

    @Override
    public void onRecordClick() {
        if (!canAddAttachment()) {
            showToast("最多9个附件");
            return;
        }
        sourcePopup.show(rootView,context);
    }

    @Override
    public void onConfirm(AttachDescription attach) {
        if (attach != null) {
            attach.type = "1002";
            addAttachment(attach);
        }
    }
    @Override
    public void onCancelClick() {
    }

    /**
     * Runs between loadingListener.showLoading() and hideLoading(). Each path yields a thumbnail
     * and a compressed original. Any exception discards the whole batch as null, so no partial set
     * is returned.
     */
    private class ResampleTask extends FixedAsyncTask<Void, Integer, List<SampleResult>> {

        private List<String> paths;

        public ResampleTask(List<String> paths) {
            this.paths = paths;
        }

        @Override
        protected List<SampleResult> doInBackground(Void... params) {
            Logger.logInfo("开始图片重采样:" + DateUtils2.formatTimestamp(System.currentTimeMillis()));
            List<SampleResult> sampleUrlList = null;
            try {
                sampleUrlList = new ArrayList<>();
                for (String path : paths) {
                    // 编码缩略图名字
                    File thumbnailFile = PictureUtil.createHashedThumbnail(path);
                    // 编码大图名字
                    File originalFile = PictureUtil.compressOriginalImage(path);

                    sampleUrlList.add(new SampleResult(originalFile.getAbsolutePath(),thumbnailFile.getAbsolutePath()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("图片重采样失败");
                sampleUrlList = null;
            }
            return sampleUrlList;
        }

        @Override
        protected void onPostExecute(List<SampleResult> sampleResultList) {
            super.onPostExecute(sampleResultList);
            loadingListener.hideLoading();
            Logger.logInfo("完成图片重采样:" + DateUtils2.formatTimestamp(System.currentTimeMillis()));
            // 成功的情况下
            if (sampleResultList != null && sampleResultList.size() == this.paths.size()) {
                if (!hasFailedSample(sampleResultList)) {
                    List<AttachDescription> items=new ArrayList<>();
                    for (SampleResult sampleResult : sampleResultList) {
                        // 添加图片附件
                        AttachDescription attach = new AttachDescription();
                        attach.type = "1001";
                        attach.setThumbImgUrl(sampleResult.thumbnail);
                        attach.setSourseImgUrl(sampleResult.origina);
                        items.add(attach);
                    }
                    addAttachments(items);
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
            loadingListener.showLoading();
        }
    }
    @Override
    public void onInternalLongClick(final View groupView, final View childView, final Integer position, Object itemData) {
        final int index = position;
        final AttachDescription attachDescription = (AttachDescription) itemData;
        if (!attachDescription.isAdd){
            DialogViews dialogViews= DialogHelper.getInstance().showCopyMenu(context,childView, R.layout.share_dialog, "");
            final Dialog dialog = dialogViews.getDialog();
            dialogViews.getTitleView().setVisibility(View.GONE);
            dialogViews.getConfirmView().setText("取消");
            dialogViews.getContentView().setBackgroundResource(R.drawable.popup_side_l);
            dialogViews.getConfirmView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialogViews.getContentView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    switch (childView.getId()){
                        case R.id.ll_voice_layout:
                            removeAttachment(attachDescription, index);
                            break;
                        case R.id.iv_send_notice_img:
                            removeAttachment(attachDescription, index);
                            break;
                    }
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * 加载状态接口
     */
    public interface LoadingListener {
        void showLoading();
        void hideLoading();
    }
}
