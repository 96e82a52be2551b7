/*
 * Edits one whitelist number, or appends a new one, in the list handed over by WhiteListActivity,
 * then sends the whole list to the server. onCreate reads the position, name, mobile, list and
 * student from the intent extras and fills the views. The save button checks the typed number and
 * calls submitNumbers, which changes the list in memory and posts it comma-joined. On success it
 * writes each row locally and closes the screen. Only the student is kept in the saved instance
 * state.
 */
package com.valrivel.lbs.ui.activity;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.WhiteList;

import java.util.List;
import java.util.Map;

/**
 * 上课信息] 设置-白名单编辑号码页面
 */
public class WhiteListEditActivity extends BaseActivity {
    List<WhiteList> whiteLists;
    private EditText nameEdit;
    private EditText mobileEdit;
    /**
     * Position of the entry being edited; -1 means a new entry to append.
     */
    private int index;
    private String name;
    private String mobile;
    private LbsDataManager database;
    private PingAnTongUserTable student;

    /**
     * Joins the same way as the list screen: ["111","222"] gives "111,222", and a null or empty
     * list gives "".
     */
    private String joinNumbers(List<WhiteList> whiteLists) {
        String result = "";
        if (whiteLists != null && whiteLists.size() > 0) {
            for (WhiteList whiteList : whiteLists) {
                result += whiteList.getNumber() + ",";
            }
        }
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private void initViews() {

        nameEdit = ((EditText) findViewById(R.id.name));

        nameEdit.setText(name);
        mobileEdit = ((EditText) findViewById(R.id.mobile));
        mobileEdit.setText(mobile);

        ((TextView) findViewById(R.id.title)).setText(this.getResources()
                .getString(R.string.whitelist_set));

        ((TextView) findViewById(R.id.title)).setText(this.getResources()
                .getString(R.string.whitelist_set)
                + "("
                + student.getCardname()
                + ")");

        ((Button) findViewById(R.id.btn_setting_right2))
                .setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_setting_right2))
                .setText(R.string.action_area_save);
        ((Button) findViewById(R.id.btn_setting_right2))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // An empty field and a value that DateUtil2.isPhoneNumber rejects both
                            // show the same check_number_tip; only a number that passes both
                            // checks is submitted.
                            mobile = mobileEdit.getText().toString();
                            if (TextUtils.isEmpty(mobile)) {
                                Toast.makeText(
                                        WhiteListEditActivity.this,
                                        R.string.check_number_tip,
                                        Toast.LENGTH_SHORT).show();

                            } else if (!DateUtil2.isPhoneNumber(mobile)) {
                                Toast.makeText(
                                        WhiteListEditActivity.this,
                                        R.string.check_number_tip,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                submitNumbers();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    private void submitNumbers() {
        // A request error only shows the error toast and leaves the screen open for another try.
        Response.ErrorListener erroListerner = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(WhiteListEditActivity.this,
                        ErrorHelper.getErrorMessage(WhiteListEditActivity.this, error),
                        Toast.LENGTH_LONG).show();

            }
        };
        Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>() {

            @Override
            public void onResponse(ResultBean result) {

                // Rows are written locally and the screen closes only on success. On failure the
                // in-memory change remains, and an appended number is edited in place on further
                // presses.
                if (result.isSucceed()) {
                    // Each row is upserted and nothing is cleared first; the list screen rewrites
                    // the table from the server when it resumes.
                    for (WhiteList list : whiteLists) {
                        database.insertOrUpdate(WhiteList.class, list);
                    }
                    Toast.makeText(WhiteListEditActivity.this,
                            R.string.whitelist_save_hint, Toast.LENGTH_SHORT)
                            .show();
                    WhiteListEditActivity.this.finish();
                }
            }
        };
        Map<String, String> paras = new ArrayMap<String, String>();
        // Editing index 1 of ["111","222"] with mobile "333" sends "111,333". With index -1,
        // ["111"] plus "222" sends "111,222" and index becomes 1.
        if (index >= 0) {
            for (int i = 0; i < whiteLists.size(); i++) {
                if (i == index) {
                    whiteLists.get(i).setNumber(mobile);

                }
            }
        } else {
            // A new row carries the student's card id and user id, so the local upsert on success
            // stores it for this card.
            WhiteList whiteList = new WhiteList();
            whiteList.setNumber(mobile);
            whiteList.setCardid(student.getCardid());
            whiteList.setUserId(student.getUserId());
            whiteLists.add(whiteList);
            index = whiteLists.size() - 1;
        }
        paras.put("data", joinNumbers(whiteLists));
        // No card id is set here; the request relies on the id that WhiteListActivity last set on
        // the shared client.
        LbsHttpClient.getInstance().addWhiteList(WhiteListEditActivity.this,
                paras, listener, erroListerner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_whitelist_edit);
        super.initTitleBar();
        database = LbsDataManager.getInstance(this);
        // Without extras, every field stays null and index stays 0, yet initViews still reads the
        // student's card name, so the screen must be started with them.
        if (getIntent().getExtras() != null) {
            index = getIntent().getExtras().getInt("index");
            name = getIntent().getExtras().getString("name");
            mobile = getIntent().getExtras().getString("mobile");
            whiteLists = (List<WhiteList>) getIntent().getSerializableExtra(
                    "whitelist");
            student = (PingAnTongUserTable) getIntent().getSerializableExtra(
                    "student");
        }

        initViews();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the student is kept. Index, mobile and the list come back from the launching
        // intent's extras in onCreate, which runs before the restore.
        outState.putSerializable("stusave", student);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable) savedInstanceState
                .getSerializable("stusave");
    }
}
