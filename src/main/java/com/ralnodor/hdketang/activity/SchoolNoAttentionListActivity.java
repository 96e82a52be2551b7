/*
 * Lists school accounts (SnSchool) with pull-to-refresh. Each onResume and each pull starts
 * FetchSchoolNoTask, which posts the encrypted current user id to the server; a response with code
 * 1 is parsed, shown and saved as the new contents of the snschool table, and anything else makes
 * LoadSchoolNoTask show the rows already stored. While the screen is started, a broadcast whose
 * state is "haveSchoolNoMessage" also reloads from the table. Tapping an item opens either the
 * school's message list or its detail screen; a long press deletes that school's send logs and
 * reloads the list.
 */
package com.ralnodor.hdketang.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.SchoolAdapter;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.config.HttpConfig;
import com.ralnodor.hdketang.contact.SchoolManager;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.SendLogDao;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 已关注学校号列表Activity
 */
public class SchoolNoAttentionListActivity extends BaseActivity implements
    PullToRefreshBase.OnRefreshListener<ListView> {

  PullToRefreshListView refreshListView;
  ListView listView;
  private SchoolAdapter adapter;
  private TextView emptyView;
  /**
   * Registered in onStart and unregistered in onStop, so only broadcasts that arrive while the
   * screen is started are handled.
   */
  private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getExtras() != null) {
        String state = intent.getExtras().getString("state");
        if (state != null && state.equals("haveSchoolNoMessage")) {
          // Reloads from the local table, not the server.
          new LoadSchoolNoTask().execute(new String[0]);
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If any setup step throws, the remaining steps, including initViews, are skipped, and the
    // exception is only printed.
    try {
      setContentView(R.layout.act_schoolnolist);
      super.initTitleBar();
      TextView title = (TextView) findViewById(R.id.title);
      title.setText(getResources().getString(R.string.xuexiaohao));
      ((ImageButton) findViewById(R.id.image_btn_right)).setVisibility(View.VISIBLE);
      ((ImageButton) findViewById(R.id.image_btn_right)).setImageResource(R.drawable.ico_action);

      ((ImageButton) findViewById(R.id.image_btn_right)).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Logger.logInfo((Object) "group chat...");

          // 群聊
          Bundle bundle = new Bundle();
          bundle.putString("title", "发消息");
          // The message type travels as the string "9", not as an int extra.
          bundle.putString("message_type", Integer.toString(9));
          Intent i = new Intent(SchoolNoAttentionListActivity.this, SchoolNoSearchActivity.class);
          i.putExtras(bundle);
          startActivity(i);


        }
      });

      // 空界面提示
      emptyView = (TextView) findViewById(R.id.tip);
      emptyView.setText(R.string.school_no_noattentiontip);

      // initViews creates the adapter that showSchools uses, so the tasks depend on it having run.
      initViews();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
    // A pull fetches from the server; handleResponse calls onRefreshComplete to end the pull
    // animation.
    new FetchSchoolNoTask().execute(new String[0]);
  }

  /**
   * Replaces the adapter's data and sets the tip view as the list's empty view, so the tip appears
   * whenever the list is empty.
   */
  private void showSchools(List<SnSchool> schools) {
    adapter.setSchools(schools);
    adapter.notifyDataSetChanged();
    refreshListView.setEmptyView(emptyView);
  }

  @Override
  protected void onResume() {
    // Fetching on every resume means the list is refreshed when the user returns from the screens
    // opened from it.
    super.onResume();
    //刷新
    new FetchSchoolNoTask().execute(new String[0]);
  }

  private class FetchSchoolNoTask extends FixedAsyncTask {

    /**
     * Returns null if anything throws, including building the parameters for the current user;
     * handleResponse then falls back to the local table.
     */
    protected ServerResponse fetchFromServer(String... params) {
      ServerResponse response = null;

      try {
        HashMap<String, String> postParams = new HashMap<String, String>();
        // The user id is encrypted through AppConfig before it is posted.
        postParams.put("userId", AppConfig.getInstance().encryptString(UserDbUtil.getCurrentUser(
            SchoolNoAttentionListActivity.this).getUserId()));
        BaseApi baseApi = new BaseApi();
        String url = baseApi.getApiUrl(SchoolNoAttentionListActivity.this, R.string.url_schoolno_getAllAttentionSchoolNo);
        HttpRequester requester = HttpRequester.getInstance();
        response = requester
            .post(SchoolNoAttentionListActivity.this, url, postParams, HttpConfig.TIMEOUT_MS);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return response;
    }

    protected void handleResponse(ServerResponse response) {
      try {
        // The dialog and the refresh animation are stopped first, so they end even if parsing
        // throws.
        DialogHelper.getInstance().dismissProgress();
        refreshListView.onRefreshComplete();
        // Code 1 is success. The list is shown before the table is cleared and refilled. Any other
        // code, or no response at all (the request failed), loads the cached rows instead.
        if (response != null && response.getCode() == 1) {
          List<SnSchool> schools = new ArrayList<SnSchool>();
          JSONArray resultArray = new JSONArray(response.getBody());
          schools = SchoolManager.getInstance().parseSchools(resultArray);
          showSchools(schools);

          // Deletes every stored row and then inserts the fresh list, so the table holds only the
          // latest server result.
          AppDatabase.getInstance(SchoolNoAttentionListActivity.this).sqlExecSQL("delete from snschool");
          AppDatabase.getInstance(SchoolNoAttentionListActivity.this).insert(SnSchool.class, schools);
        } else {
          new SchoolNoAttentionListActivity.LoadSchoolNoTask().execute(new String[0]);//从本地库里面加载
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // FixedAsyncTask works with raw Object arrays; the callers pass new String[0], so this cast
      // succeeds.
      return fetchFromServer((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      handleResponse((ServerResponse) result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    try {
      // If registration throws, the exception is only printed and the screen simply receives no
      // broadcasts.
      registerReceiver(stateReceiver, new IntentFilter(
          ActivityHelper.ACTION_CHAT_LIST
      ));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    try {
      unregisterReceiver(stateReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initViews() {

    refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
    // Only pulling down from the top of the list triggers onRefresh.
    refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    refreshListView.setOnRefreshListener(this);

    listView = refreshListView.getRefreshableView();
    ImageLoader imageLoader = ImageLoader.getInstance();
    // With both flags set to false, image loading is not paused while scrolling or flinging.
    listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, null));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SnSchool e = (SnSchool) parent.getItemAtPosition(position);
        // An isAttention value of 1 opens the message list and any other value opens the detail
        // screen; for example, "1" opens the message list and "0" opens the detail screen.
        if (StringUtil.parseInt(e.getIsAttention()) == 1) {
          Intent i = new Intent(SchoolNoAttentionListActivity.this, SchoolNoMessageListActivity.class);
          i.putExtra("snschool", e);
          startActivity(i);
        } else {
          Intent i = new Intent(SchoolNoAttentionListActivity.this, SchoolNoDetailActivity.class);
          i.putExtra("snschool", e);
          startActivity(i);

        }

      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final SnSchool school = (SnSchool) adapterView.getItemAtPosition(position);
        new AlertDialog.Builder(SchoolNoAttentionListActivity.this).setTitle("是否删除该记录？")
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                SendLogDao logDao = new SendLogDao();
                // Deletes the send logs for this school id, then reloads the list from the local
                // table rather than from the server.
                logDao.deleteLogsBySchool(SchoolNoAttentionListActivity.this, school.getSchoolId());
                new SchoolNoAttentionListActivity.LoadSchoolNoTask().execute(new String[0]);
              }
            }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        }).create().show();
        // Returning true consumes the long press, so it does not also trigger a normal item click.
        return true;
      }
    });
    adapter = new SchoolAdapter(this);
    listView.setAdapter(adapter);
  }

  protected class LoadSchoolNoTask extends FixedAsyncTask {

    /**
     * Loads every stored SnSchool row with an unfiltered query builder; on an exception it returns
     * null, which is still passed on to showSchools.
     */
    protected List<SnSchool> loadFromDatabase(String... usernames) {
      List<SnSchool> schools = null;
      try {
        QueryBuilder builder = AppDatabase.getInstance(SchoolNoAttentionListActivity.this)
            .getQueryBuilder(SnSchool.class);
        schools = AppDatabase.getInstance(SchoolNoAttentionListActivity.this)
            .queryList(SnSchool.class, builder);

      } catch (Exception e) {
        e.printStackTrace();
      }
      return schools;
    }

    protected void onSchoolsLoaded(List<SnSchool> schools) {
      showSchools(schools);
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // The cast works because the callers pass new String[0].
      return loadFromDatabase((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      onSchoolsLoaded((List<SnSchool>) result);
    }
  }


}
