/*
 * Builds the "more settings" screen for one student card passed in by the caller, and routes each
 * settings row to its own screen. onCreate sets the layout, resets the FamilyNum and WhiteList
 * tables, and only then wires the views. Most rows forward the same student object under the
 * "student" key. The student field is also saved and restored across recreation, so later clicks
 * still have it.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.SettingFamilyActivity;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.WhiteList;
import com.valrivel.register.activity.ScanActivity;
import com.valrivel.register.cache.BusinessTypeCache;

/**
 * 跟随孩子] 设置页-更多设置
 */
public class SettingMoreActivity extends BaseActivity {

    /**
     * The card whose settings are shown. It is read from the launching intent in setupViews and
     * replaced by the saved copy in onRestoreInstanceState, which runs after onCreate.
     */
    private PingAnTongUserTable student;

    /**
     * 改变表结构
     */
    private void resetTables() {
        LbsDataManager.getInstance(this);
        // Runs on every onCreate: both table classes go to dropTable first and to createTable
        // afterwards, so each table is created again after its drop rather than before it.
        LbsDataManager.getInstance(this).dropTable(FamilyNum.class);
        LbsDataManager.getInstance(this).dropTable(WhiteList.class);

        LbsDataManager.getInstance(this).createTable(FamilyNum.class);
        LbsDataManager.getInstance(this).createTable(WhiteList.class);

    }

    /**
     * Precondition: the launching intent carries a "student" extra, since the title, the card-type
     * label and every forwarded extra read the field set here.
     */
    private void setupViews() {

        final Intent intent1 = getIntent();
        if (intent1.hasExtra("student")) {
            student = (PingAnTongUserTable) intent1
                    .getSerializableExtra("student");
        }
        String studentName = student.getCardname();
        ((TextView) findViewById(R.id.title)).setText(this.getResources()
                .getString(R.string.dulian_set) + "(" + studentName + ")");
        super.initTitleBar();

        findViewById(R.id.dulianka_set_rl).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent();
                        intent.setClass(SettingMoreActivity.this,
                                DuLianKaEditActivity.class);
                        intent.putExtra("student", student);
                        startActivity(intent);
                    }
                });

        // Unlike the other rows, the family-number screen is started with no student extra.
        findViewById(R.id.familynum_set_rl).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent2 = new Intent(SettingMoreActivity.this,
                                SettingFamilyActivity.class);
                        startActivity(intent2);
                    }
                });

        findViewById(R.id.whitelist_set_rl).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent();
                        intent.setClass(SettingMoreActivity.this,
                                WhiteListActivity.class);
                        intent.putExtra("student", student);
                        startActivity(intent);
                    }
                });

        // The mute-mode and monitor rows share this one Intent. Each click sets its own target
        // class and the "student" extra again before starting, so the earlier click's target does
        // not carry over.
        final Intent intent = new Intent();
        // Card type picks the label: 1 shows miandarao_set, 0 shows school_mode_set_title, and any
        // other value keeps the layout's own text. The row opens MuteModeActivity in every case.
        if (student.getCardtype() == 1) {
            ((TextView) findViewById(R.id.miandarao_set_rl_text))
                    .setText(R.string.miandarao_set);
        } else if (student.getCardtype() == 0) {
            ((TextView) findViewById(R.id.miandarao_set_rl_text))
                    .setText(R.string.school_mode_set_title);
        }
        findViewById(R.id.miandarao_set_rl).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        intent.putExtra("student", student);
                        intent.setClass(SettingMoreActivity.this,
                                MuteModeActivity.class);
                        startActivity(intent);

                    }
                });

        // Business type 1 is written to the shared cache while the screen is being set up, before
        // the huanji row that opens ScanActivity can be pressed.
        BusinessTypeCache.getInstance().saveBusinessType(SettingMoreActivity.this, 1);

        findViewById(R.id.huanji_set_rl).setVisibility(View.VISIBLE);

        findViewById(R.id.huanji_set_rl).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        Intent intent = new Intent(SettingMoreActivity.this,
                                ScanActivity.class);
                        // ScanActivity receives "comefrom" = "huanji" and, unlike the other rows,
                        // no student.
                        intent.putExtra("comefrom", "huanji");
                        SettingMoreActivity.this.startActivity(intent);
                    }
                });

        findViewById(R.id.monitor_set_rl).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        intent.putExtra("student", student);
                        intent.setClass(SettingMoreActivity.this,
                                MonitorSwitch.class);
                        startActivity(intent);
                    }
                });

        // 推送历史记录
        findViewById (R.id.rl_msg_record ).setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    Intent intent = new Intent ();
                    // The push-history screen gets the student through a Bundle merged into the
                    // extras, under the same "student" key the other rows set directly.
                    Bundle bundle = new Bundle ();
                    bundle.putSerializable ("student",student);
                    intent.setClass (SettingMoreActivity.this,PushHistoryActivity.class);
                    intent.putExtras (bundle);
                    startActivity (intent);
                }
            });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "stusave", the key that onRestoreInstanceState reads back.
        outState.putSerializable("stusave", student);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so setupViews has already used the intent's student; the value set
        // here is what later clicks forward.
        student = (PingAnTongUserTable) savedInstanceState
                .getSerializable("stusave");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_setting_more);
        // The tables are reset before the views are wired, and both steps come after
        // setContentView because setupViews looks its views up in that layout.
        this.resetTables();
        setupViews();
    }
}
