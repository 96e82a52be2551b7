/*
 * Lists a student card's whitelist numbers and keeps a local table in step with the server. Each
 * onResume requests the list, stores it through saveWhiteList and reloads the table on
 * WhiteListLoadTask, whose result becomes both the whiteLists field and the adapter data; on a
 * request error the table is shown as it is. Adding and editing hand the whole list plus a
 * position (-1 for a new entry) to WhiteListEditActivity. Long-press deletion blanks one entry and
 * sends the full comma-joined list back to the same endpoint.
 */
package com.valrivel.lbs.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.http.ErrorHelper;
import com.valrivel.lbs.http.LbsHttpClient;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.bean.WhiteListBean;
import com.valrivel.lbs.datafactory.bean.WhiteListListBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.WhiteList;
import com.valrivel.lbs.ui.adapter.WhiteListAdapter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 上课信息] 设置-白名单列表页面
 */
public class WhiteListActivity extends BaseActivity {
    protected ListView listView;
    protected WhiteListAdapter adapter;
    /**
     * Mirrors the adapter's data after each load. Positions from the list view index straight into
     * it, so it must stay in the same order as the adapter.
     */
    List<WhiteList> whiteLists;
    private PingAnTongUserTable student;
    private LbsDataManager database;

    /**
     * Clears the table, then walks the server entries with a 1-based position: for 3 entries it
     * looks up rows 1, 2 and 3. A new row is built from the student and the entry's mobile only
     * when no row exists at that position; a row that is found is written back as it was.
     */
    private void saveWhiteList(List<WhiteListBean> beans) {
        database.clearTable("whitelist");
        for (int i = 0; i < beans.size(); i++) {
            WhiteList list = database.getWhiteList(student, i + 1);
            if (list == null) {
                list = new WhiteList();
                list.setUserId(student.getUserId());
                list.setCardid(student.getCardid());
                list.setNumber(beans.get(i).getMobile());
            }
            database.insertOrUpdate(WhiteList.class, list);
        }
    }

    private void loadWhiteList() {
        // Both outcomes end with WhiteListLoadTask, so the list shown comes from the local table.
        // After a response that table holds the fresh server data; after an error it holds
        // whatever it had before.
        Response.ErrorListener erroListerner = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new WhiteListLoadTask().execute();
                Toast.makeText(WhiteListActivity.this,
                        ErrorHelper.getErrorMessage(WhiteListActivity.this, error),
                        Toast.LENGTH_LONG).show();

            }
        };
        Response.Listener<WhiteListListBean> whiteListListener = new Response.Listener<WhiteListListBean>() {

            @Override
            public void onResponse(WhiteListListBean whiteList) {

                // An empty server list shows the nothingtv hint and any entry hides it. The check
                // runs before saving, so the hint reflects the server's answer rather than the
                // table.
                if (whiteList.getData().size() < 1) {
                    findViewById(R.id.nothingtv).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.nothingtv).setVisibility(View.GONE);
                }
                saveWhiteList(whiteList.getData());
                new WhiteListLoadTask().execute();

            }
        };
        // The card id is set on the singleton client just before the request, because the client
        // carries it between calls and WhiteListEditActivity sends its update without setting it.
        LbsHttpClient.getInstance().setCardId(student.getCardid());
        LbsHttpClient.getInstance().getWhiteList(this, null, whiteListListener,
                erroListerner);

    }

    /**
     * Replaces the table's contents with exactly the given list, in list order. It is used after a
     * delete so the removed entry leaves the table too.
     */
    private void saveLocalWhiteList(List<WhiteList> whiteLists) {
        database.clearTable("whitelist");
        for (WhiteList list : whiteLists) {
            database.insertOrUpdate(WhiteList.class, list);
        }

    }

    /**
     * Joins the numbers with commas and trims the last comma: ["111","222"] gives "111,222", a
     * blanked middle entry in ["111","","333"] gives "111,,333", and a null or empty list gives
     * "".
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

    /**
     * Blanks the entry at index in place and sends the whole list through addWhiteList, so the
     * server receives the full list with an empty slot rather than a delete of one number. For
     * example, deleting index 1 of ["111","222","333"] sends "111,,333".
     */
    private void deleteWhiteList(final int index) {
        Response.ErrorListener erroListerner = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a request error the task reloads the table; its rows replace the in-memory
                // list and so undo the blanked number.
                new WhiteListLoadTask().execute();
                Toast.makeText(WhiteListActivity.this,
                        ErrorHelper.getErrorMessage(WhiteListActivity.this, error),
                        Toast.LENGTH_LONG).show();

            }
        };
        Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>() {

            @Override
            public void onResponse(ResultBean result) {

                if (result.isSucceed()) {
                    // Order: the blanked entry is dropped from the list shown, then the table is
                    // rewritten from that list.
                    whiteLists.remove(index);
                    saveLocalWhiteList(whiteLists);
                    adapter.setData(whiteLists);
                    adapter.notifyDataSetChanged();

                } else {
                    // A rejected delete also reloads from the table, discarding the blank, before
                    // the failure toast.
                    new WhiteListLoadTask().execute();
                    Toast.makeText(WhiteListActivity.this, "删除失败",
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        if (whiteLists != null && whiteLists.size() > 0) {
            for (int i = 0; i < whiteLists.size(); i++) {
                // Only the entry at index is touched. An index outside the list changes nothing,
                // and the unchanged list is still sent.
                if (i == index) {
                    whiteLists.get(i).setNumber("");

                }
            }
        }
        String para = joinNumbers(whiteLists);
        Log.d("debug", " para: " + para);
        Map<String, String> paras = new ArrayMap<String, String>();
        paras.put("data", para);

        LbsHttpClient.getInstance().setCardId(student.getCardid());
        LbsHttpClient.getInstance().addWhiteList(WhiteListActivity.this, paras,
                listener, erroListerner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_whitelist);
        super.initTitleBar();

        // The database must be obtained here, before onResume starts the first load task that
        // reads from it.
        database = LbsDataManager.getInstance(this);

        // The "student" extra must be present: the title below and every request read the card
        // name, card id and user id from it.
        final Intent intent1 = getIntent();
        if (intent1.hasExtra("student")) {
            student = (PingAnTongUserTable) intent1
                    .getSerializableExtra("student");
        }
        super.initTitleBar();
        ImageButton addImageView = ((ImageButton) findViewById(R.id.image_btn_right));
        addImageView.setVisibility(View.VISIBLE);
        addImageView.setImageResource(R.drawable.ico_action);
        addImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // Allows at most five entries: at five or more the add button only shows the
                    // hint toast. Index -1 and an empty name and mobile tell the editor to add a
                    // new entry.
                    if (adapter.getData().size() >= 5) {
                        Toast.makeText(WhiteListActivity.this,
                                R.string.whitelist_set_hint, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(WhiteListActivity.this,
                                WhiteListEditActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", -1);
                        bundle.putString("name", "");
                        bundle.putString("mobile", "");
                        bundle.putSerializable("whitelist",
                                (Serializable) whiteLists);
                        bundle.putSerializable("student", student);
                        intent.putExtras(bundle);
                        // The editor works on the list it reads from the intent, and this screen
                        // shows the outcome through the reload in onResume.
                        WhiteListActivity.this.startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView = (ListView) findViewById(R.id.list);

        TextView studentNameTv = ((TextView) findViewById(R.id.title));
        String studentName = student.getCardname();
        studentNameTv.setText(this.getResources().getString(
                R.string.whitelist_set)
                + "(" + studentName + ")");
        adapter = new WhiteListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                    long position) {
                try {
                    // The list position is passed as index, which the editor uses to replace that
                    // entry in its list; no name extra is sent on this path.
                    final WhiteList whiteList = (WhiteList) parent
                            .getItemAtPosition(pos);
                    Intent intent = new Intent(WhiteListActivity.this,
                            WhiteListEditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", pos);
                    bundle.putString("mobile", whiteList.getNumber());
                    bundle.putSerializable("whitelist", (Serializable) whiteLists);
                    bundle.putSerializable("student", student);
                    intent.putExtras(bundle);
                    WhiteListActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1,
                                           final int position, long id) {
                WhiteList whiteList = (WhiteList) parent.getItemAtPosition(position);

                // Deletion runs only from the dialog's positive button; the negative button does
                // nothing beyond closing the dialog.
                new AlertDialog.Builder(WhiteListActivity.this)
                        .setTitle("是否删除该记录？")
                        .setPositiveButton(R.string.alert_dialog_del,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        deleteWhiteList(position);

                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                }).create().show();

                // Returning true consumes the long press, so the item click does not also open the
                // editor.
                return true;
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("stusave", student);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable) savedInstanceState
                .getSerializable("stusave");
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate refreshes the list each time the screen comes back
        // to the front, including after the editor closes.
        loadWhiteList();
        super.onResume();
    }

    /**
     * Reads the student's rows from the table in doInBackground and applies them in onPostExecute.
     * It sets the activity's whiteLists field as well as the adapter data, so later deletes and
     * edit intents use the loaded list.
     */
    private class WhiteListLoadTask extends FixedAsyncTask<Void, Void, List<WhiteList>> {

        public WhiteListLoadTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        protected List<WhiteList> queryLocalWhiteList(Void... p1) {
            List<WhiteList> whiteLists = null;
            try {
                // A failed query is logged and yields null, which showWhiteList then passes on as
                // the new list.
                whiteLists = database.getWhiteLists(student);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return whiteLists;
        }

        protected void showWhiteList(List<WhiteList> result) {
            try {
                whiteLists = result;
                adapter.setData(whiteLists);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<WhiteList> doInBackground(Void[] params) {
            return queryLocalWhiteList(params);
        }

        @Override
        protected void onPostExecute(List<WhiteList> params) {
            showWhiteList(params);
        }

    }
}
