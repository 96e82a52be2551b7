/*
 * Shows the schools for one study stage and lets the user check a single school. The list arrives
 * through the constructor or setSchools and is wrapped in a SchoolAdapter once the activity is
 * created. A tap records the pick in the static SchoolAdapter.selected, which every instance
 * shares, so one choice stands across all stage pages.
 */
package com.ralnodor.hdketang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.register.adapter.SchoolAdapter;
import com.valrivel.register.adapter.StageManager;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SchoolPickFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private StageManager stageManager;

    private Activity activity;
    private ListView listView;
    private SchoolAdapter schoolAdapter;
    /**
     * Public and settable after construction; a null list is replaced with an empty one in
     * onActivityCreated.
     */
    public List<School> schools;
    private StuStage stage;
    private School selectedSchool;


    public SchoolPickFragment() {


    }

    public SchoolPickFragment(StuStage stage, List<School> schools) {
        this.stage = stage;
        this.stageManager = stageManager;
        this.schools = schools;
    }

    public void setSchools(List<School> schools) {
        this.schools = schools;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //找到listView
        listView = getListView();
        if (schools == null) {
            schools = new ArrayList<School>();
        }
        schoolAdapter = new SchoolAdapter(activity, schools);
        setListAdapter(schoolAdapter);
        listView.setOnItemClickListener(this);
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
        super.onCreateView(inflater, container, savedInstanceState);
        // ListFragment finds its list by the id android.R.id.list, so fragment_school must hold a
        // ListView with that id for getListView to work.
        View view = inflater.inflate(R.layout.fragment_school, null);

        Logger.logInfo("SchoolFragment 初始化");
        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Unchecks the previous pick, even one made on another page, before checking the new one.
        // For example, with row 0 selected, tapping row 2 clears row 0, checks row 2 and stamps it
        // with this page's stage code.
        if (SchoolAdapter.selected != null) {
            SchoolAdapter.selected.isChecked = false;
        }

        selectedSchool = schoolAdapter.getItem(position);
        selectedSchool.isChecked = true;
        selectedSchool.stage = stage.getCode();
        SchoolAdapter.selected = selectedSchool;

        schoolAdapter.notifyDataSetChanged();


    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Either can still be null if the hint arrives before onActivityCreated; otherwise the
            // redraw shows any pick changed on another page.
            if (schools != null && schoolAdapter != null) {
                schoolAdapter.notifyDataSetChanged();

            }
        }
    }

}
