/*
 * Shows the signed-in user's profile, lets the user edit single fields, and uploads a new header
 * image. onResume reloads the user from UserDbUtil, fills the text views and loads the header
 * picture. Each field row opens UserProEditActivity with one extra naming the field to edit. The
 * header row starts a screen for a result, and the returned file is uploaded in two chained
 * requests. FileUploadApi sends the file, and its response is passed to
 * AccountApi.updateHeaderImage. The parsed User from that second call is saved locally, copied
 * into t_friend and shown in the header view.
 */
package com.ralnodor.hdketang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.upload.FileUploadApi;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.parser.UserParser;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.exception.DataParseError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的-基本资料>个人基本信息
 *
 */
public class UserInfoActivity extends BaseActivity {
    /**
     * Set on every onResume from UserDbUtil.getCurrentUser; the click handlers read it, so they
     * rely on onResume having run first.
     */
    private User User;
    private ImageLoader imageLoader;
    /**
     * Starts empty and is replaced only when the launching intent carries extras.
     */
    private String preview="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_info);
        if(getIntent().getExtras() != null) {
            this.preview = getIntent().getStringExtra("preview");
        }
        imageLoader = ImageLoader.getInstance();
        initViews();
    }

    private void initViews () {
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if(backBtn!=null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfoActivity.this.finish();
                }
            });
        }
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.my_info));
        // The result of this request (code 0) comes back to onActivityResult, which expects a
        // "filename" extra holding a local file path.
        findViewById(R.id.layout_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(UserInfoActivity.this, ExitFromSettings.class);
                startActivityForResult(intent, 0);
            }
        });
        findViewById(R.id.layout_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
                // Each row sends exactly one extra, so UserProEditActivity can tell which field is
                // being edited; a null value is replaced by the key name so the extra is still
                // non-null, e.g. an unset nickname sends "nick_name" = "nick_name".
                if (User.getNickName() != null) {
                    intent.putExtra("nick_name", User.getNickName());
                } else {
                    intent.putExtra("nick_name", "nick_name");
                }
                startActivity(intent);

            }
        });
        findViewById(R.id.layout_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
                if (User.getGender() != null) {
                    intent.putExtra("gender", User.getGender());
                } else {
                    intent.putExtra("gender", "gender");
                }
                startActivity(intent);

            }
        });
        // This row edits the add-friend verification setting, shown in R.id.right by onResume.
        findViewById(R.id.layout_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
                if (User.getVerifyState() != null) {
                    intent.putExtra("verify_state", User.getVerifyState());
                } else {
                    intent.putExtra("verify_state", "verify_state");
                }
                startActivity(intent);

            }
        });
        findViewById(R.id.layout_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
                if (User.getSign() != null) {
                    intent.putExtra("sign", User.getSign());
                } else {
                    intent.putExtra("sign", "sign");
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data is handled; requestCode is not consulted.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String fileName = (String) data.getExtras().get("filename");
            Logger.logInfo(fileName);
            File file = new File(fileName);
            // 上传头像
            Map<String, String> params = new HashMap<>();
            // The file path is used as the parameter name, the parameter value and the key of the
            // file part.
            params.put(fileName, fileName);
            Map<String, File> files = new HashMap();
            files.put(fileName, file);
            uploadFiles(params, files);
        }
    }

    private void uploadFiles(Map<String, String> params, Map<String, File> files) {
        final ProgressDialog progressDialog = new ProgressDialog(UserInfoActivity.this, 3);
        progressDialog.setMessage(getString(R.string.waiting));
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Shared by the second request and by parse failures in successListener, so every later
        // failure closes the dialog and shows a message the same way.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String msg = new ErrorMessageHelper().getErrorMessage(getActivityContext(), error);
                showMessage(msg);
            }
        };

        // Handles the response of the second request (updateHeaderImage). It parses it into a
        // User, stores that User locally and mirrors the new image URL into t_friend. It then
        // shows the image, built from the backup address plus the relative URL.
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                progressDialog.dismiss();
                try {
                    UserParser parser = new UserParser();
                    User user = parser.parseUser(result);
                    // 存储本地
                    UserDbUtil.updateUser(getActivityContext(), user);
                    // Each single quote in the URL is doubled so it stays inside the SQL string
                    // literal; String.valueOf writes "null" when the URL is null.
                    AppDatabase.getInstance(UserInfoActivity.this).sqlExecSQL("update t_friend set header_image_url='"+String.valueOf(user.getHeader_image_url()).replace("'", "''")+"' where f_id="+UserDbUtil.getCurrentUser(UserInfoActivity.this).getUserId());
                    String imgUrl = AppConfig.getInstance().getBackupAddress() + user.getHeader_image_url();
                    imageLoader.displayImage(imgUrl, (ImageView) findViewById(R.id.header), DisplayOptions.sampledOptionsForPlaceholder(R.drawable.f_default_header));
                } catch (DataParseError e) {
                    e.printStackTrace();
                    // DataParseError is passed to the VolleyError listener, so a bad response is
                    // reported like a network error.
                    errorListener.onErrorResponse(e);
                }
            }
        };

        // Handles failure of the first request (the file upload) and also the synchronous failure
        // caught below.
        Response.ErrorListener onErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String msg = new ErrorMessageHelper().getErrorMessage(getActivityContext(), error);
                showMessage(msg);
            }
        };
        // Chains the requests: the raw upload response is handed unchanged to updateHeaderImage,
        // and the progress dialog stays open until that second call ends.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                AccountApi.updateHeaderImage(UserInfoActivity.this, result, successListener, errorListener);
            }
        };

        // FileUploadApi.uploadFiles can throw VolleyError before any request is sent; it is routed
        // to onErrorListener so the dialog is still dismissed.
        try {
            FileUploadApi.uploadFiles(UserInfoActivity.this, params, files, listener, onErrorListener);
        } catch (VolleyError exception) {
            exception.printStackTrace();
            onErrorListener.onErrorResponse(exception);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes values saved by UserProEditActivity, which writes
        // through UserDbUtil, appear when the user returns here.
        User = UserDbUtil.getCurrentUser(UserInfoActivity.this);
        if (User != null) {
            ((TextView) findViewById(R.id.register_name)).setText(User.getRegisterName());
            ((TextView) findViewById(R.id.mobile)).setText(User.getMobile());
            ((TextView) findViewById(R.id.real_name)).setText(User.getRealName()!=null? User.getRealName():"");
            ((TextView) findViewById(R.id.nickname)).setText(User.getNickName()!=null?User.getNickName() : "还没设置昵称");
            // Only the exact string "1" means verification is required; any other value, null
            // included, shows the "not required" text.
            if("1".equals(User.getVerifyState()))
                ((TextView) findViewById(R.id.right)).setText("别人加我需要验证");
            else
                ((TextView) findViewById(R.id.right)).setText("别人加我不需要验证");
            ((TextView) findViewById(R.id.sign)).setText(User.getSign());
            // Built through getImageAddress here, while the upload path concatenates the backup
            // address; the two also use different placeholder drawables.
            String imgUrl = AppConfig.getInstance().getImageAddress(User.getHeader_image_url());
            imageLoader.displayImage(imgUrl, (ImageView) findViewById(R.id.header), DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head));
        }
    }
}
