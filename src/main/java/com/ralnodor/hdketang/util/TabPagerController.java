/*
 * Ties four tab labels and a sliding cursor image to a ViewPager of four fragments. The
 * constructor wires the tabs and places the cursor; initPager, given exactly four fragments, then
 * installs the adapter and page listener. A tap only changes the page; onPageSelected slides the
 * cursor from the previous tab to the new one, and when the slide ends the tab states and
 * OnTabSelectedListener are updated. selectedIndex is the state these steps share.
 */
package com.ralnodor.hdketang.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerController {
    private ViewPager viewPager; // 页面容器
    /**
     * Gap between the left edge of a quarter-screen tab slot and the cursor, centring the cursor
     * in it.
     */
    private int cursorOffset = 0;// 动画图片偏移量
    private int cursorWidth;// 动画图片宽度
    /**
     * Tab of the previous page; onPageSelected uses it as the slide start, then replaces it.
     */
    private int selectedIndex = 0;// 选中标签页序号
    /**
     * Must be a FragmentActivity: initCursor casts it to Activity and initPager to
     * FragmentActivity.
     */
    private Context context;
    private List<TextView> tabViews = new ArrayList<TextView>(); // 标签视图
    private OnTabSelectedListener tabListener; // 标签页切换事件处理
    private ImageView cursorImage; // 动画背景，随标签移动

    /**
     * @param context  上下文
     * @param tabView  标签视图
     * @param viewPage 页面容器
     */
    public TabPagerController(Context context, View tabView, ViewPager viewPage) {
        // 设置上下文
        this.context = context;
        // Both fields are set before the init calls, since initCursor reads resources and the
        // display through context and the tab listeners use viewPager.
        this.viewPager = viewPage;
        // 初始化标签页
        initTabs(tabView);
        // 初始化动画
        initCursor(tabView);
    }

    /**
     * 更新标签页选中状态
     */
    private void updateTabStates() {
        // Marks exactly the tab at selectedIndex as selected and clears the others.
        if (!tabViews.isEmpty()) {
            for (int i = 0; i < tabViews.size(); i++) {
                boolean selected = (i == selectedIndex);
                tabViews.get(i).setSelected(selected);
            }
        }
    }

    /**
     * The order of the four ids gives each tab its page index 0 to 3, which must match the
     * fragment order given to initPager and the four cursor steps.
     */
    private void initTabs(View tabView) {
        // 获取界面标签按钮
        tabViews.add(0, (TextView) tabView
                .findViewById(R.id.tv_hw_preview));
        tabViews.add(1, (TextView) tabView
                .findViewById(R.id.tv_hw_online));
        tabViews.add(2, (TextView) tabView
                .findViewById(R.id.tv_hw_offline));
        tabViews.add(3, (TextView) tabView
                .findViewById(R.id.tv_hw_expand));
        // 初始化标签页
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setOnClickListener(new TabClickListener(i));
        }
    }

    /**
     * 初始化动画
     *
     * @param tabView
     */
    private void initCursor(View tabView) {
        cursorImage = (ImageView) tabView.findViewById(R.id.iv_cursor);
        // 获取动画图片宽度
        cursorWidth = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.indicator_cursor).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 计算偏移量
        cursorOffset = ((dm.widthPixels / 4) - cursorWidth) / 2;
        // 移动到初始位置
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);
    }

    /**
     * 标签页点击事件
     */
    private class TabClickListener implements View.OnClickListener {
        private int position = 0;

        public TabClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(position);
        }

    }

    /**
     * 设置标签切换时的事件
     *
     * @param listener 标签切换时的事件
     */
    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabListener = listener;
    }

    /**
     * 标签切换事件接口
     */
    public interface OnTabSelectedListener {
        public void onTabSelected(int position);
    }

    // 初始化页面容器
    public void initPager(ArrayList<BaseFragment> fragments) {
        // Null or any count other than 4 leaves the pager with no adapter or listener. The
        // offscreen limit of 4 keeps all four fragments alive.
        if (fragments != null && fragments.size() == 4) {
            viewPager.setAdapter(new TabPagerAdapter(((FragmentActivity) context).getSupportFragmentManager(), fragments));
            // 设置当前界面
            viewPager.setCurrentItem(0);
            // 界面切换事件
            viewPager.setOnPageChangeListener(new PageChangeListener());
            // 设置最大缓存页面数量
            viewPager.setOffscreenPageLimit(4);
        }
    }

    /**
     * 界面切换事件
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Initialised when initPager creates the listener, after initCursor has set both values;
         * one step is a slot width: 105 + 60 + 105 = 270, so tabs 1 to 3 sit 270, 540 and 810 px
         * from tab 0.
         */
        int tabOffset1 = cursorOffset + cursorWidth + cursorOffset;
        int tabOffset2 = tabOffset1 * 2;
        int tabOffset3 = tabOffset1 * 3;

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // Each case slides from the previous tab's step to the new one's; going from tab 3 to
            // tab 1 runs from 810 to 270 px.
            Animation animation = null;
            switch (position) {
                case 0:
                    if (selectedIndex == 1) {
                        animation = new TranslateAnimation(tabOffset1, 0.0f,
                                0.0f, 0.0f);
                    } else if (selectedIndex == 2) {
                        animation = new TranslateAnimation(tabOffset2, 0.0f,
                                0.0f, 0.0f);
                    } else if (selectedIndex == 3) {
                        animation = new TranslateAnimation(tabOffset3, 0.0f,
                                0.0f, 0.0f);
                    }
                    break;
                case 1:
                    if (selectedIndex == 0) {
                        animation = new TranslateAnimation(0.0f,
                                tabOffset1, 0.0f, 0.0f);
                    } else if (selectedIndex == 2) {
                        animation = new TranslateAnimation(tabOffset2,
                                tabOffset1, 0.0f, 0.0f);
                    } else if (selectedIndex == 3) {
                        animation = new TranslateAnimation(tabOffset3,
                                tabOffset1, 0.0f, 0.0f);
                    }
                    break;
                case 2:
                    if (selectedIndex == 0) {
                        animation = new TranslateAnimation(0.0f,
                                tabOffset2, 0.0f, 0.0f);
                    } else if (selectedIndex == 1) {
                        animation = new TranslateAnimation(tabOffset1,
                                tabOffset2, 0.0f, 0.0f);
                    } else if (selectedIndex == 3) {
                        animation = new TranslateAnimation(tabOffset3,
                                tabOffset2, 0.0f, 0.0f);
                    }
                    break;
                case 3:
                    if (selectedIndex == 0) {
                        animation = new TranslateAnimation(0.0f,
                                tabOffset3, 0.0f, 0.0f);
                    } else if (selectedIndex == 1) {
                        animation = new TranslateAnimation(tabOffset1,
                                tabOffset3, 0.0f, 0.0f);
                    } else if (selectedIndex == 2) {
                        animation = new TranslateAnimation(tabOffset2,
                                tabOffset3, 0.0f, 0.0f);
                    }
                    break;
                default:
                    break;
            }
            if (animation != null) {
                // Tab states and the callback wait for the slide to end; position is final so this
                // listener can read it.
                animation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation arg0) {
                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationEnd(Animation arg0) {
                        updateTabStates();
                        if (tabListener != null) {
                            tabListener.onTabSelected(position);
                        }
                    }
                });
            }
            // Set before the slide starts, so updateTabStates at its end reads the new index and a
            // page change during the slide starts from this tab.
            selectedIndex = position;
            // 开始动画
            // 动画时间
            animation.setFillAfter(true); // True:图片停在动画结束位置
            animation.setDuration(300);
            cursorImage.startAnimation(animation);
        }
    }

    /**
     * Serves the given fragments to the pager by index; a null list counts as zero pages.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fManager;

        private List<BaseFragment> fragments;

        public TabPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fManager = fm;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }
}
