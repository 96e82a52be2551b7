/*
 * Base for fragments that show a pull-to-refresh list paged by pulling at the bottom. onCreateView
 * saves the inflater and calls the subclass's initContent, which must inflate rootView and set
 * ptrListView and lvInner. setupListView then wires this fragment in as the refresh listener.
 * Subclasses return rootView themselves, because this method returns the plain Fragment result.
 */
package com.ralnodor.hdketang.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.entity.Categorys;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public abstract class PullRefreshFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {

    protected View rootView;

    protected LayoutInflater inflater;

    protected Activity mActivity;

    protected PullToRefreshListView ptrListView;

    protected ListView lvInner;

    protected Categorys categorys;

    /**
     * Rows requested per page; NewestFragment's query passes it with the current count.
     */
    protected int pageSize = 5;

    abstract void initContent();

    protected void setupListView() {
        // PULL_FROM_END triggers onRefresh when the user pulls past the bottom, and with both
        // PauseOnScrollListener flags false, images keep loading during scrolls and flings.
        ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptrListView.setOnRefreshListener(this);
        ptrListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
    }


    public void showToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Saved here because onAttach runs before onCreateView, so initContent and showToast can
        // use it.
        mActivity = activity;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        initContent();
        setupListView();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
