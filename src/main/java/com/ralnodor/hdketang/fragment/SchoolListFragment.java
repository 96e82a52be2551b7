/*
 * A list fragment that uses ListFragment's default view. It keeps the host activity from onAttach
 * and the list view from onActivityCreated, and logs its creation; onItemClick and
 * setUserVisibleHint add nothing beyond the framework.
 */
package com.ralnodor.hdketang.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnodor.hdketang.util.Logger;

public class SchoolListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private Activity activity;
    private ListView listView;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView needs the view built in onCreateView, which exists by the time
        // onActivityCreated runs.
        listView = getListView();
        Logger.logInfo("SchoolFragment onActivityCreated:加载数据");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the default ListFragment layout, so the framework builds the list instead of a
        // project layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Logger.logInfo("SchoolFragment 初始化");
        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

}
