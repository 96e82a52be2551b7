/*
 * Runs a small popup that lets the user pick an image from the gallery or take one with the
 * camera, crops it, and returns the cropped file's absolute path as the "filename" extra of an OK
 * result. Each source first asks for its permission through RxPermissions, then starts the gallery
 * picker (request 2) or the camera (request 1). Those results launch the system crop action with
 * request 4 or 3, and the crop result closes the screen. sourceUri, outputUri and imageFile carry
 * state between these callbacks, so each step reads what the previous one left. cropSize is fixed
 * in onCreate and decides whether the crop has a set size.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import rx.functions.Action1;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.util.DensityUtil2;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.FileUtils;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;

import java.io.File;

//扩展更新头像界面，添加从相机和相册中获取图片功能
public class ExitFromSettings extends BaseActivity {
    private LinearLayout exitLayout;

    public static final String EXTRA_CROP_SIZE = "extra_crop_size";
    private static final float CROP_SIZE_DP = 50.0f;

    private Uri sourceUri;
    private Uri outputUri;
    /**
     * Either -1, meaning no fixed crop size or aspect, or 50 dp converted to pixels; it is set
     * once in onCreate.
     */
    private int cropSize;
    private File imageFile;

    /**
     * 获取图片绝对路径
     */
    private String getPathFromUri(Uri selectedImage, Intent data) {
        String picturePath = null;
        Uri originalUri = selectedImage;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(originalUri, projection, null, null, null);
        if (cursor.moveToNext()) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(projection[0]);
            picturePath = cursor.getString(column_index);
            cursor.close();
            Logger.logInfo("picturePath:" + picturePath);
        } else {
            DialogHelper.showAlert(getActivity(), "暂不支持!");
        }
        return picturePath;
    }

    /**
     * 裁剪
     */
    private void cropImage(Uri sourceUri, Uri destinationUri, int outputX, int outputY, int requestCode) {
        Intent intent1 = new Intent("com.android.camera.action.CROP");
        intent1.setDataAndType(sourceUri, "image/*");
        intent1.putExtra("crop", "true");
        // With a set size the output is cropSize square, and the 100:100 aspect keeps the crop
        // frame square. With -1 none of these four extras are sent, and the crop app chooses the
        // size.
        if (cropSize != -1) {
            intent1.putExtra("outputX", outputX);
            intent1.putExtra("outputY", outputY);
            intent1.putExtra("aspectX", 100);
            intent1.putExtra("aspectY", 100);
        }
        intent1.putExtra("scale", true);
        intent1.putExtra(MediaStore.EXTRA_OUTPUT, destinationUri);
        // The crop writes into destinationUri instead of returning bitmap data, which is why
        // onActivityResult checks the output file's length afterward.
        intent1.putExtra("return-data", false);
        intent1.putExtra("noFaceDetection", true);
        startActivityForResult(intent1, requestCode);
    }

    //点击图库
    public void exitbutton0(View view) {
        requestStoragePermission();
    }

    /**
     * The raw Action1 receives the grant result as an Object; call casts it to Boolean and
     * forwards it, so a grant opens the gallery and a denial shows a toast.
     */
    private void requestStoragePermission(){
        RxPermissions.getInstance(getActivity())
                .request(Permissions.READ_STORAGE_PERMISSIONS)
                .subscribe(new Action1() {
                    public void onPermissionResult(Boolean permission) {
                        if (permission) {
                            LogUtil.d("所有权限允许");
                            pickImage();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_store_refuse_for_set_header);
                        }
                    }

                    @Override
                    public void call(Object o) {
                        onPermissionResult((Boolean) o);
                    }
                });
    }

    private void pickImage(){
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.startActivityForResult(intent, 2);
    }

    //点击相机
    public void exitbutton1(View view) {
        requestCameraPermission();
    }

    private void requestCameraPermission(){
        RxPermissions.getInstance(getActivity())
                .request(Permissions.CAMERA_PERMISSIONS)
                .subscribe(new Action1() {
                    public void onPermissionResult(Boolean permission) {
                        if (permission) {
                            LogUtil.d("所有权限允许");
                            takePhoto();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_camara_refuse_for_set_header);
                        }
                    }

                    @Override
                    public void call(Object o) {
                        onPermissionResult((Boolean) o);
                    }
                });
    }

    private void takePhoto(){
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The photo goes to a new file named by the current milliseconds plus ".jpg", and
        // sourceUri keeps that file as the later crop source.
        imageFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
        sourceUri = Uri.fromFile(imageFile);
        // 指定调用相机拍照后照片的储存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, sourceUri);
        startActivityForResult(intent, 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {//相机
            // A non-empty file shows that the camera wrote the photo. imageFile is then replaced
            // by a fresh file for the crop output, while sourceUri still points at the photo.
            if (imageFile != null && imageFile.length() > 0) {
                imageFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
                outputUri = Uri.fromFile(imageFile);
                cropImage(sourceUri, outputUri, cropSize, cropSize, 3);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {//相册
            // A gallery pick returns the image as the result's data URI, which becomes the crop
            // source; a null URI ends with a failure toast.
            sourceUri = data.getData();
            if (sourceUri != null) {
                imageFile = FileUtils.getOrCreateExternalFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
                outputUri = Uri.fromFile(imageFile);
                cropImage(sourceUri, outputUri, cropSize, cropSize, 4);
            } else {
                showToast("照片保存失败");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // imageFile now names the crop output, so a non-empty file means the crop succeeded
            // and its path is returned to the caller.
            if (imageFile != null && imageFile.length() > 0) {
                setResult(RESULT_OK, new Intent(this, ChatDetailActivity.class).putExtra("filename", imageFile.getAbsolutePath()));
                finish();
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {//相册
            if (imageFile != null && imageFile.length() > 0) {
                setResult(RESULT_OK, new Intent(this, ChatDetailActivity.class).putExtra("filename", imageFile.getAbsolutePath()));
                finish();
            } else {
                showToast("照片保存失败");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_dialog_from_settings);
        Bundle extras = this.getIntent().getExtras();
        // The extra must be present and true to turn off the fixed size; otherwise the crop
        // targets 50 dp.
        if (extras != null && extras.containsKey("extra_crop_size") && extras.getBoolean("extra_crop_size")) {
            this.cropSize = -1;
        } else {
            this.cropSize = DensityUtil2.dip2px(this, 50.0f);
        }
        exitLayout = (LinearLayout) this.findViewById(R.id.exit_layout2);
        // Clicks inside the popup are consumed here with a hint toast, so they never reach
        // onTouchEvent and do not close the screen.
        exitLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(ExitFromSettings.this.getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //点击窗口外部关闭窗口
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

}
