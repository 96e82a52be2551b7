/*
 * A popup menu, shown from an Activity, that offers group chat, code scanning, photo sharing and a
 * help page. Clicks go either to a caller-supplied listener or to the built-in menuClickListener,
 * which starts the matching screen and then closes the popup. Photo sharing first asks for camera
 * permission, then starts the camera with an output file in photoFile. The hosting Activity must
 * forward its result to handleActivityResult, which resamples the photo on a background task and
 * sends the thumbnail and full-size paths as a picture message to GroupTreeActivity. photoFile,
 * resizedFile and thumbFile carry state between these steps.
 */
package com.ralnodor.hdketang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import rx.functions.Action1;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.qrcode.ZbarActivity;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.FileUtils;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;

import java.io.File;

/**
 * 添加按钮的弹出菜单
 *
 */
public class AddMenuPopup extends PopupWindow {
    /**
     * Declared as Context, but the constructor only accepts an Activity, so the casts to Activity
     * in takePhoto and showAt hold.
     */
    private Context context;
    private View contentView;

    /**
     * Written by takePhoto just before the camera starts and read by handleActivityResult; if
     * takePhoto never ran on this instance it is null and the failure toast is shown.
     */
    private File photoFile;
    /**
     * Written by the background resampling task; the paths sent in the message are read from this
     * field and thumbFile.
     */
    private File resizedFile;
    private File thumbFile;


    /**
     * Used only when the constructor receives a null listener. Every click, including an id not
     * matched below, ends in dismiss().
     */
    protected View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.logInfo("add menu onclick! view: " + v.toString());
            switch (v.getId()) {
                case R.id.group_chat: {
                    Logger.logInfo("group chat...");
                    Bundle data = new Bundle();
                    data.putString("title", "发消息");
                    // sendPhotoMessage passes the same message_type value 9, so GroupTreeActivity
                    // gets the same type for a plain chat and for a photo share.
                    data.putInt("message_type", 9);
                    Intent intent = new Intent(context, GroupTreeActivity.class);
                    intent.putExtras(data);
                    context.startActivity(intent);
                }
                break;
                case R.id.saoyisao:
                    Logger.logInfo("sao yi sao...");
                    // The scanner opens only after the permission callback reports a grant;
                    // dismiss() below runs right away and does not wait for it.
                    requestScanPermission();
                    break;

                case R.id.photo_share: {
                    Logger.logInfo("photo shared...");
                    requestSharePermission();
                }
                break;
                case R.id.help:
                    AccountManager accountManager = new AccountManager(context);
                    // The help entry opens a public web page through AccountManager instead of
                    // starting an activity here.
                    accountManager.openPublicWebActivity(context);
                    break;
            }//end switch
            dismiss();
        }
    };

    /**
     * Builds the popup around act_addmenu_layout. Its width comes from a dimension resource, its
     * height wraps the content, and it is focusable on a transparent background so it can be
     * closed from outside.
     */
    public AddMenuPopup(final Activity context, View.OnClickListener listener) {
        super(context);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.act_addmenu_layout, null);
        int scaleHeight = context.getWindowManager().getDefaultDisplay().getHeight();
        int scaleWidth = context.getWindowManager().getDefaultDisplay().getWidth();
        int width = context.getResources().getDimensionPixelOffset(R.dimen.popupWindow_width);
        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(width);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.popwindow_style);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0000000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);


        // A caller listener replaces menuClickListener completely. In that case none of the
        // built-in actions run (permissions, camera, scanner) and these clicks do not dismiss the
        // popup unless the caller does so.
        if (listener != null) {
            contentView.findViewById(R.id.group_chat).setOnClickListener(listener);
            contentView.findViewById(R.id.photo_share).setOnClickListener(listener);
            contentView.findViewById(R.id.saoyisao).setOnClickListener(listener);
            contentView.findViewById(R.id.help).setOnClickListener(listener);

        } else {
            contentView.findViewById(R.id.group_chat).setOnClickListener(menuClickListener);
            contentView.findViewById(R.id.photo_share).setOnClickListener(menuClickListener);
            contentView.findViewById(R.id.saoyisao).setOnClickListener(menuClickListener);
            contentView.findViewById(R.id.help).setOnClickListener(menuClickListener);
        }
        // contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the part of the content view above pop_layout2 counts as outside. For
                // example, if pop_layout2's top is 40px, a release at y=25 dismisses the popup and
                // a release at y=60 does not.
                int height = contentView.findViewById(R.id.pop_layout2).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the content view, including the down and
                // move events that never dismiss.
                return true;
            }
        });
    }


    private void openScanner() {
        // Starts the scanner as a plain activity; no result is expected back here.
        Intent intent = new Intent(context, ZbarActivity.class);
        context.startActivity(intent);
    }

    /**
     * 发送图片给消息模块
     */
    private void sendPhotoMessage(String thumb_image_url, String source_image_url) {
        Message message = new Message();
        // Needs a logged-in user, because the result of getCurrentUser is dereferenced directly.
        message.sender_id = UserDbUtil.getCurrentUser(context).getUserId();
        message.setSend_state(1);
        message.message_type = 2;
        message.source_image_url = source_image_url;
        message.thumb_image_url = thumb_image_url;
        message.is_come = 0;
        message.send_state = 0;
        message.is_read = 1;
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, GroupTreeActivity.class);
        // The whole Message is handed over as a Serializable, so GroupTreeActivity receives the
        // photo paths together with the sender and the flags set above.
        bundle.putSerializable("photo_share_data", message);
        bundle.putInt("message_type", 9);
        intent.putExtras(bundle);
        context.startActivity(intent);

    }

    private void requestScanPermission() {
        // The callback treats the single value it receives as "all camera permissions granted".
        // Any denial shows the scan-specific refusal toast instead of opening the scanner.
        RxPermissions.getInstance(context)
                .request(Permissions.CAMERA_PERMISSIONS)
                .subscribe(new Action1() {

                    public void onPermissionResult(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            openScanner();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            Toast.makeText(context, R.string.permission_camara_refuse_for_scan, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void call(Object o) {
                        // The raw Action1 gives an Object, which is cast to Boolean; the real
                        // handling is in onPermissionResult.
                        onPermissionResult((Boolean) o);
                    }
                });
    }

    private void requestSharePermission() {
        // Same permission flow as scanning, but a grant starts the camera and a denial shows the
        // share-specific refusal toast.
        RxPermissions.getInstance(context)
                .request(Permissions.CAMERA_PERMISSIONS)
                .subscribe(new Action1() {
                    public void onPermissionResult(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            takePhoto();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            Toast.makeText(context, R.string.permission_camara_refuse_for_share, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void call(Object o) {
                        onPermissionResult((Boolean) o);
                    }
                });
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name comes from the current time in milliseconds, so two captures get different
        // names unless they start in the same millisecond.
        String path = System.currentTimeMillis() + ".jpg";
        photoFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", path);
        Uri uri = Uri.fromFile(photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 告诉相机，把拍摄的照片，放到此位置
        ((Activity) context).startActivityForResult(intent, 1);
    }


    /**
     * 处理拍照返回结果
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting Activity has to call this from its own onActivityResult, because the camera
        // result is delivered to that Activity and not to the popup.
        Logger.logInfo("requestCode: " + Integer.toString(requestCode) + "| resultCode: " + Integer.toString(resultCode));

        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            // A zero-length file means the camera reported success without writing the image, so a
            // toast is shown and no resampling is done.
            if (photoFile != null && photoFile.length() > 0) {
                new ImageResampleTask().execute(photoFile);
            } else {
                showToast("照片保存失败");
            }
        }

    }

    /**
     * 异步任务，图片重采样，以及生成缩略图
     *
     */
    private class ImageResampleTask extends FixedAsyncTask<File, Void, String[]> {

        /**
         * Runs on the UI thread after doInBackground and passes the paths on to showResult.
         */
        @Override
        protected void onPostExecute(String[] params) {
            showResult(params);
        }

        protected void showResult(String[] params) {
            super.onPostExecute(params);
            Logger.logInfo("完成图片重采样:" + DateUtils2.formatTime(System.currentTimeMillis()));
            // Expects exactly {thumbPath, fullPath}, the order built in resampleImages. The order
            // matters because sendPhotoMessage takes the thumbnail first. A null array (any
            // resampling exception) or an empty path leads to the failure toast.
            if (params != null && params.length == 2) {
                if (!TextUtils.isEmpty(params[0])
                        && !TextUtils.isEmpty(params[1])) {
                    sendPhotoMessage(params[0], params[1]);
                } else {
                    showToast("图片重采样失败");
                }
            } else {
                showToast("图片重采样失败");
            }
        }

        /**
         * Compresses the original and builds a thumbnail, both from its absolute path. Any
         * exception makes the method return null instead of a partial array.
         */
        protected String[] resampleImages(File... params) {
            Logger.logInfo("开始图片重采样:" + DateUtils2.formatTime(System.currentTimeMillis()));
            String[] result = null;
            try {
                File orginaFile = params[0];
                resizedFile = PictureUtil.compressOriginalImage(orginaFile.getAbsolutePath());
                thumbFile = PictureUtil.createHashedThumbnail(orginaFile.getAbsolutePath());
                String thumbPath = thumbFile.getAbsolutePath();
                String fullPath = resizedFile.getAbsolutePath();
                result = new String[]{thumbPath, fullPath};
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("图片重采样失败");
            }
            return result;
        }

        @Override
        protected String[] doInBackground(File... p1) {
            // Runs on a worker thread, so the image work does not block the UI.
            return resampleImages(p1);
        }
    }

    public void showAt(View anchor) {
        // The visible display frame gives the top of the usable window area, so the offset below
        // accounts for the status bar.
        Rect resScanArea = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(resScanArea);

        // Pins the popup 5px from the right edge, directly below the anchor. For example, a frame
        // top of 72 and an anchor height of 112 place it at y=184.
        this.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, 5, resScanArea.top + anchor.getHeight());
    }

    protected void showToast(String message) {
        // Uses the context passed to the constructor, so a toast can still show after the popup is
        // dismissed.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

    }
}
