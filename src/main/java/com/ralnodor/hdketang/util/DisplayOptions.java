/*
 * Builds Universal Image Loader DisplayImageOptions presets, and each call returns a newly built
 * object. The presets differ in which drawables show while loading, for an empty URI and on
 * failure. They also differ in whether memory and disk caching are on, and in whether images are
 * subsampled and decoded as RGB_565 to cut memory. Every preset resets the view before loading, so
 * a reused view does not keep showing its previous image.
 */
package com.ralnodor.hdketang.util;

import android.graphics.Bitmap;

import com.ralnodor.hdketang.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class DisplayOptions {

    /**
     * Caches in both memory and disk; the empty-URI and failure cases share one drawable, separate
     * from the loading one.
     */
    public static DisplayImageOptions defaultOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.jongtu)
                .showImageForEmptyUri(R.drawable.lxr_head)
                .showImageOnFail(R.drawable.lxr_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
    }

    /**
     * Only the empty-URI and failure images are the caller's choice; the loading image stays the
     * shared default.
     */
    public static DisplayImageOptions optionsForPlaceholder(int placeholderResId) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.jongtu)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
    }

    /**
     * No placeholders and no caching, so each display fetches and decodes again. Subsampling by a
     * whole-number factor and RGB_565's two bytes per pixel keep each decoded bitmap small.
     */
    public static DisplayImageOptions noCacheOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build();
    }

    /**
     * One caller-given drawable covers all three states, combined with both caches and the
     * memory-saving decode settings.
     */
    public static DisplayImageOptions sampledOptionsForPlaceholder(int placeholderResId) {
        return new DisplayImageOptions.Builder()
                // 加载过程中显示的图片
                .showImageOnLoading(placeholderResId)
                // uri为空的图片
                .showImageForEmptyUri(placeholderResId)
                // 无法加载的图片
                .showImageOnFail(placeholderResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build();
    }

    /**
     * 仅使用硬盘缓存的图片
     */
    public static DisplayImageOptions diskCacheOptions() {
        // Without the memory cache, each display decodes again from the disk copy, which keeps
        // decoded bitmaps out of RAM between uses.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.jongtu)
                .showImageForEmptyUri(R.drawable.download_image_icon)
                .showImageOnFail(R.drawable.download_image_icon)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build();
    }
}
