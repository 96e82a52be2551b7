/*
 * Shows the classes tied to the current user's school in a swipe list where each row slides open a
 * single delete item, and the title-bar add button opens SelectClassActivity for that school. The
 * list comes either from cached auth info or from AccountManager. Every path replaces classList as
 * a whole and pushes it into the adapter, so the adapter rows and the indexes used by delete stay
 * aligned. Deletes go through a ClassPresenter that holds this activity as its RegisterCallback.
 * onCreate builds the views and adapter first, and onResume then loads data, which also sets
 * schoolId before the add or delete paths read it.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.adapter.ClassInfoAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.contact.ContactSyncController;
import com.ralnodor.hdketang.contact.classes.ClassPresenter;
import com.ralnodor.hdketang.contact.classes.RegisterCallback;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.register.activity.SelectClassActivity;

import java.util.ArrayList;
import java.util.List;

public class ClassListModifyActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener, RegisterCallback {

    /**
     * Set to this activity in onCreate, before initView uses it for the adapter and the intents.
     */
    private Context context;
    private List<SSOClassInfo> classList = new ArrayList<>();
    private ClassInfoAdapter adapter;
    private SwipeMenuListView listView;
    private String schoolId;
    private ClassPresenter presenter;

    private void initView(){
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.class_modify);
        initBackButton();

        TextView rightBtn = (TextView) findViewById(R.id.save_btn_right);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.add);
        // Request code 0 is the one onActivityResult matches to learn that a class was added.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectClassActivity.class);
                intent.putExtra("school_id", schoolId);
                intent.putExtra("isFromSetting",true);
                startActivityForResult(intent, 0);
            }
        });
        listView = (SwipeMenuListView) findViewById(R.id.swipe_listview);
        adapter = new ClassInfoAdapter(context, classList);
        listView.setAdapter(adapter);
        // The creator adds exactly one item per row, so that item always arrives as index 0 in
        // onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(
                        249, 63, 37)));
                // dpToPx keeps the button a fixed physical width; at a density of 2.0 the 90 dp
                // become 180 px.
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(this);
        // The presenter is given this activity as its callback, so its notifications land in the
        // RegisterCallback methods below.
        presenter = new ClassPresenter(null, this);
    }

    /**
     * Runs on every resume, so the list is refreshed after returning from the class picker or
     * another screen. Cached auth info is preferred, and the network is used only when nothing is
     * cached.
     */
    private void loadClasses() {
        schoolId = UserDbUtil.getCurrentUser(context).getSchool_id();
        SSOAuthInfo ssoAuthInfo = UserCache.loadAuthInfo();
        if (ssoAuthInfo == null) {
            fetchClasses();
        }else {
            classList = ssoAuthInfo.schoolClasses;
            adapter.setClassList(classList);
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Shows the progress dialog and asks AccountManager for the school's classes. On success it
     * replaces classList and refreshes the adapter; on failure it dismisses the dialog and shows
     * the Volley error as a toast.
     */
    private void fetchClasses(){
        showLoading();
        AccountManager accountManager = new AccountManager(context);
        accountManager.fetchSchoolClasses(new Response.Listener<List<SSOClassInfo>>() {
            @Override
            public void onResponse(List<SSOClassInfo> response) {
                hideLoading();
                classList = response;
                adapter.setClassList(classList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                onVolleyError(error);
            }
        });
    }

    /**
     * position comes from the swipe list and indexes classList, which matches the adapter because
     * both are always set together. The "D" code plus the class's grade code, class code and id go
     * through the presenter, and then the list is fetched again.
     */
    private void deleteClass(int position){
        SSOClassInfo classInfo = classList.get(position);
        presenter.modifyClass(context, "D", schoolId,
                classInfo.gradeCode, classInfo.classCode, classInfo.classId);
        fetchClasses();
    }

    @Override
    public void showLoading() {
        DialogHelper.getInstance().showProgress(this, getString(R.string.setting_load_submit));
    }

    @Override
    public void onVolleyError(VolleyError volleyError) {
        showToast(new ErrorMessageHelper().getMessage(context, volleyError));
    }

    /**
     * Called with the presenter's result; the response object itself is ignored and the list is
     * reloaded from the server.
     */
    @Override
    public void onDataChanged(Object response) {
        fetchClasses();
    }

    @Override
    public void showError(String message) {
        showToast(message);
    }

    @Override
    public void hideLoading() {
        DialogHelper.getInstance().dismissProgress();
    }

    /**
     * Only a result for request 0 whose extras carry "selected" set to true counts. It raises the
     * contact sync update flag in preferences and then refetches the class list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 0) && null != data && data.getExtras().getBoolean("selected", false)) {
            PrefUtil.putBoolean(getActivity(), ContactSyncController.updateSignKey, true);
            fetchClasses();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_class_modify);
        context = this;
        initView();
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index){
            case 0://删除
                deleteClass(position);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadClasses();
    }
}
