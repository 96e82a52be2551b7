/*
 * Shows the schools of the chosen area grouped by school stage, with one tab per stage in a
 * ViewPager driven by StageManager. Stages come from StuStage; for teacher accounts they are
 * narrowed to those listed in the cached stage JSON. Schools are fetched one stage after another
 * into schoolsByStage, and the pages are filled only once every stage has an entry. submit takes
 * the school picked in the pager and either continues registration or, in setting mode, opens
 * SelectClassActivity for a result. finishWithResult passes that result back to this screen's
 * caller.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.widget.indicator.PagerSlidingTabStrip;
import com.valrivel.register.adapter.StageManager;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.StageCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SelectSchoolActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance. readIntent overwrites it only when extras are
     * present, and loadSchools sends it with every school query.
     */
    public static String areaId;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private StageManager pagerAdapter;
    private FragmentManager fragmentManager;
    private List<StuStage> stages;
    private boolean isFromSetting;
    /**
     * Filled as stage responses arrive. The LinkedHashMap keeps load order, and its size compared
     * with stages tells loadSchools when every stage has been fetched.
     */
    private Map<StuStage, List<School>> schoolsByStage;

    public SelectSchoolActivity() {
        this.schoolsByStage = new LinkedHashMap<StuStage, List<School>>();
        this.isFromSetting = false;
    }

    /**
     * For a teacher account, keeps only the stages whose name equals the "name" of some object in
     * the cached stage JSON, in enum order. The full list comes back when the JSON is empty, no
     * stage matches, the account is not a teacher or anything throws. For example, JSON naming two
     * of four stages leaves those two.
     */
    private List<StuStage> filterStagesByRole(final List<StuStage> allStages) {
        List<StuStage> stuStages = allStages;
        try {
            final AcountInfo2 vaInfo = AccountInfoCache.getInstance().getAccountInfo(this.getContext());
            if (vaInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
                final String stageJson = StageCache.getInstance().getStageJsonClean(this.getContext());
                if (stageJson.length() > 0) {
                    final JSONArray jsonAry = new JSONArray(stageJson);
                    if (jsonAry.length() > 0) {
                        final List<StuStage> stages = new ArrayList<StuStage>();
                        for (final StuStage stage : allStages) {
                            for (int i = 0; i < jsonAry.length(); ++i) {
                                if (stage.getName().equals(jsonAry.getJSONObject(i).get("name"))) {
                                    stages.add(stage);
                                    break;
                                }
                            }
                        }
                        if (stages.size() > 0) {
                            stuStages = stages;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return stuStages;
    }

    /**
     * Sets a result only when a school was chosen or in setting mode. The result code is always 0,
     * and callers read the "selected" extra instead. In setting mode even a back press reports
     * "selected" false, and SelectCityActivity answers that by closing as well.
     */
    private void finishWithResult(final boolean selected) {
        if (selected || this.isFromSetting) {
            final Intent rData = this.getIntent();
            rData.putExtra("selected", selected);
            this.setResult(0, rData);
            this.finish();
        } else {
            this.finish();
        }
    }

    private void readIntent() {
        final Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            SelectSchoolActivity.areaId = bundle.getString("areaId", "");
            this.isFromSetting = bundle.getBoolean("isFromSetting", false);
        }
    }

    private void initViews() {
        final ImageButton img_btn_left = (ImageButton) this.findViewById(R.id.image_btn_left);
        final Button btn_right = (Button) this.findViewById(R.id.btn_right);
        img_btn_left.setVisibility(View.VISIBLE);
        btn_right.setVisibility(View.VISIBLE);
        if (!this.isFromSetting) {
            btn_right.setText(R.string.next);
        } else {
            btn_right.setText(R.string.save);
        }
        img_btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        final TextView textView = (TextView) this.findViewById(R.id.title);
        textView.setText(R.string.select_school);
        this.tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tab_indicator);
    }

    /**
     * Stages are filtered before the adapter is built, so the tabs and the school queries cover
     * the same list. The waiting indicator stays up until every stage is loaded or a request
     * fails.
     */
    private void loadStages() {
        this.fragmentManager = this.getSupportFragmentManager();
        this.viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        this.stages = Arrays.asList(StuStage.values());
        this.stages = this.filterStagesByRole(stages);
        this.viewPager.setOffscreenPageLimit(0);
        this.pagerAdapter = new StageManager(this, this.stages);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.showWaiting(R.string.waiting);
        this.loadSchools(0, this.stages.get(0));
    }

    private void submit() {
        School selSchool = this.pagerAdapter.getSelectedSchool();
        if (selSchool != null && !TextUtils.isEmpty(selSchool.schoolId)) {
            // In registration mode the school is cached for later steps; a teacher then goes to
            // ChoseSubjectActivity and anyone else to SelectClassActivity with the school id.
            // Setting mode skips the cache and waits for SelectClassActivity's result.
            if (!this.isFromSetting) {
                SchoolCache.getInstance().saveSchool(this.getContext(), selSchool);
                if (AccountInfoCache.getInstance().getAccountInfo(this).isTeacher(AccountInfoCache.getInstance().getAccountInfo(
                        this).getJiaoyuka())) {
                    Intent intent = new Intent(SelectSchoolActivity.this, ChoseSubjectActivity.class);
                    startActivity(intent);
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putString("school_id", selSchool.schoolId);
                    this.openActivity(SelectClassActivity.class, bundle);
                }
            } else {
                final Intent intent = new Intent(this, SelectClassActivity.class);
                intent.putExtra("school_id", selSchool.schoolId);
                intent.putExtra("isFromSetting", this.isFromSetting);
                this.startActivityForResult(intent, 0);
            }
        } else {
            this.showToast("请选择学校");
        }
    }

    /**
     * Fetches schools one stage per call, each response starting the next call, until
     * schoolsByStage holds every stage. With three stages the calls go 0, 1, 2, then (2 + 1) % 3 =
     * 0. By then the map has three entries, so that last call shows the pages instead of querying
     * again. Only the success listener continues the chain, so an error stops it.
     */
    public void loadSchools(final int i, final StuStage stage) {
        if (this.schoolsByStage.size() == this.stages.size()) {
            this.hideWaiting();
            // Old pages and views are cleared before the full map is handed over, and the tab
            // strip is bound only after the adapter has its schools.
            this.pagerAdapter.clearPages();
            this.viewPager.removeAllViews();
            this.pagerAdapter.setSchools(this.schoolsByStage);
            this.tabStrip.setViewPager(this.viewPager);
            this.viewPager.setCurrentItem(0);
        } else {
            final Response.Listener<List<School>> listener = new Response.Listener<List<School>>() {
                public void onSchoolsLoaded(final List<School> response) {
                    // Storing the response under its stage before the next call is what lets the
                    // size check above eventually pass.
                    if (SelectSchoolActivity.this.pagerAdapter != null) {
                        SelectSchoolActivity.this.schoolsByStage.put(stage, response);
                        final int index = (i + 1) % SelectSchoolActivity.this.stages.size();
                        SelectSchoolActivity.this.loadSchools(index, SelectSchoolActivity.this.stages.get(index));
                    }
                }

                @Override
                public void onResponse(List<School> response) {
                    onSchoolsLoaded(response);
                }
            };
            RegisterApi.querySchools(this.getContext(), SelectSchoolActivity.areaId, stage.getCode(), listener, this.errorListener);
        }
    }

    /**
     * Passes SelectClassActivity's reply up the chain through finishWithResult.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 0 && data != null) {
            final boolean selected = data.getExtras().getBoolean("selected", false);
            this.finishWithResult(selected);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.image_btn_left: {
                this.finishWithResult(false);
                break;
            }
            case R.id.btn_right: {
                this.submit();
                break;
            }
        }
    }

    /**
     * readIntent must run before initViews, which labels the button from isFromSetting, and before
     * loadStages, whose queries use areaId.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        this.setContentView(R.layout.act_select_school);
        this.readIntent();
        this.initViews();
        this.loadStages();
    }

    /**
     * Hides the waiting indicator and shows a readable message; no further stage is queried after
     * a failure.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            SelectSchoolActivity.this.hideWaiting();
            String errorMessage = new ErrorMessageHelper().getErrorMessage(SelectSchoolActivity.this.getContext(), error);
            SelectSchoolActivity.this.showToast(errorMessage);
        }
    };
    private Map<StuStage, List<School>> loadedSchools;
}
