/*
 * Lists the people already activated under the cached mobile number and lets the user continue to
 * city selection. onCreate sets up the title bar, the right button and an empty
 * AccountListAdapter, then starts QueryLoginUserTask. That task shows a progress dialog, fetches
 * the SSO queryLoginUser endpoint through doInBackground, and in onPostExecute parses the reply as
 * a JSON array into the adapter. A failure shows a toast instead.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.CommonType;
import com.ralnodor.hdketang.util.ApiClient;
import com.ralnodor.hdketang.util.DialogHelper;
import com.valrivel.http.ServerResponse;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.register.adapter.AccountListAdapter;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.DomainCache;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * 显示当前手机号已激活的人员列表
 */
public class SuccessActUserActivity extends BaseActivity implements RightButtonBinder {
    protected CommonType commonType;
    /**
     * The adapter is created in setupViews and filled by the task's showResult, so setupViews has
     * to run before the task starts.
     */
    private AccountListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.act_register_successact);
        ((TextView) findViewById(R.id.title)).setText(R.string.registerchenggongjihuotip);
        setupViews();

        //查询当前手机号是否已经有激活的人员。
        new QueryLoginUserTask().execute(new String[0]);
    }

    private void setupViews() {
        initTitleBar();

        bindRightButton();
        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new AccountListAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindRightButton() {
        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setText(getString(R.string.next));
        btnRight.setVisibility(View.VISIBLE);

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), SelectCityActivity.class));
            }
        });
    }

    /**
     * FixedAsyncTask is used as a raw type, so doInBackground takes Object[] and the result
     * travels as Object, which is cast back to ServerResponse in onPostExecute.
     */
    private class QueryLoginUserTask extends FixedAsyncTask{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogHelper.getInstance().showProgress(getContext(), getContext().getResources().getString(R.string.loadingtip));
        }

        protected ServerResponse queryLoginUser(String... userName) {

            ServerResponse serverResponse = new ServerResponse();

            try {

                String baseUrlStr= DomainCache.getInstance().getDomain(getContext()).getSso_url();
                // The mobile is URL-encoded as UTF-8 after String.valueOf, so a null mobile is
                // sent as the text "null". The timestamp makes each request URL unique.
                baseUrlStr += "/sso/interface/queryLoginUser.jsp?q="+ URLEncoder.encode(String.valueOf(AccountInfoCache.getInstance().getAccountInfo(getContext()).getMobile()), "UTF-8")+"&loginUsertype=student&timestamp=" + System.currentTimeMillis() + "&rtnAll=1";

                String content = ApiClient.fetchRaw(getContext(), baseUrlStr);

                serverResponse.setSuccess(true);
                serverResponse.setData(content);
            } catch (Exception e) {
                e.printStackTrace();
                serverResponse.setSuccess(false);
                serverResponse.setData(getString(R.string.loadingerrortip));
            }

            return serverResponse;
        }

        protected void showResult(ServerResponse result) {
            try {
                // The dialog is dismissed first so that it closes even if parsing fails.
                DialogHelper.getInstance().dismissProgress();

                if (result.isSuccess()) {
                    // A successful body must be a JSON array; anything else throws and ends in the
                    // parse_error toast.
                    JSONArray jsonArray = new JSONArray(result.getData());
                    adapter.setData(jsonArray);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), result.getData(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), R.string.parse_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryLoginUser((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((ServerResponse) o);
        }
    }

}
