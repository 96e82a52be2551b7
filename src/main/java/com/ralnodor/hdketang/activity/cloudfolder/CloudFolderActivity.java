/*
 * Shows teaching files as tabbed pages. onCreate sets the title bar, which captures the tab strip,
 * and then builds the ViewPager and its adapter. A background AsyncTask collects the two folder
 * categories, and onPostExecute passes them to showFolders. showFolders loads them into the
 * adapter and binds the tab strip. The tab strip must exist before that last step runs.
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.CloudFolderPagerAdapter;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.entity.CategorysCF;
import com.ralnodor.hdketang.util.FolderHelper;
import com.ralnodor.hdketang.widget.indicator.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class CloudFolderActivity extends BaseFragmentActivity {

    private Context context;

    /**
     * Array order sets page order: index 0 is the local folder and index 1 is the online folder.
     */
    public static CategorysCF[] folderTypes = new CategorysCF[]{
            CategorysCF.LOCAL_FOLDER, CategorysCF.ONLINE_FOLDER,
    };

    /**
     * Reused on every load: collectFolders clears and refills this same instance, and that
     * instance is what the adapter receives.
     */
    private List<CategorysCF> folders = new ArrayList<CategorysCF>();

    /**
     * Never reassigned in the shown code, so showFolders always opens the first tab.
     */
    private int currentPage = 0;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private CloudFolderPagerAdapter pagerAdapter;

    private FolderHelper helper;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_folder);

        context = this;

        initTitleBar();

        initViewPager();
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        pagerAdapter = new CloudFolderPagerAdapter(CloudFolderActivity.this);
        // ViewPager raises any limit below 1 to 1, so one neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);

        // Must come after the adapter is set, because showFolders uses both pagerAdapter and
        // viewPager.
        loadFolders();
    }

    private void initTitleBar() {
        // Any exception from a missing view is printed and setup goes on, so initViewPager still
        // runs.
        try {
            ((TextView) findViewById(R.id.title)).setText("授课文件");
            findViewById(R.id.image_btn_left).setVisibility(View.VISIBLE);
            findViewById(R.id.image_btn_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudFolderActivity.this.finish();
                }
            });
            tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_indicator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected class LoadFoldersTask extends AsyncTask<Void, Void, List<CategorysCF>> {
        @Override
        protected List<CategorysCF> doInBackground(Void... params) {
            return collectFolders(params);
        }

        @Override
        protected void onPostExecute(List<CategorysCF> objects) {
            showFolders(objects);
        }
    }



    private void loadFolders() {
        new LoadFoldersTask().execute();
    }


    /**
     * Runs on the AsyncTask worker thread and ignores params; the result is always [LOCAL_FOLDER,
     * ONLINE_FOLDER].
     */
    private List<CategorysCF> collectFolders(Void... params) {
        folders.clear();

        for(CategorysCF folder: folderTypes) {
            folders.add(folder);
        }

        return folders;
    }

    /**
     * Old fragments and views are cleared before the new list is set, and the tab strip is bound
     * only after the adapter has data, so the tab count matches the page count.
     */
    private void showFolders(List<CategorysCF> folders) {
        pagerAdapter.clearFragments();
        viewPager.removeAllViews();
        pagerAdapter.setFolders(folders);
        tabStrip.setViewPager(viewPager);
        viewPager.setCurrentItem(currentPage);
    }


    private void exit() {
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
