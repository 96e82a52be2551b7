/*
 * Edits one family number slot for a card holder. onCreate reads the slot label, the current
 * number and the student from the launch extras. On Save, the input must pass
 * DateUtil2.isMobileNumber and must not equal another stored number of the card or the device's
 * own number; only then is it sent. When the server replies with code "1", the number is written
 * locally under the label, RESULT_OK with need_update true is returned, and the screen closes. Any
 * other reply leaves the screen open.
 */
package com.valrivel.lbs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.common.data.LbsPhoneProvider;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import java.util.Map;

public class FamilyNumEditActivity extends BaseActivity {
    private EditText numberInput;
    /**
     * label is the slot key from FamilyNumActivity, and originalNumber is the number shown when
     * the screen opened. newNumber is set on Save and read later by submitNumber and
     * saveLocalNumber.
     */
    private String label, originalNumber, newNumber;

    private PingAnTongUserTable student;
    private LbsDataManager dbManager;

    /**
     * Compares against the three stored numbers for the card type: dianhua labels for type 1, dad,
     * mom and home for type 0, plus the device number. Any other card type always gets false. A
     * missing row gives null, which equals never matches. The slot's own stored number is
     * included, so saving an unchanged number counts as a duplicate. Example: if dad holds number
     * X and X is typed for mom, the result is true.
     */
    private boolean isDuplicateNumber(final String newNumber) {
        // If the device number is unavailable and this is null, the last equals check is simply
        // false.
        String localMobile = LbsPhoneProvider.getInstance().getPhoneNumber(this);
        boolean result = false;
        if (student.getCardtype() == 1) {
            final FamilyNum dianhua1Number = dbManager.getFamilyNum(student, getString(R.string.dianhua1_tip));
            String dianhua1;
            if (dianhua1Number != null) {
                dianhua1 = dianhua1Number.getNumber();
            } else {
                dianhua1 = null;
            }
            final FamilyNum dianhua2Number = dbManager.getFamilyNum(student, getString(R.string.dianhua2_tip));
            String dianhua2;
            if (dianhua2Number != null) {
                dianhua2 = dianhua2Number.getNumber();
            } else {
                dianhua2 = null;
            }
            final FamilyNum dianhua3Number = dbManager.getFamilyNum(student, getString(R.string.dianhua3_tip));
            String dianhua3;
            if (dianhua3Number != null) {
                dianhua3 = dianhua3Number.getNumber();
            } else {
                dianhua3 = null;
            }
            if (newNumber.equals(dianhua1)
                    || newNumber.equals(dianhua2)
                    || newNumber.equals(dianhua3)
                    || newNumber.equals(localMobile)) {
                result = true;
            }
        } else if (student.getCardtype() == 0) {
            final FamilyNum dadItem = dbManager.getFamilyNum(student, getString(R.string.dad_tip));
            String dadNumber = null;
            if (dadItem != null)
                dadNumber = dadItem.getNumber();
            final FamilyNum momItem = dbManager.getFamilyNum(student, getString(R.string.mom_tip));
            String momNumber = null;
            if (momItem != null)
                momNumber = momItem.getNumber();

            final FamilyNum homeItem = dbManager.getFamilyNum(student, getString(R.string.home_tip));
            String homeNumber = null;
            if (homeItem != null)
                homeNumber = homeItem.getNumber();

            if (newNumber.equals(dadNumber)
                    || newNumber.equals(momNumber)
                    || newNumber.equals(homeNumber)
                    || newNumber.equals(localMobile)) {
                result = true;
            }
        }

        return result;
    }

    private void setupViews() {
        numberInput = (EditText) findViewById(R.id.mobile);
        numberInput.setText(originalNumber);
        findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_right)).setText("保存");
        ((Button) findViewById(R.id.btn_right)).setTextSize(14);
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.familynum_set) + "(" + student.getCardname() + ")");
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Kept in a field because the network callback and saveLocalNumber read it
                    // after this handler returns.
                    newNumber = numberInput.getText().toString();
                    // A bad format shows a short toast and a duplicate shows a long one; in both
                    // cases nothing is sent.
                    if (!DateUtil2.isMobileNumber(newNumber)) {
                        Toast.makeText(FamilyNumEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (isDuplicateNumber(newNumber)) {
                        Toast.makeText(FamilyNumEditActivity.this, R.string.samenumtip, Toast.LENGTH_LONG).show();
                    } else {
                        submitNumber();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void submitNumber() {
        Response.ErrorListener ErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(FamilyNumEditActivity.this, ErrorHelper.getErrorMessage(FamilyNumEditActivity.this, error), Toast.LENGTH_LONG).show();
            }
        };
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

            private void handleCodeMessage(CodeMessage codeMessage) {
                // Only code "1" counts as success. Any other code shows nothing, saves nothing and
                // keeps the screen open.
                if (codeMessage.getCode().equals("1")) {
                    Toast.makeText(FamilyNumEditActivity.this, codeMessage.getMessage(), Toast.LENGTH_LONG).show();
                    // The local row is written before returning, so if FamilyNumActivity's reload
                    // fails, its fallback redraw already shows the new number.
                    saveLocalNumber();
                    Intent intent = new Intent(FamilyNumEditActivity.this, FamilyNumActivity.class);
                    // need_update true is the flag FamilyNumActivity checks before reloading.
                    intent.putExtra("need_update", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onResponse(CodeMessage response) {
                handleCodeMessage(response);
            }
        };
        // All six keys are sent. The slot matching the label gets the new and old numbers, and the
        // other two slots get empty strings; for example, mom or dianhua2 fills only the parent2
        // pair. A label matching none of the six strings leaves the map empty, and it is still
        // sent.
        Map<String, String> params = new ArrayMap<String, String>();
        Log.d("debug", "lable:" + label);
        if (getString(R.string.dianhua1_tip).equals(label) || getString(R.string.dad_tip).equals(label)) {
            params.put("parent1ContactNumber", newNumber);
            params.put("parent1ContactNumberOld", originalNumber);
            params.put("parent2ContactNumber", "");
            params.put("parent2ContactNumberOld", "");
            params.put("parent3ContactNumber", "");
            params.put("parent3ContactNumberOld", "");
        } else if (getString(R.string.dianhua2_tip).equals(label) || getString(R.string.mom_tip).equals(label)) {
            params.put("parent1ContactNumber", "");
            params.put("parent1ContactNumberOld", "");
            params.put("parent2ContactNumber", newNumber);
            params.put("parent2ContactNumberOld", originalNumber);
            params.put("parent3ContactNumber", "");
            params.put("parent3ContactNumberOld", "");
        } else if (getString(R.string.dianhua3_tip).equals(label) || getString(R.string.home_tip).equals(label)) {
            params.put("parent1ContactNumber", "");
            params.put("parent1ContactNumberOld", "");
            params.put("parent2ContactNumber", "");
            params.put("parent2ContactNumberOld", "");
            params.put("parent3ContactNumber", newNumber);
            params.put("parent3ContactNumberOld", originalNumber);
        }
        LbsHttpClient.getInstance().sendStudentMobile(this, params, listener, ErrorListener);
    }

    private void saveLocalNumber() {
        // Updates the row stored under this label when there is one, otherwise builds a new row
        // with the student's ids.
        FamilyNum familyNum = dbManager.getFamilyNum(student, label);
        if (familyNum == null) {
            familyNum = new FamilyNum();
        }
        familyNum.setCardid(student.getCardid());
        familyNum.setUserid(student.getUserId());
        familyNum.setName(label);
        familyNum.setNumber(newNumber);
        dbManager.insertOrUpdate(FamilyNum.class, familyNum);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_familynum_edit);
        dbManager = LbsDataManager.getInstance(this);
        // The extras keys lablename, mobile and student must match the ones FamilyNumActivity puts
        // into its intent; without extras the three fields stay null.
        if (getIntent().getExtras() != null) {
            label = getIntent().getExtras().getString("lablename");
            originalNumber = getIntent().getExtras().getString("mobile");
            student = (PingAnTongUserTable) getIntent().getExtras().getSerializable("student");
        }
        setupViews();
        super.initTitleBar();
    }

}
