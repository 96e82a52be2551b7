/*
 * Edits the mobile number and remark of one parent contact in a student's card family list, then
 * saves the whole list. The list arrives as a serializable "parents" extra with the edited index
 * in "pos", and is copied into FamilyNumEntity objects whose ids come from each entry's order. On
 * save the input is checked, the chosen entry is updated, entries with id "0" are dropped, and the
 * list is sent with CardInfoApi.setFamilyInfo. That call uses the login account as the student id
 * and the cached card number. initViews must run before loadFamilyData, which fills the edit
 * fields.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.card.CardInfoApi;
import com.ralnodor.hdketang.entity.FamilyNumAllEntity;
import com.ralnodor.hdketang.entity.FamilyNumEntity;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改家长信息
 */
public class FamilyModifyActivity extends BaseActivity {

    private String studentId;
    private EditText remarkEdit,telEdit;
    private Context context;
    private List<FamilyNumEntity> familyNums = new ArrayList<>();
    /**
     * Index into familyNums of the entry being edited, read from the "pos" extra; it defaults to
     * 0.
     */
    private int position = 0;

    /**
     * Counted in characters after trimming, and an empty remark is allowed.
     */
    private static final int MAX_REMARK_LENGTH = 15;

    @SuppressLint("NewApi")
    private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.title_set_family);
        ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        if (leftButton != null) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView saveBtn = (TextView) findViewById(R.id.save_btn_right);
        if (saveBtn != null) {
            saveBtn.setVisibility(View.VISIBLE);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveFamily();
                }
            });
        }
        remarkEdit = (EditText) findViewById(R.id.et_remark);
        telEdit = (EditText) findViewById(R.id.et_tel);
    }

    private void loadFamilyData() {
        if(getIntent().getExtras() == null){
            return;
        }
        Bundle bundle = getIntent().getExtras();
        position = bundle.getInt("pos");
        List<FamilyNumAllEntity> familyNumAllEntities = (List<FamilyNumAllEntity>) bundle.getSerializable("parents");

        // Each entry keeps its order as a string id, so an entry with order 0 gets id "0" and is
        // dropped on save unless it is the one being edited.
        for(FamilyNumAllEntity familyNumAllEntity:familyNumAllEntities){
            familyNums.add(new FamilyNumEntity(String.valueOf(familyNumAllEntity.getOrder()),
                    familyNumAllEntity.getParent_mobile(),familyNumAllEntity.getRemark()));
        }
        remarkEdit.setText(familyNums.get(position).getRemark());
        telEdit.setText(familyNums.get(position).getMobile());
    }

    private void saveFamily() {
        // Without cached card info cardNo stays null, and the save stops at the student check with
        // an error toast.
        String cardNo = null;
        StudentCardInfo studentCardInfo = UserCache.loadStudentCardInfo();
        if( studentCardInfo != null) {
            cardNo = studentCardInfo.getCard_no();
        }

        String remark = remarkEdit.getText().toString().trim();
        String tel = telEdit.getText().toString().trim();
        // The checks run in order and only the first failure is shown. The number must be 8 to 15
        // characters and pass DateUtil2.isPhoneNumber, so "1234567" fails on length alone. The
        // remark length is checked next, then the card number, a non-empty list and a student id.
        if (TextUtils.isEmpty(tel) || tel.length() < 8 || tel.length() > 15 || !DateUtil2.isPhoneNumber(tel)) {
            showToast(R.string.scm_errorinfo_tel);
        } else if (!TextUtils.isEmpty(remark) && remark.length() > MAX_REMARK_LENGTH) {
            showToast(R.string.scm_errorinfo_toolong);
        } else if (TextUtils.isEmpty(cardNo) || familyNums == null || familyNums.size() == 0 || TextUtils.isEmpty(studentId)) {
            showToast(R.string.scm_errorinfo_stu);
        } else {
            if (position < familyNums.size()) {
                // The edited entry's id is rewritten to its 1-based position, which also keeps it
                // out of the id "0" filter below. For example, with orders [1, 0] and pos 1, the
                // ids start as "1" and "0", the edit sets the second one to "2", and both entries
                // are sent.
                familyNums.get(position).setId(String.valueOf(position+1));
                familyNums.get(position).setMobile(tel);
                familyNums.get(position).setRemark(remark);
            }
            // The iterator's remove lets entries be dropped while walking the list without a
            // concurrent modification error.
            Iterator<FamilyNumEntity> it = familyNums.iterator();
            while (it.hasNext()) {
                if ("0".equals(it.next().getId())) {
                    it.remove();
                }
            }
            CardInfoApi.setFamilyInfo(context, studentId, cardNo, familyNums, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The screen closes with a success toast only when the reply is JSON with a
                    // "status" object. A reply without it leaves the screen open with no message,
                    // and unparseable text shows the parse error toast.
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject != null && jsonObject.has("status")) {
                            JSONObject status = jsonObject.getJSONObject("status");
                            Logger.logInfo("setFamilyInfo ok: " + status.getString("code") + "->" + status.getString("message"));
                            showToast(R.string.scm_modify_ok);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(R.string.parse_error);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMsg = new ErrorMessageHelper().getMessage(context, error);
                    Logger.logError("getFamilyInfo error: " + errorMsg);
                    showToast(errorMsg);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_family_modify);
        context = this;
        studentId = UserCache.getLoginAccount();
        initViews();
        loadFamilyData();
    }
}
