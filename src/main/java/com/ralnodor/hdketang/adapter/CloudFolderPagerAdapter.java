/*
 * Turns folder categories into pager pages: an entry equal to LOCAL_FOLDER adds a
 * LocalFolderFragment, one equal to ONLINE_FOLDER adds a CloudFolderFragment, and other entries
 * add none. The fragments list, in insertion order, answers getCount and getItem. Titles come by
 * position from CloudFolderActivity.folderTypes, which must line up with the pages.
 */
package com.ralnodor.hdketang.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.ralnodor.hdketang.activity.cloudfolder.CloudFolderActivity;
import com.ralnodor.hdketang.activity.cloudfolder.CloudFolderFragment;
import com.ralnodor.hdketang.activity.cloudfolder.LocalFolderFragment;
import com.ralnodor.hdketang.entity.CategorysCF;

import java.util.ArrayList;
import java.util.List;

public class CloudFolderPagerAdapter extends FragmentStatePagerAdapter {

    private Activity activity;
    /**
     * This list is public, so code outside this class can also change the pages.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();


    public CloudFolderPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    public void showEmptyState() {
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);

    }

    /**
     * New pages are appended to the existing ones, so call clearFragments first to rebuild. A null
     * list returns without notifying the pager.
     */
    public void setFolders(List<CategorysCF> categorysCFList) {
        if (categorysCFList == null) {
            showEmptyState();
            showEmptyState();
            return;
        }

        for (CategorysCF category : categorysCFList) {
            if (category == null || categorysCFList.size() == 0) {
                showEmptyState();
                continue;
            }
            if (CategorysCF.LOCAL_FOLDER.equals(category)) {
                LocalFolderFragment locFrag = new LocalFolderFragment();
                addFragment(locFrag);
            } else if (CategorysCF.ONLINE_FOLDER.equals(category)) {
                CloudFolderFragment cloudFrag = new CloudFolderFragment();
                addFragment(cloudFrag);
            }

        }

        // Since getItemPosition answers POSITION_NONE, this refresh rebuilds every page, old and
        // new.
        notifyDataSetChanged();

    }

    /**
     * This does not notify the pager; the following setFolders call refreshes it.
     */
    public void clearFragments(){
        fragments.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /*返回 POSITION_NONE，使 notifyDataSetChanged 时重新创建所有页面*/
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    @Override

    public CharSequence getPageTitle(int position) {
        // Page 2 reads folderTypes[2], so having more pages than array entries would throw here.
        return CloudFolderActivity.folderTypes[position].getItem_name();
    }

}
