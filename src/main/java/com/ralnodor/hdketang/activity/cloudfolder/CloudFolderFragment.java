/*
 * Shows a cloud folder in two levels, course directories and then the resource files of one
 * directory, and downloads the checked files one after another behind a progress dialog. Picking a
 * course version loads its directories, and tapping a directory swaps in the resource adapter and
 * loads that directory's files into the shared fileList. The presenter answers through the
 * CloudFolderView callbacks: a URL request comes back through onUploadPath or onUploadPathRetry,
 * the download then runs, and its finish posts message 1 to the handler. That message calls
 * syncNext, which requests the next unsynced file. The level field decides whether a row tap opens
 * a directory or toggles a file's check mark.
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.CourseDirectoryAdapter;
import com.ralnodor.hdketang.adapter.CourseVersionAdapter;
import com.ralnodor.hdketang.adapter.LocalFileAdapter;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.module.cloudfolder.mvp.CloudFolderModel;
import com.ralnodor.hdketang.module.cloudfolder.mvp.CloudFolderPresenter;
import com.ralnodor.hdketang.module.cloudfolder.mvp.CloudFolderView;
import com.ralnodor.hdketang.entity.CourseDirectoryEntity;
import com.ralnodor.hdketang.entity.CourseVersionEntity;
import com.ralnodor.hdketang.entity.CourseVersionResult;
import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.entity.FileListWapper;
import com.ralnodor.hdketang.entity.PCEventEntity;
import com.ralnodor.hdketang.util.FileDownloader;
import com.ralnodor.hdketang.util.FileUtils;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.widget.UploadProgressDialog;
import com.ralnodor.hdketang.widget.VersionPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFolderFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, CloudFolderView {
    private Activity activity;
    private LinearLayout bottomLayout;
    private CourseDirectoryAdapter directoryAdapter;
    private FileInfo currentFile;
    private PullToRefreshListView refreshList;
    private LocalFileAdapter resourceAdapter;
    private CloudFolderPresenter presenter;
    private TextView selectAllText;
    private UploadProgressDialog progressDialog;
    private RelativeLayout switchLayout;
    private TextView switchText;
    private VersionPopupWindow versionPopup;
    private CourseVersionResult versionResult;
    private TextView versionText;
    private CourseVersionAdapter versionAdapter;
    private ListView listView;
    /**
     * Its items list is the same list given to resourceAdapter in initList, so clearing or loading
     * items here changes the resource rows once notifyDataSetChanged runs. Its selectItems list
     * holds the checked entries that the sync walks.
     */
    private FileListWapper<FileInfo> fileList = new FileListWapper<>();
    /**
     * A single shared downloader instance; its save path is reset before each download in
     * uploadFile, and the cancel button calls cancel on it.
     */
    private FileDownloader uploadManager = FileDownloader.getInstance();
    /**
     * Starts at DIRECTORY; a directory tap moves it to RESOURCE, and applyVersion sets it back to
     * DIRECTORY.
     */
    private ViewLevel level = ViewLevel.DIRECTORY;
    // 0: close the progress dialog, 1: continue with the next selected file
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (CloudFolderFragment.this.progressDialog.isShowing()) {
                        CloudFolderFragment.this.progressDialog.dismiss();
                        break;
                    }
                    break;
                case 1:
                    CloudFolderFragment.this.syncNext();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private enum ViewLevel {
        DIRECTORY,
        RESOURCE
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Overwrites the value already set in onCreateView, which runs earlier; the cast throws
        // ClassCastException unless the host is a CloudFolderActivity.
        this.activity = (CloudFolderActivity) getActivity();
        // The presenter is created after onCreateView, so the list, adapters and dialog already
        // exist when its callbacks arrive.
        this.presenter = new CloudFolderPresenter(new CloudFolderModel(), this);
    }

    @Override
    public void onDataChanged(boolean dataChanged) {
        refreshResources();
    }

    private void showVersionPopup(Activity activity) {
        // The popup is built once and reused; its adapter and item listener are set again on each
        // show.
        if (this.versionPopup == null) {
            this.versionPopup = new VersionPopupWindow(activity, null);
        }
        this.versionPopup.setAdapter(this.versionAdapter);
        this.versionPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Storing the picked index before applyVersion matters, because applyVersion reads
                // the entity at getCurIndex.
                CloudFolderFragment.this.versionPopup.dismiss();
                CloudFolderFragment.this.versionResult.setCurIndex(position);
                CloudFolderFragment.this.applyVersion();
            }
        });
        this.versionPopup.show(activity.findViewById(R.id.ll_switch));
    }

    /**
     * Requires the host activity to be a BaseFragmentActivity, which supplies the toast.
     */
    private void showMessage(String message) {
        ((BaseFragmentActivity) this.activity).showToast(message);
    }

    private void initList() {
        // With pulls disabled, the list never calls onRefresh from a user gesture.
        this.refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        this.refreshList.setOnRefreshListener(this);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean newState = false;
                if (CloudFolderFragment.this.level == ViewLevel.DIRECTORY) {
                    // Row positions are one ahead of adapter indexes, so position 1 maps to item
                    // 0.
                    CourseDirectoryEntity t = (CourseDirectoryEntity) CloudFolderFragment.this.directoryAdapter.getItem(position - 1);
                    // Old entries are cleared before the load so they do not stay mixed with the
                    // new directory's files.
                    CloudFolderFragment.this.fileList.items.clear();
                    CloudFolderFragment.this.refreshList.setAdapter(CloudFolderFragment.this.resourceAdapter);
                    CloudFolderFragment.this.presenter.loadResources(t.code, CloudFolderFragment.this.fileList);
                    CloudFolderFragment.this.bottomLayout.setVisibility(View.VISIBLE);
                    CloudFolderFragment.this.level = ViewLevel.RESOURCE;
                } else if (CloudFolderFragment.this.level == ViewLevel.RESOURCE) {
                    FileInfo folder = (FileInfo) CloudFolderFragment.this.resourceAdapter.getItem(position - 1);
                    // Flips the check mark: a checked file becomes unchecked and an unchecked one
                    // becomes checked.
                    if (!folder.isChecked()) {
                        newState = true;
                    }
                    folder.setChecked(newState);
                    // Keeps selectItems in step with the item's own flag, which the sync reads.
                    CloudFolderFragment.this.fileList.selectOne(newState, folder);
                    CloudFolderFragment.this.refreshResources();
                }
            }
        });
        this.versionAdapter = new CourseVersionAdapter(this.activity);
        this.directoryAdapter = new CourseDirectoryAdapter(this.activity);
        // Passes fileList.items itself, so later changes to that list show up in this adapter.
        this.resourceAdapter = new LocalFileAdapter(this.activity, this.fileList.items);
    }

    private void uploadFile(final String url) {
        // The local save path is the URL's file name, decoded.
        String fileName = FileUtils.getFileNameFromUrl(url);
        this.uploadManager.setSavePath(FileUtils.decodeUrl(fileName));
        this.uploadManager.download(this.activity, url, new FileDownloader.DownloadListener2() {
            @Override
            public void onLengthReceived(int length) {
                if (CloudFolderFragment.this.progressDialog != null) {
                    // Sizes are kept in KB: a length of 2097152 bytes gives a totalSize of 2048; a
                    // length under 1024 gives 0.
                    CloudFolderFragment.this.progressDialog.totalSize = length / 1024;
                    CloudFolderFragment.this.progressDialog.setProgress(0);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (CloudFolderFragment.this.progressDialog != null) {
                    CloudFolderFragment.this.progressDialog.currentSize = progress / 1024;
                    // For example, 524288 bytes received with a totalSize of 2048 gives a
                    // currentSize of 512 and p = 512*100/2048 = 25. The 100L does the multiply in
                    // long, and a totalSize of 0 yields 0 so there is no division by zero.
                    int p = CloudFolderFragment.this.progressDialog.totalSize > 0 ? (int) ((CloudFolderFragment.this.progressDialog.currentSize * 100L) / CloudFolderFragment.this.progressDialog.totalSize) : 0;
                    CloudFolderFragment.this.progressDialog.setProgress(p);
                }
            }

            @Override
            public void onFinished(File result) {
                Logger.logInfo((Object) ("onSuccess url: " + url));
                // currentFile was set by uploadNext; marking it done makes the next uploadNext
                // skip it.
                CloudFolderFragment.this.currentFile.setUpload(true);
                CloudFolderFragment.this.progressDialog.setProgress(100);
                // The next file is requested 150 ms later through message 1, so the dialog stays
                // at 100 percent for that interval.
                CloudFolderFragment.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CloudFolderFragment.this.handler.sendEmptyMessage(1);
                    }
                }, 150L);
            }

            @Override
            public void onError(String msg) {
                Logger.logError("reason: " + msg);
                CloudFolderFragment.this.progressDialog.dismiss();
                CloudFolderFragment.this.showMessage(msg);
                // Removes the local file for this URL after a failed download; for a null or empty
                // URL nothing is deleted.
                if (url != null && !url.isEmpty()) {
                    FileUtils.deleteFile(FileUtils.getResourcePathFromUrl(url));
                }
            }
        });
    }

    @Override
    public void onUploadPath(String url) {
        uploadFile(url);
    }

    @Override
    public void onUploadPathRetry(String url) {
        uploadFile(url);
    }

    @Override
    public void onDirectoriesLoaded(List<CourseDirectoryEntity> entities) {
        // Swaps the directory adapter back in, in place of the resource adapter.
        this.refreshList.setAdapter(this.directoryAdapter);
        // The first entry is dropped. With null or at most one entry the adapter is given an
        // empty list, so no previous entities remain.
        if (entities != null && entities.size() > 1) {
            entities.remove(0);
            this.directoryAdapter.setEntities(entities);
        } else {
            this.directoryAdapter.setEntities(new ArrayList<CourseDirectoryEntity>());
        }
    }

    @Override
    public void onVersionLoaded(CourseVersionResult result) {
        this.versionResult = result;
        // A popup is shown only when the result has items and a valid current index; otherwise the
        // result is just stored.
        if (this.versionResult.getResult() > 0 && this.versionResult.getCurIndex() >= 0) {
            this.versionAdapter.setCourseVersions(this.versionResult.getItems());
            showVersionPopup(this.activity);
        }
    }

    private void refreshResources() {
        this.resourceAdapter.notifyDataSetChanged();
    }

    private void applyVersion() {
        if (this.versionResult.getResult() > 0 && this.versionResult.getCurIndex() >= 0) {
            // Uses the index set by the popup; the guard above keeps it from being negative.
            CourseVersionEntity entity = this.versionResult.getItems().get(this.versionResult.getCurIndex());
            String all = entity.getAllVersion();
            this.versionText.setText(all);
            this.presenter.loadDirectories(entity);
            // Returns to directory level and hides the bottom bar, whose select-all and sync
            // controls act on resource rows.
            this.level = ViewLevel.DIRECTORY;
            this.bottomLayout.setVisibility(View.GONE);
        }
    }

    private void toggleSelectAll() {
        // selectAll runs first, so every later read of isAllSelected sees the new state.
        this.fileList.selectAll(!this.fileList.isAllSelected);
        this.selectAllText.setSelected(this.fileList.isAllSelected);
        for (FileInfo item : this.fileList.items) {
            item.setChecked(this.fileList.isAllSelected);
        }
        if (this.fileList.isAllSelected) {
            this.selectAllText.setText(R.string.cf_all_cancel);
        } else {
            this.selectAllText.setText(R.string.cf_all_select);
        }
        refreshResources();
    }

    private void showNoSelectionTip() {
        showMessage("您还未选中任何资源!");
    }

    // Requests the next selected file that is not synced yet; false when none is left.
    private boolean uploadNext() {
        // Walks the selected files in order and picks the first one not yet marked uploaded.
        for (FileInfo item : this.fileList.selectItems) {
            if (item.isUpload()) {
                continue;
            }
            this.currentFile = item;
            // Upload-type files and other resources use different URL requests; both answer
            // through onUploadPath or onUploadPathRetry.
            if (this.currentFile.isUploadType()) {
                this.presenter.requestUploadFileUrl(this.currentFile.getRcode());
            } else {
                this.presenter.requestResourceFileUrl(this.currentFile.getRcode());
            }
            // Only one request is sent per call; the next file waits until this download finishes
            // and posts message 1.
            return true;
        }
        return false;
    }

    private void syncNext() {
        if (uploadNext()) {
            this.progressDialog.nextFile();
            // An event of type 7 is posted on the default EventBus each time a further file
            // starts.
            PCEventEntity event = new PCEventEntity(7, null);
            de.greenrobot.event.EventBus.getDefault().post(event);
            return;
        }
        // With no file left, every upload flag is cleared so a later sync sends the whole
        // selection again.
        for (FileInfo item : this.fileList.selectItems) {
            item.setUpload(false);
        }
        this.progressDialog.dismiss();
        showMessage("同步完成！");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onlinefolder_layout, container, false);
        this.bottomLayout = (LinearLayout) v.findViewById(R.id.ll_bottom);
        this.versionText = (TextView) v.findViewById(R.id.tv_version);
        this.switchText = (TextView) v.findViewById(R.id.tv_switch);
        this.switchLayout = (RelativeLayout) v.findViewById(R.id.ll_switch);
        this.switchLayout.setOnClickListener(this);
        this.refreshList = (PullToRefreshListView) v.findViewById(R.id.msg_list);
        this.listView = this.refreshList.getRefreshableView();
        // Set here because initList and the dialog below need a context before onActivityCreated
        // runs.
        this.activity = getActivity();
        v.findViewById(R.id.tv_sync).setOnClickListener(this);
        this.selectAllText = (TextView) v.findViewById(R.id.tv_all_select);
        this.selectAllText.setOnClickListener(this);
        // Must run after the list views are found, since it attaches listeners and builds adapters
        // around them.
        initList();
        this.progressDialog = new UploadProgressDialog(this.activity);
        this.progressDialog.setCancelText(getResources().getString(R.string.cf_download_cancel));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_switch:
                this.presenter.loadVersions();
                return;
            case R.id.tv_all_select:
                toggleSelectAll();
                return;
            case R.id.tv_sync:
                if (this.fileList.selectItems.isEmpty()) {
                    showNoSelectionTip();
                    return;
                }
                // Sync starts only with at least one selected file; the dialog gets the whole
                // selection before the first request.
                this.progressDialog.setFiles(this.fileList.selectItems);
                this.progressDialog.show();
                this.progressDialog.setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels the running download and dismisses the dialog; the upload flags
                        // already set on finished files stay set.
                        CloudFolderFragment.this.uploadManager.cancel();
                        CloudFolderFragment.this.progressDialog.dismiss();
                    }
                });
                // Only the first file is started here; later files are chained through onFinished
                // and syncNext. If every selected file is already marked uploaded, the completion
                // toast shows at once.
                if (uploadNext()) {
                    this.progressDialog.nextFile();
                    return;
                } else {
                    this.progressDialog.dismiss();
                    showMessage("同步完成！");
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Reached only by programmatic refreshes, because pulls are disabled; it redraws the
        // resource rows.
        refreshResources();
    }

    @Override
    public void showLoading() {
        ((BaseFragmentActivity) this.activity).showProgressDialog(R.string.waiting);
    }

    @Override
    public void onError(VolleyError error) {
        showMessage(new ErrorMessageHelper().getMessage(getActivity(), error));
        // Message 0 dismisses the progress dialog if it is still showing.
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void hideLoading() {
        ((BaseFragmentActivity) this.activity).dismissProgressDialog();
    }
}
