/*
 * Shows a swipeable full-screen gallery of images passed in the launching intent, either for
 * marking images as selected or for saving the current one to local storage. onCreate reads the
 * start position, list and flags from the extras, then initViews wires the buttons and draws the
 * indicator before setupViewPager attaches the adapter. The page-change listener keeps the shared
 * position field current, and the back, select and save handlers all act on the image at that
 * position. In select mode pressing back returns the edited list, with each item's isSeleted flag,
 * to the caller under result code 256.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import rx.functions.Action1;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.entity.ImageDetailEntity;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;
import com.valrivel.common.widget.viewpager.JazzyViewPager;
import com.valrivel.common.widget.viewpager.OutlineContainer;

import java.io.Serializable;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageViewPagerActivity extends BaseActivity implements View.OnClickListener {
    private JazzyViewPager viewPager;
    private List<ImageDetailEntity> imageList;
    private TextView titleView;
    private boolean selectMode = false;
    private int position = 0;

    private String baseUrl;

    private ImageView selectedView;
    private boolean absolutePath = false;

    private Button saveButton;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image_viewpager);
        mContext = ImageViewPagerActivity.this;
        // Relative image paths are appended directly to this value, so it ends with a slash: the
        // domain URL, then "/", then the stored path.
        baseUrl = UserDbUtil.getCurrentUser(this).getDomain().getHdxx_url() + "/";

        // 解析传输的数据
        if (getIntent().getExtras() != null) {
            // If the extras are missing, position stays 0 and imageList stays null, so
            // setupViewPager returns without attaching an adapter.
            position = getIntent().getExtras().getInt("select_position", 0);
            imageList = (List<ImageDetailEntity>) getIntent().getExtras().getSerializable("image_data");
            selectMode = getIntent().getExtras().getBoolean("select_action", false);
            absolutePath = getIntent().getExtras().getBoolean("absolute_path");
        }

        initViews();
        setupViewPager(JazzyViewPager.TransitionEffect.Tablet);
    }

    /**
     * Gives the same file name each time the same URL is saved by storing the generated timestamp
     * name in preferences under that URL. An empty URL or a failed lookup falls back to the
     * current formatted time, and a null entry gets a fresh time without anything being stored.
     */
    private String getImageFileName(ImageDetailEntity data) {
        String defaultName = DateUtil2.formatTime(System.currentTimeMillis());
        String imageNameTime = defaultName;
        if (data != null) {
            try {
                if (DateUtil2.safeString(data.url).length() <= 0) {
                    return defaultName;
                }
                imageNameTime = PrefUtil.getString(getContext(), data.url);
                // A non-empty stored name means this URL was saved before, so the earlier name is
                // reused.
                if (imageNameTime.length() > 0) {//同一张图名称一致
                    return imageNameTime;
                }

                imageNameTime = DateUtil2.formatTime(System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
                return defaultName;
            }
            // A failure to store the name is only logged; the fresh name is still returned.
            try {
                PrefUtil.putString(getContext(), data.url,
                        imageNameTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return imageNameTime;
    }

    private String resolveImagePath(String imagePath) {
        if (!TextUtils.isEmpty(imagePath) && !absolutePath) {
            if (imagePath.startsWith("/cache")) {
                imagePath = AppConfig.getInstance().getBackupAddress() + imagePath;
            } else if (imagePath.startsWith("/storage") || imagePath.startsWith("/mnt/sdcard")) {
                imagePath = "file://" + imagePath;
            } else if (!imagePath.startsWith("http:") && !imagePath.startsWith("https:")) {
                imagePath = baseUrl + imagePath;
            }
        }
        return imagePath;
    }

    private void setupViewPager(JazzyViewPager.TransitionEffect effect) {
        // With no images the pager is never looked up or given an adapter, so viewPager stays
        // null.
        if (imageList == null || imageList.size() == 0) {
            return;
        }

        viewPager = (JazzyViewPager) findViewById(R.id.jazzy_pager);
        viewPager.setTransitionEffect(effect);

        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setPageMargin(30);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // Keeps the shared position in step with the visible page, because select and save
                // read this field rather than asking the pager.
                position = pos;
                updateIndicator(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Jumps to the requested start image without animation; this runs after the adapter is set
        // so the index refers to real pages.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Only one of the select marker and the save button is shown: the marker in select mode, the
     * save button otherwise. The counter is drawn here for the starting position.
     */
    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        selectedView = (ImageView) findViewById(R.id.iv_selected);
        selectedView.setOnClickListener(this);
        selectedView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        saveButton = (Button) findViewById(R.id.iv_savetolocal);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(!selectMode ? View.VISIBLE : View.GONE);
        titleView = (TextView) findViewById(R.id.tv_title);

        updateIndicator(position);
    }

    private void setSelectedState(boolean selected) {
        selectedView.setSelected(selected);
    }

    /**
     * Asks for the storage-write permissions and saves only when the result is true; otherwise a
     * refusal message is shown. The raw Action1 receives the result as an Object, which call casts
     * to Boolean.
     */
    private void checkPermissionAndSave() {
        RxPermissions.getInstance(getContext()).request(Permissions.WRITE_STORAGE_PERMISSIONS)
                .subscribe(new Action1() {
                    public void handlePermissionResult(Boolean result) {
                        if (result) {
                            LogUtil.d("所有权限允许");
                            saveCurrentImage();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showMessage(R.string.permission_store_refuse_for_send);
                        }
                    }

                    @Override
                    public void call(Object o) {
                        handlePermissionResult((Boolean) o);
                    }
                });
    }

    private void saveCurrentImage() {
        try {
            ImageDetailEntity data = imageList.get(position);

            // The page's PhotoView comes from the position mapping filled in instantiateItem, and
            // its drawing cache supplies the bitmap as it is currently displayed.
            PhotoView photoView = (PhotoView) viewPager.findViewFromObject(position);
            photoView.buildDrawingCache(true);
            photoView.buildDrawingCache();

            Bitmap bitmap = photoView.getDrawingCache();

            // Nothing is shown when no bitmap is available, and any exception is only logged.
            if (bitmap != null) {
                String savedFilePath = PictureUtil.saveBitmapAndScan(bitmap, getImageFileName(data) + ".jpg", true, getContext());
                // An empty returned path is treated as a failed save.
                if (savedFilePath.length() > 0) {
                    Toast.makeText(getContext(), "图片已成功保存至:" + savedFilePath, 0).show();
                } else {
                    Toast.makeText(getContext(), "保存到本地失败", 0).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores out-of-range positions and empty lists; otherwise shows a one-based counter, so
     * position 2 of 5 images reads "3/5", and copies that item's selected flag onto the marker.
     */
    private void updateIndicator(int pos) {
        if (pos < 0 || imageList == null
                || imageList.isEmpty() || pos >= imageList.size()) {
            return;
        }

        int count = 0;
        if (imageList != null) {
            count = imageList.size();
        }

        titleView.setText(pos + 1 + "/" + count);
        setSelectedState(imageList.get(pos).isSeleted);
    }

    /**
     * Flips the selection by reading the marker's state rather than the item's flag, writing the
     * inverse to the item and then to the marker so both agree afterwards.
     */
    private void toggleSelect(int pos) {
        if (imageList != null && imageList.size() > pos) {
            imageList.get(pos).isSeleted = !selectedView.isSelected();
            setSelectedState(!selectedView.isSelected());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if (selectMode) {
                    //返回已选中的数据
                    Intent data = getIntent();
                    data.putExtra("image_data", (Serializable) imageList);
                    // The incoming intent is reused, so the caller gets its own extras back with
                    // image_data replaced by the edited list.
                    setResult(256, data);
                }

                finish();
                break;
            case R.id.iv_selected:
                toggleSelect(position);
                break;
            case R.id.iv_savetolocal:
                checkPermissionAndSave();
                break;
        }
    }

    private class PhotoPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // JazzyViewPager may wrap a page in an OutlineContainer, in which case the page object
            // is compared with the wrapper's first child.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == obj;
            } else {
                return view == obj;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(mContext);


            //将图片以bitmap形式加载到photoView中
            Glide.with(mContext)
                    .load(resolveImagePath(imageList.get(position).url))
                    .asBitmap()
                    .error(R.drawable.download_image_icon)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(photoView);

            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Registers the view with the pager so findViewFromObject can return it by position,
            // which destroyItem and saveCurrentImage both rely on.
            viewPager.setObjectForPosition(photoView, position);

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view to remove is looked up by position through the pager's mapping rather than
            // taken from the object argument.
            container.removeView(viewPager.findViewFromObject(position));
        }
    }
}
