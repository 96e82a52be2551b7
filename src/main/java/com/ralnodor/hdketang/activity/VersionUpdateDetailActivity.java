/*
 * Shows whether a newer app version exists and downloads and installs it. showVersionInfo compares
 * the UxinVersion passed in the intent with the installed version code. Only when it is newer does
 * it wire the download button and load the release notes. startDownload streams the APK on a
 * background thread into the app file directory. The thread reports each step through sendProgress
 * to the main-thread handler, which updates the button and starts the installer once the file is
 * complete. The field totalSize is shared by both threads.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.entity.UxinVersion;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.AppInfo;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DownloadInfo;
import com.ralnodor.hdketang.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VersionUpdateDetailActivity extends BaseActivity {
    private String apkPath;
    /**
     * Read from the "uxinVersion" extra in showVersionInfo; the download button and the release
     * notes both depend on it.
     */
    private UxinVersion version;
    private Button downloadButton;
    private WebView webView;
    private Context context;

    /**
     * Written by the download thread from the response content length and read by the handler to
     * compute percentages; reset to 0 after a finished download.
     */
    int totalSize = 0;

    /**
     * These codes travel in DownloadInfo's total field, which this class uses as a state marker
     * rather than a byte count.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_DONE = 2;
    private static final int STATE_FAILED = 3;

    /**
     * Created as a field while the activity is built on the main thread, so its messages run there
     * and can touch downloadButton.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message whose obj is not a DownloadInfo leaves this null and is ignored.
            DownloadInfo downloadInfo = null;
            try {
                downloadInfo = (DownloadInfo) msg.obj;
            } catch (Exception ex) {
            }

            if (downloadInfo != null) {
                switch (downloadInfo.getTotal()) {
                    case STATE_IDLE:
                        downloadButton.setText("正在下载");
                        break;
                    case STATE_DOWNLOADING:
                        // The multiply is done in long to avoid int overflow: 512000 bytes of a
                        // 1024000-byte file gives 512000 * 100 / 1024000 = 50.
                        int percent = (int) (downloadInfo.getProgress() * 100L / totalSize);
                        // Clamped because the bytes read can exceed a content length that was
                        // reported too small.
                        if (percent > 100) {
                            percent = 100;
                        }

                        downloadButton.setText("已下载：" + percent + "%");
                        break;
                    case STATE_DONE:
                        // Changes only the snapshot copy, not the download thread's object.
                        downloadInfo.setProgress(0);
                        totalSize = 0;
                        downloadButton.setText("下载完成");
                        downloadButton.setEnabled(true);

                        try {
                            // The name already holds the built path; building it again keeps the
                            // same file name after the last slash, so the same path results.
                            String fileName = buildApkPath(downloadInfo.getName());
                            installApk(fileName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        break;
                    case STATE_FAILED:
                        downloadButton.setText("下载失败，请重试");
                        downloadButton.setEnabled(true);
                        break;
                }
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Copies the name, state and progress into a new object so the handler reads a fixed value
     * while the thread keeps changing its own DownloadInfo.
     */
    private void sendProgress(DownloadInfo msg) {
        try {
            DownloadInfo snapshot = new DownloadInfo();
            snapshot.setName(msg.getName());
            snapshot.setTotal(msg.getTotal());
            snapshot.setProgress(DateUtil2.toInt(msg.getProgress()));
            Message message = Message.obtain();
            message.obj = snapshot;
            handler.sendMessage(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disables the button so a second download cannot start; only the DONE and FAILED states
     * enable it again.
     */
    private void startDownload(final String url) {
        downloadButton.setText("正在下载");
        downloadButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setName(url);
                try {
                    URL ur = new URL(downloadInfo.getName());
                    URLConnection urlConnection = ur.openConnection();
                    // 请求不压缩的数据
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection.connect();
                    inputStream = urlConnection.getInputStream();
                    // A content length below 1, including the -1 reported when it is unknown,
                    // fails the download before any file is created.
                    totalSize = urlConnection.getContentLength();
                    if ((totalSize < 1) || (inputStream == null)) {
                        downloadInfo.setTotal(STATE_FAILED);
                        sendProgress(downloadInfo);
                        return;
                    }

                    // The first message shows "downloading" before any bytes arrive.
                    downloadInfo.setTotal(STATE_IDLE);
                    downloadInfo.setProgress(0);
                    sendProgress(downloadInfo);

                    // The file is named after the last path segment of the URL, so an earlier
                    // download with the same name is overwritten.
                    outputStream = new FileOutputStream(buildApkPath(downloadInfo.getName()));

                    // One progress message is posted for every read of up to 1024 bytes.
                    byte[] buffer = new byte[1024];

                    int count = 0;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                        downloadInfo.setProgress(count + DateUtil2.toInt(downloadInfo.getProgress()));
                        downloadInfo.setTotal(STATE_DOWNLOADING);
                        sendProgress(downloadInfo);
                    }

                    inputStream.close();
                    inputStream = null;

                    outputStream.close();
                    // The name is swapped from the URL to the local file path before the DONE
                    // message is sent.
                    downloadInfo.setName(buildApkPath(downloadInfo.getName()));
                    downloadInfo.setTotal(STATE_DONE);
                    sendProgress(downloadInfo);

                } catch (Exception ex) {
                    downloadInfo.setTotal(STATE_FAILED);
                    sendProgress(downloadInfo);
                    ex.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private String buildApkPath(String url) {
        return FileUtils.getMyFileDir(this) + File.separator + url.substring(url.lastIndexOf("/") + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.version_update_detail);
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (backBtn != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 从首页进入则返回首页
                    Bundle data = getIntent().getExtras();
                    // When the caller marked the "from" extra as "launcher", LauncherActivity is
                    // started before this screen closes.
                    if (data != null && DateUtil2.nullToEmpty(data.getString("from")).equals("launcher")) {
                        startActivity(new Intent(VersionUpdateDetailActivity.this, LauncherActivity.class));
                    }
                    VersionUpdateDetailActivity.this.finish();
                }
            });
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        downloadButton = (Button) findViewById(R.id.button_lijigengxin);

        showVersionInfo();

    }

    /**
     * Does nothing without extras. Otherwise a version_id above the installed code, e.g. 12
     * against 11, shows the new version and enables the download. An equal or lower id hides the
     * button and shows the current version name.
     */
    private void showVersionInfo() {
        Bundle data = getIntent().getExtras();
        String appVersionName = AppInfo.getVersionName(this);
        int appVersionCode = AppInfo.getVersionCode(this);
        if (data != null) {
            version = (UxinVersion) data.get("uxinVersion");
            if (version != null && version.getVersion_id() > appVersionCode) {
                ((TextView) findViewById(R.id.version_tip)).setText("已有新版本：" + version.getVersion_no());
                downloadButton.setEnabled(true);
                bindEvents();
            } else {
                ((TextView) findViewById(R.id.title)).setText("版本更新");
                ((TextView) findViewById(R.id.version_tip)).setText("暂无新版本，当前版本:" + appVersionName);
                downloadButton.setVisibility(View.GONE);
            }
        }
    }

    private void bindEvents() {

        ((TextView) findViewById(R.id.title)).setText("版本更新");

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (version == null) {
                    Toast.makeText(VersionUpdateDetailActivity.this, "检查失败，请稍候重试...", Toast.LENGTH_SHORT).show();

                } else {
                    // The regex "\\\\" matches one backslash, so a download_url such as
                    // "apk\app.apk" becomes "apk/app.apk".
                    String downLoadUrl = (AppConfig.getInstance().getBackupAddress() + version.getDownload_url())
                            .replaceAll("\\\\", "/");
                    startDownload(downLoadUrl);
                }

            }
        });
        // The release notes page is loaded from the backup address plus the version's release_url.
        webView = (WebView) findViewById(R.id.webview);
        if (version != null) {
            String noteUrl = AppConfig.getInstance().getBackupAddress() + version.getRelease_url();
            webView.loadUrl(noteUrl);
        }
    }

    /**
     * 安装apk
     */
    private void installApk(String path) {

        try {
            // A null or empty path only shows a toast and opens no installer.
            if (path == null || path.equals("")) {
                Toast.makeText(this, "请下载", Toast.LENGTH_SHORT).show();
                return;
            }

            startActivity(createInstallIntent(path, "application/vnd.android.package-archive"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Views the local file as an APK through a file Uri; FLAG_ACTIVITY_NEW_TASK starts the
     * installer in a task of its own.
     */
    private Intent createInstallIntent(String fileName, String urlTypeName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File apkFile = new File(fileName);
        intent.setDataAndType(Uri.fromFile(apkFile), urlTypeName);

        return intent;
    }

}
