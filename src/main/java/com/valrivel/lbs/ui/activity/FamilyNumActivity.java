/*
 * Shows the three family phone numbers of one card holder, passed in as the "student" extra, and
 * keeps them in step with the server. onCreate first draws the rows from the local store through
 * setupViews, then loadFamilyNums fetches the server list. On success, saveFamilyNumber writes
 * each entry into the local store and setupViews redraws the rows. On failure the rows are redrawn
 * from local data and an error toast is shown. Tapping a row opens FamilyNumEditActivity, and a
 * RESULT_OK reply carrying need_update starts the fetch again. Stored rows are keyed by the label
 * string, so both screens must use the same string resources for a slot.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.FamilyNumBean;
import com.valrivel.lbs.datafactory.bean.FamilyNumListBean;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

public class FamilyNumActivity extends BaseActivity {
    /**
     * Request code shared by all three row taps; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Bound in setupViews; saveFamilyNumber writes into them, so they must be bound before a
     * server response arrives, which onCreate's call order ensures.
     */
    TextView parentPhone1View, parentPhone2View, parentPhone3View, parentPhone4View;
    private LbsDataManager dbManager;
    /**
     * Card holder whose numbers are shown; its card type picks the label set, and its card id and
     * user id are stamped on every stored row.
     */
    private PingAnTongUserTable student;

    /**
     * 0代表爸爸，1代表妈妈，2代表家中
     */
    private void saveFamilyNumber(FamilyNumBean one) {
        // Card type 0 stores rows under dad/mom/home and every other card type under the
        // numbered dianhua labels. Type 0, 1 and 2 map to the first, second and third slot.
        if (student.getCardtype() != 0) {
            // The label starts as dianhua1_tip; a type outside 0..2 writes no stored row and
            // changes no view.
            String lable = getString(R.string.dianhua1_tip);
            if (one.getType() == 0) {
                lable = getString(R.string.dianhua1_tip);
                parentPhone1View.setText(one.getMobile());
            } else if (one.getType() == 1) {
                lable = getString(R.string.dianhua2_tip);
                parentPhone2View.setText(one.getMobile());
            } else if (one.getType() == 2) {
                lable = getString(R.string.dianhua3_tip);
                parentPhone3View.setText(one.getMobile());
            } else {
                return;
            }
            // Reuses the row already stored for this student and label when there is one, so a
            // repeated sync rewrites that row; null means no row yet, and a new one is built.
            FamilyNum familyNum = dbManager.getFamilyNum(student, lable);
            if (familyNum == null) {
                familyNum = new FamilyNum();
            }
            // These fields are set on reused rows too, so a row always carries the current
            // student's ids and the label it was looked up by.
            familyNum.setCardid(student.getCardid());
            familyNum.setUserid(student.getUserId());
            familyNum.setName(lable);
            familyNum.setNumber(one.getMobile());
            dbManager.insertOrUpdate(FamilyNum.class, familyNum);
        } else {
            // Card type 0 uses the dad, mom and home labels for slots 0, 1 and 2.
            String lable;
            if (one.getType() == 0) {
                lable = getString(R.string.dad_tip);
                parentPhone1View.setText(one.getMobile());
            } else if (one.getType() == 1) {
                lable = getString(R.string.mom_tip);
                parentPhone2View.setText(one.getMobile());
            } else if (one.getType() == 2) {
                lable = getString(R.string.home_tip);
                parentPhone3View.setText(one.getMobile());
            } else {
                return;
            }
            FamilyNum familyNum = dbManager.getFamilyNum(student, lable);
            if (familyNum == null) {
                familyNum = new FamilyNum();
            }
            familyNum.setCardid(student.getCardid());
            familyNum.setUserid(student.getUserId());
            familyNum.setName(lable);
            familyNum.setNumber(one.getMobile());
            dbManager.insertOrUpdate(FamilyNum.class, familyNum);
        }
    }

    private void setupViews() {
        // The student is read from the launch intent on every call, including each redraw after a
        // sync.
        student = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
        // Any exception inside the setup is only printed, and the steps after it are skipped.
        try {

            final String cardname = student.getCardname();
            ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.familynum_set) + "(" + cardname + ")");
            // Card type 0 shows dad, mom and home rows; every other card type takes the else
            // branch with numbered rows.
            if (student.getCardtype() == 0) {
                ((TextView) findViewById(R.id.lable)).setText(R.string.dad_tip);
                ((TextView) findViewById(R.id.lable2)).setText(R.string.mom_tip);
                ((TextView) findViewById(R.id.lable3)).setText(R.string.home_tip);
                // Captured as finals when the rows are built, and the click listeners use these
                // values. This is why setupViews runs again after each sync: it gives the
                // listeners the new numbers.
                final FamilyNum dadNumber = dbManager.getFamilyNum(student, getString(R.string.dad_tip));
                final FamilyNum momNumber = dbManager.getFamilyNum(student, getString(R.string.mom_tip));
                final FamilyNum homeNumber = dbManager.getFamilyNum(student, getString(R.string.home_tip));
                parentPhone1View = (TextView) findViewById(R.id.dianhua1);
                parentPhone2View = (TextView) findViewById(R.id.dianhua2);
                parentPhone3View = (TextView) findViewById(R.id.dianhua3);
                // Cleared first so a slot with no stored row shows empty text, not text left from
                // an earlier build.
                parentPhone1View.setText("");
                parentPhone2View.setText("");
                parentPhone3View.setText("");
                if (dadNumber != null)
                    parentPhone1View.setText(dadNumber.getNumber());
                if (momNumber != null) {
                    parentPhone2View.setText(momNumber.getNumber());
                }
                if (homeNumber != null) {
                    parentPhone3View.setText(homeNumber.getNumber());
                }

                // Each row opens the editor with its label, the student and the current number. An
                // empty string is sent when no row is stored, so the editor never gets a null
                // mobile extra from here.
                findViewById(R.id.dianhua1_rl).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent1 = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent1.putExtra("lablename", getString(R.string.dad_tip));
                        intent1.putExtra("student", student);
                        if (dadNumber != null) {
                            intent1.putExtra("mobile", dadNumber.getNumber());
                        } else {
                            intent1.putExtra("mobile", "");
                        }
                        // The reply arrives in onActivityResult tagged with REQUEST_CODE.
                        FamilyNumActivity.this.startActivityForResult(intent1, REQUEST_CODE);
                    }
                });
                findViewById(R.id.dianhua2_rl).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent1 = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent1.putExtra("lablename", getString(R.string.mom_tip));
                        intent1.putExtra("student", student);
                        if (momNumber != null) {
                            intent1.putExtra("mobile", momNumber.getNumber());
                        } else {
                            intent1.putExtra("mobile", "");
                        }
                        FamilyNumActivity.this.startActivityForResult(intent1, REQUEST_CODE);
                    }
                });
                findViewById(R.id.dianhua3_rl).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent1 = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent1.putExtra("lablename", getString(R.string.home_tip));
                        intent1.putExtra("student", student);
                        if (homeNumber != null) {
                            intent1.putExtra("mobile", homeNumber.getNumber());
                        } else {
                            intent1.putExtra("mobile", "");
                        }
                        FamilyNumActivity.this.startActivityForResult(intent1, REQUEST_CODE);
                    }
                });

            } else {
                ((TextView) findViewById(R.id.qingqing_tv_tip)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.lable)).setText(R.string.dianhua1_tip);
                ((TextView) findViewById(R.id.lable2)).setText(R.string.dianhua2_tip);
                ((TextView) findViewById(R.id.lable3)).setText(R.string.dianhua3_tip);
                ((RelativeLayout) findViewById(R.id.dianhua4_rl)).setVisibility(View.GONE);
                // For numbered cards the hint text is hidden and the fourth row is removed,
                // leaving three slots keyed by the dianhua labels.
                final FamilyNum dianhua1 = dbManager.getFamilyNum(student, getString(R.string.dianhua1_tip));
                final FamilyNum dianhua2 = dbManager.getFamilyNum(student, getString(R.string.dianhua2_tip));
                final FamilyNum dianhua3 = dbManager.getFamilyNum(student, getString(R.string.dianhua3_tip));
                parentPhone1View = (TextView) findViewById(R.id.dianhua1);
                parentPhone2View = (TextView) findViewById(R.id.dianhua2);
                parentPhone3View = (TextView) findViewById(R.id.dianhua3);
                // A slot with no stored row shows empty text.
                if (dianhua1 != null)
                    parentPhone1View.setText(dianhua1.getNumber());
                else
                    parentPhone1View.setText("");
                if (dianhua2 != null) {
                    parentPhone2View.setText(dianhua2.getNumber());
                } else {
                    parentPhone2View.setText("");
                }
                if (dianhua3 != null) {
                    parentPhone3View.setText(dianhua3.getNumber());
                } else {
                    parentPhone3View.setText("");
                }
                // Same editor launch as the type-0 rows, but keyed by the dianhua labels, which
                // saveFamilyNumber and the editor also match on.
                findViewById(R.id.dianhua1_rl).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent1 = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent1.putExtra("lablename", getString(R.string.dianhua1_tip));
                        intent1.putExtra("student", student);
                        if (dianhua1 != null) {
                            intent1.putExtra("mobile", dianhua1.getNumber());
                        } else {
                            intent1.putExtra("mobile", "");
                        }
                        FamilyNumActivity.this.startActivityForResult(intent1, REQUEST_CODE);
                    }
                });
                findViewById(R.id.dianhua2_rl).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent1 = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent1.putExtra("lablename", getString(R.string.dianhua2_tip));
                        intent1.putExtra("student", student);
                        if (dianhua2 != null) {
                            intent1.putExtra("mobile", dianhua2.getNumber());
                        } else {
                            intent1.putExtra("mobile", "");
                        }
                        FamilyNumActivity.this.startActivityForResult(intent1, REQUEST_CODE);
                    }
                });
                findViewById(R.id.dianhua3_rl).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent1 = new Intent(FamilyNumActivity.this, FamilyNumEditActivity.class);
                        intent1.putExtra("lablename", getString(R.string.dianhua3_tip));
                        intent1.putExtra("student", student);
                        if (dianhua3 != null) {
                            intent1.putExtra("mobile", dianhua3.getNumber());
                        } else {
                            intent1.putExtra("mobile", "");
                        }
                        FamilyNumActivity.this.startActivityForResult(intent1, REQUEST_CODE);
                    }
                });

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFamilyNums() {
        // On a request error the rows are still rebuilt from whatever the local store holds, then
        // the message from ErrorHelper is shown.
        Response.ErrorListener ErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                setupViews();
                Toast.makeText(FamilyNumActivity.this, ErrorHelper.getErrorMessage(FamilyNumActivity.this, error), Toast.LENGTH_LONG).show();
            }
        };
        Response.Listener<FamilyNumListBean> listener = new Response.Listener<FamilyNumListBean>() {

            // Stores every returned entry and then rebuilds the views. An empty list saves
            // nothing, and the rows are redrawn from the rows already stored.
            private void handleFamilyNumList(FamilyNumListBean response) {
                Log.d("debug", " tag: " + response.getData().size());
                for (FamilyNumBean one : response.getData()) {
                    saveFamilyNumber(one);
                }
                setupViews();
            }

            @Override
            public void onResponse(FamilyNumListBean response) {
                handleFamilyNumList(response);
            }
        };
        // The card id is set on the shared client before the list request is issued, and this
        // order is kept.
        LbsHttpClient.getInstance().setCardId(student.getCardid());
        LbsHttpClient.getInstance().getFamilyNumList(this, null, listener, ErrorListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                if (data.getExtras().getBoolean("need_update")) {
                    loadFamilyNums();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_familynum);
        dbManager = LbsDataManager.getInstance(this);
        setupViews();
        super.initTitleBar();
        loadFamilyNums();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("stusave", student);
    }
}
