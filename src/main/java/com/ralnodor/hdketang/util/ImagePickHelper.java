/*
 * Lets an activity get one image file path, either from a new camera shot or from the gallery.
 * showPickDialog opens a dialog with both choices, and each choice first requests its runtime
 * permission through RxPermissions before starting the camera or gallery activity for a result.
 * The hosting activity must pass its own onActivityResult call to this helper. The helper then
 * uses the request code to find the captured file or the picked content row, and reports the file
 * path through PickCallback.onPicked, or calls onCancel on failure, refusal or back press. The
 * context must be an Activity, because it is cast to one to start activities and to query content.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.widget.PickCallback;
import com.ralnodor.hdketang.widget.ShareDialog;
import com.ralnodor.hdketang.widget.ShareMenuListener;
import com.valrivel.common.permission.RxPermissions;

import java.io.File;

import rx.functions.Action1;

public class ImagePickHelper {
    /**
     * Request codes 101 (camera) and 102 (gallery) are how onActivityResult tells the two flows
     * apart, so the host activity must not reuse them for its own requests.
     */
    private static final int REQUEST_CODE_BASE = 100;
    private static final int REQUEST_CODE_CAMERA = REQUEST_CODE_BASE + 1;
    private static final int REQUEST_CODE_PICK = REQUEST_CODE_BASE + 2;
    private Context context;
    private PickCallback pickCallback;
    /**
     * Set by openCamera before the camera starts and read again when its result arrives, so the
     * same helper instance must receive that result.
     */
    private String capturePath;
    private Uri captureUri;
    private ShareDialog shareDialog = null;
    /**
     * Set in showPickDialog to <appStorageDir>/compress.jpg, and openGallery deletes whatever file
     * sits at that path before each pick.
     */
    private String cachePath;


    public ImagePickHelper(Context activity, PickCallback pickCallback) {
        this.context = activity;
        this.pickCallback = pickCallback;
    }

    //获取从相册选取的照片路径
    private Uri resolvePickedUri(Intent data) {
        // Reads the DATA (file path) column for the returned content URI and turns it into a file
        // URI. It returns null for a null intent, an empty cursor, a non-image extension or any
        // exception, and shows a toast for the empty-cursor and wrong-type cases.
        Uri uri = null;
        if (data == null) { //判断data是否为null,避免加载图片的时候失败
            return uri;
        }
        try {
            // 获取路径
            String[] pojo = {MediaStore.Images.Media.DATA};
            Activity activity = (Activity) context;
            Cursor cursor = activity.managedQuery(data.getData(), pojo, null, null, null);
            int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On a fresh cursor moveToNext lands on the first row, and moveToFirst keeps it there,
            // so only the first row is ever read.
            if (cursor.moveToNext()) {
                cursor.moveToFirst();
                String path = cursor.getString(colunm_index);
                // 如果是图片类型的图片才上传;
                if (path != null && isImageFile(path)) {
                    uri = Uri.fromFile(new File(path));
                } else {
                    showMessage(R.string.tips_invalid_photo);
                }
            } else {
                showMessage(R.string.tips_upload_photo_failure);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    private void showMessage(int tipInfo) {
        Toast.makeText(context, tipInfo, Toast.LENGTH_SHORT).show();
    }

    //将图片加入图库中
    private void addImageToGallery(File file) {
        ContentValues values = new ContentValues();
        // Registers the file in the MediaStore by its path with a JPEG type so that gallery apps
        // list it; only a row is inserted, and the file itself stays where it is.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    //判断是否是图片文件类型
    private boolean isImageFile(String fileName) {
        // Takes the text from the last dot and lowercases it, so "/sdcard/a.JPEG" gives ".jpeg",
        // which matches.
        String temp = fileName.substring(fileName.lastIndexOf("."), fileName.length()).toLowerCase();
        if (temp.endsWith("png") || temp.endsWith("jpg") || temp.endsWith("jpeg")) {
            return true;
        }
        return false;
    }

    private void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    //请求图库读写权限
    private void requestPickPermission() {
        RxPermissions permissions = RxPermissions.getInstance(context);
        // The callback gets true only when every permission in the group is granted, and then the
        // gallery opens. On refusal only a toast is shown, and pickCallback is not told.
        permissions.request(Permissions.READ_STORAGE_PERMISSIONS).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean result) {
                if (result) {
                    Logger.logDebug("所有权限允许");
                    openGallery();
                } else {
                    Logger.logError("部分权限拒绝");
                    showMessage(R.string.permission_store_refuse_for_pick);
                }
            }
        });
    }

    private void requestCameraPermission() {
        RxPermissions permissions = RxPermissions.getInstance(context);
        // Same flow as the gallery request, but for the camera permission group; on success
        // openCamera runs.
        permissions.request(Permissions.CAMERA_PERMISSIONS).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean result) {
                if (result) {
                    Logger.logDebug("所有权限允许");
                    openCamera();
                } else {
                    Logger.logError("部分权限拒绝");
                    showMessage(R.string.permission_camara_refuse_for_pick);
                }
            }
        });
    }

    //打开照相机拍照
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond timestamp name such as <externalStorageDir>/<millis>.jpg gives each
        // capture its own file.
        capturePath = AppConfig.externalStorageDir + File.separator + System.currentTimeMillis()+".jpg";
        File saveFili = new File(capturePath);
        // Creates the parent folders for a new file; if a file already exists at that path it is
        // deleted so the camera writes a fresh one.
        if (!saveFili.exists()) {
            saveFili.getParentFile().mkdirs();
        }else if (saveFili.exists()){
            saveFili.delete();
        }
        // The camera is told through EXTRA_OUTPUT to write to this URI, so onActivityResult
        // reports captureUri rather than anything in the returned intent.
        captureUri = Uri.fromFile(saveFili);
        // 指定照片存储位置
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    //将拍照的照片保存到手机图库
    private void saveCapturedImage() {
        File file = new File(capturePath);
        // 拍照保存到图库
        addImageToGallery(file);
    }


    private void openGallery() {
        FileUtils.deleteFile(cachePath);
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Activity activity = (Activity) context;
        activity.startActivityForResult(i, REQUEST_CODE_PICK);
    }

    public void showPickDialog() {
        // Any open dialog is dismissed and its field cleared first, so the null check below always
        // builds a new ShareDialog.
        dismissDialog();
        if (null == shareDialog) {
            shareDialog = new ShareDialog(context,
                    new ShareMenuListener() {
                        @Override
                        public void onTakePhoto() {
                            requestCameraPermission();
                        }

                        @Override
                        public void onPickPhoto() {
                            requestPickPermission();
                        }

                        @Override
                        public void onCancel() {
                            pickCallback.onCancel();
                        }

                    }, 1);
            shareDialog.setTitleText("照片共享");
        }
        if (null != shareDialog) {
            // A back key release with no repeat reports a cancel. Returning false still lets the
            // dialog handle the key and close.
            shareDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP
                            && event.getRepeatCount() == 0) {
                        pickCallback.onCancel();
                        return false;
                    } else {
                        return false;
                    }
                }
            });

        }
        cachePath = AppConfig.appStorageDir;
        File cacheFile = new File(cachePath);
        cacheFile.mkdirs();
        // Gives e.g. "<appStorageDir>/compress.jpg". The directory is created first.
        cachePath = cachePath +  File.separator + "compress.jpg" ;
        if (!shareDialog.isShowing()) {
            shareDialog.show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        // Only RESULT_OK can produce a path. If RESULT_OK arrives with an unknown request code,
        // uri stays null, which shows the failure toast and reports a cancel.
        if (Activity.RESULT_OK == resultCode) {
            // The photo is registered in the gallery before its path is handed to the callback.
            if (requestCode == REQUEST_CODE_CAMERA) {
                // 拍照保存照片至图库路径
                saveCapturedImage();
                uri = captureUri;
            } else if (requestCode == REQUEST_CODE_PICK) {
                //获取照片
                uri = resolvePickedUri(data);
            }
            if (uri != null) {
                Logger.logInfo("path: " + uri.getPath());
                this.pickCallback.onPicked(uri.getPath());
            } else {
                showMessage(R.string.tips_upload_photo_failure);
                this.pickCallback.onCancel();
            }
        } else {
            this.pickCallback.onCancel();
        }
    }


    /**
     * Clearing the field makes the next showPickDialog build a fresh dialog with fresh listeners.
     */
    public void dismissDialog() {
        if (null != shareDialog) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage shows a toast and returns
     * false.
     */
    public final boolean checkStorageMounted() {
        boolean mounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!mounted) {
            showToast("请插入手机存储卡再使用本功能");
        }
        return mounted;
    }
}
