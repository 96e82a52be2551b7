/*
 * Shows the shared no-content layout as the fragment's view and logs its creation; the name passed
 * to the second constructor is only stored.
 */
package com.ralnodor.hdketang.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.util.Logger;

@SuppressLint("ValidFragment")
public class ErrorFragment extends Fragment {

    private String name;

    public ErrorFragment() {

    }


    public ErrorFragment(String name) {
        this.name = name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // layout's root.
        View view = inflater.inflate(R.layout.common_no_content, null);


        Logger.logInfo("ErrorFragment 初始化");
        return view;


    }
}
