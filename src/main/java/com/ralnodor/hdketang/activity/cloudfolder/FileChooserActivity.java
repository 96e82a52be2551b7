/*
 * Browses the file system in a grid, starting at the "path" extra or the external storage root.
 * Tapping a directory refills the shared files list in place and notifies the adapter. Tapping a
 * PPT file returns its path under "file_chooser". In check mode, which comes from the "checkmode"
 * extra or a long press, tapping a file toggles it in selectedFiles, and the exit button returns
 * that list as "sync_filelist". The back key and the back button climb one level and cancel once
 * they reach rootPath.
 */
package com.ralnodor.hdketang.activity.cloudfolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.FileListAdapter;
import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserActivity extends Activity {
    /**
     * Taken from the "path" extra when it is non-empty; otherwise the storage root.
     */
    private String initialPath;
    private String rootPath;
    /**
     * Set by each loadDirectory call and read by goUp to find the parent.
     */
    private String currentPath;
    private boolean checkMode = false;

    /**
     * One instance kept for the whole activity; the adapter wraps it, so loads must mutate it
     * rather than replace it.
     */
    private ArrayList<FileInfo> files;
    private FileListAdapter adapter;

    private View backButton;//上一级文件夹
    private Button exitButton;//完成选择或退出
    private TextView pathText;//当前目录路径
    private GridView fileGrid;

    /**
     * Kept across directory changes, so files picked in different folders are returned together;
     * entries are matched by path.
     */
    private List<FileInfo> selectedFiles = new ArrayList<FileInfo>();


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.filechooser_show);
        readIntentExtras();
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean key = false;
        // The back key is consumed to climb one level; the activity closes only when goUp reaches
        // the root.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            goUp();
            key = true;
        } else {
            key = super.onKeyDown(keyCode, event);
        }

        return key;
    }

    /**
     * 读取外部传递过来的参数等
     */
    private void readIntentExtras() {
        if(getIntent().getExtras() != null) {
            String sourcePath = getIntent().getExtras().getString("path");
            // A null or empty path extra counts as absent; checkmode defaults to false.
            if(sourcePath != null && sourcePath.length() > 0) {
                initialPath = sourcePath;
            }
            checkMode = getIntent().getExtras().getBoolean("checkmode", false);
        }
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(initialPath == null || initialPath.length() == 0) {
            initialPath = rootPath;
        }
    }

    /**
     * 初始化ui交互控件和添加响应事件
     */
    private void initViews() {
        backButton = findViewById(R.id.imgBackFolder);
        backButton.setOnClickListener(clickListener);

        exitButton = (Button) findViewById(R.id.btExit);
        exitButton.setOnClickListener(clickListener);

        pathText = (TextView) findViewById(R.id.tvPath);
        fileGrid = (GridView) findViewById(R.id.gvFileChooser);
        fileGrid.setEmptyView(findViewById(R.id.tvEmptyHint));
        fileGrid.setOnItemClickListener(itemClickListener);
        fileGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int pos, long arg3) {
                // Switches to check mode only once; returning true consumes the long press so no
                // item click follows it.
                if(adapter != null && !adapter.isCheckMode()) {
                    adapter.setCheckMode(true);
                    exitButton.setText("完成");
                }
                return true;
            }
        });

        openDirectory(initialPath);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBackFolder:
                    goUp();
                    break;
                case R.id.btExit:
                    // ArrayList is Serializable, so the selection can travel in the result Intent.
                    if(adapter.isCheckMode()) {
                        showToast(getSelectionSummary());

                        Intent data = new Intent();
                        data.putExtra("sync_filelist", (Serializable) selectedFiles);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;
            }
        }
    };



    /**
     * 用GridView来显示文件目录
     */
    private void openDirectory(String targetPath) {
        // Used only for the first load; later navigation calls loadDirectory directly, so the
        // adapter and its check mode are kept.
        loadDirectory(targetPath);

        adapter = new FileListAdapter(this, files);
        if(checkMode) {
            adapter.setCheckMode(true);
            exitButton.setText("完成");
        }
        fileGrid.setAdapter(adapter);
    }

    /**
     * 加载指定目录下的文件和文件夹
     */
    private void loadDirectory(String targetPath) {
        currentPath = targetPath;
        pathText.setText(currentPath);
        if(files == null) {
            files = new ArrayList<FileInfo>();
        }
        if(!files.isEmpty()) {
            files.clear();
        }

        File[] filesArray = getFilesIn(targetPath);
        // listFiles returns null when the path is not a readable directory; the list stays empty
        // and the grid shows the empty hint.
        if(filesArray == null) {
            return;
        }
        for(int x = 0; x < filesArray.length; x++) {
            // Hidden entries are skipped.
            if(!filesArray[x].isHidden()) {
                String filePath = filesArray[x].getAbsolutePath();
                String fileName = filesArray[x].getName();
                boolean isDir = filesArray[x].isDirectory();
                FileInfo info = new FileInfo(filePath, fileName, isDir);
                files.add(info);
            }
        }

        Collections.sort(files, new FileNameComparator());
        // Null on the first load, because openDirectory creates the adapter only after this
        // returns.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * 列出指定路径下的文件列表
     */
    private File[] getFilesIn(String path) {
        File targetDir = new File(path);
        return targetDir.listFiles();
    }

    /**
     * 文件夹在前，同类按文件名排序
     */
    public class FileNameComparator implements Comparator {
        /**
         * Directories come before files; within the same kind, names are compared
         * case-sensitively. Example: a directory "z" sorts before a file "a.ppt", and the file
         * "B.ppt" sorts before "a.ppt" because 'B' (66) is less than 'a' (97).
         */
        public int compareFiles(FileInfo fi1, FileInfo fi2) {
            int comp;
            if((fi1.isDirectory() && fi2.isDirectory())
                    || (!fi1.isDirectory() && !fi2.isDirectory())) {
                String fileName1 = fi1.getFileName();
                String fileName2 = fi2.getFileName();
                comp = fileName1.compareTo(fileName2);
            } else {
                comp = fi1.isDirectory() ? -1: 1;//文件夹排在文件前面
            }
            return comp;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareFiles((FileInfo)arg0, (FileInfo)arg1);
        }
    }

    private void showToast(CharSequence hint) {
        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
    }



    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View v, int pos,
                                long arg3) {
            FileListAdapter adapter = (FileListAdapter) adapterView.getAdapter();
            FileInfo fi = adapter.getFileInfo(pos);

            // Directories still navigate in check mode; only files toggle.
            if(FileChooserActivity.this.adapter.isCheckMode() && !fi.isDirectory()) {
                if(!fi.isChecked()) {
                    selectFile(fi);
                } else {
                    deselectFile(fi);
                }
                // The select-or-deselect choice above reads the old flag, and only then is the
                // flag flipped.
                fi.setChecked(!fi.isChecked());
                FileChooserActivity.this.adapter.notifyDataSetChanged();
            } else {
                if(fi.isDirectory()) {
                    loadDirectory(fi.getFilePath());
                } else if(fi.isPPTFile()){
                        Intent data = new Intent();
                        data.putExtra("file_chooser", fi.getFilePath());
                        setResult(Activity.RESULT_OK, data);
                        finish();
                } else {
                    showToast(getText(R.string.open_file_error_format));
                }
            }
        }

    };

    /**
     * 返回上一级，即关闭当前目录
     */
    public void goUp() {
        // Stops at rootPath or at the filesystem root; from a/b/c this loads a/b.
        if(!new File(currentPath).equals(new File(rootPath))
                && new File(currentPath).getParent() != null) {
            File parentFile = new File(currentPath);
            String parentPath = parentFile.getParent();
            // Reloads in place, so check mode and the current selection survive the move up.
            loadDirectory(parentPath);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Ignores a path that is already selected, so double taps never add duplicates.
     */
    public void selectFile(FileInfo fi) {
        for(FileInfo it: selectedFiles) {
            if(it.getFilePath().equals(fi.getFilePath())) {
                Logger.logVerbose("select file exist!");
                return;
            }
        }
        selectedFiles.add(fi);
    }

    public List<FileInfo> getSelectedFiles() {
        return selectedFiles;
    }

    public void deselectFile(FileInfo fi) {
        for(FileInfo it: selectedFiles) {
            if(it.getFilePath().equals(fi.getFilePath())) {
                // Breaking straight after remove keeps the for-each loop from advancing over a
                // modified list, which would throw ConcurrentModificationException.
                selectedFiles.remove(it);
                break;
            }
        }
    }

    public String getSelectionSummary() {
        // Counts every selected file, including those picked in other folders; for example, three
        // files give "已选择3个文件！".
        return "已选择" + selectedFiles.size() + "个文件！";
    }
}
