/*
 * Groups of Android permission names requested together for each feature. The audio and camera
 * groups also include READ_EXTERNAL_STORAGE, so each of them needs storage read access as well.
 */
package com.ralnodor.hdketang.constant;

import android.Manifest;

/**
 * Description:App所获取的权限
 */
public class Permissions {
    public static final String[] AUDIO_RECORD_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] READ_STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] WRITE_STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CALL_PERMISSIONS = {Manifest.permission.CALL_PHONE};
}
