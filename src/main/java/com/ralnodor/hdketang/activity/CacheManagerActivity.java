/*
 * Lists every file under the app's resource cache directory and lets the user select, open or
 * delete them. onCreate binds the views and starts LoadCacheTask, which builds FileItem objects
 * off the UI thread, stores them in fileItems, and then attaches a FileListAdapter2. The
 * select-all and delete buttons both act on that shared fileItems list through each item's delete
 * flag. DeleteFilesTask removes the flagged files from disk in the background. Afterwards it
 * prunes the flagged entries from fileItems and resets the selection state, the adapter's selected
 * count and the select-all button together.
 */
package com.ralnodor.hdketang.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.FileListAdapter2;
import com.ralnodor.hdketang.adapter.callback.FileSelectListener;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.constant.AppConfig;
import com.ralnodor.hdketang.entity.FileItem;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.FileUtils;
import com.valrivel.common.async.FixedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用于清理缓存的界面
 */
public class CacheManagerActivity extends BaseActivity {

	private Context context = null;
	private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog = null;

	private FileListAdapter2 adapter = null;
	/**
	 * Stays null until LoadCacheTask's background step assigns it, so both button handlers treat
	 * null as an empty list.
	 */
	private List<FileItem> fileItems = null;

	private ListView listView = null;
	private TextView selectAllButton = null;
	private TextView deleteButton;
	/**
	 * Tracks the select-all toggle; the next press sets every item's delete flag to the opposite
	 * of this value.
	 */
	private boolean allSelected = false;

	private TextView selectedSizeView = null;

	private TextView emptyView = null;

	private ImageButton imageButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.act_cache_manager);

		TextView titleBar = (TextView) findViewById(R.id.title);
		titleBar.setText(R.string.cache_manager);

		// 绑定控件
		listView = (ListView) findViewById(R.id.list_view);
		listView.setItemsCanFocus(true);
		selectAllButton = (TextView) findViewById(R.id.button_selectall);
		deleteButton = (TextView) findViewById(R.id.button_delete);
		selectedSizeView = (TextView) findViewById(R.id.selected_size);
		emptyView = (TextView) findViewById(R.id.nothing);

		// Runs after the views above are bound and before the listeners are registered.
		super.initCommonViews();
		
		registerListeners();
		new LoadCacheTask(context).execute();
	}

	/**
	 * 绑定事件
	 */
	private void registerListeners() {

		selectAllButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				// Reacts only on ACTION_DOWN, so one tap toggles once rather than once per touch
				// event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Still returns true so the touch is consumed even when there is nothing to
					// select.
					if (fileItems == null || fileItems.size() == 0)
						return true;

					for (int i = 0; i < fileItems.size(); i++) {
						FileItem item = fileItems.get(i);
						item.setDeleteFlag(!allSelected);
					}
					allSelected = !allSelected;

					if (adapter != null) {
						// The adapter's selected count is set to match the flags just written,
						// e.g. 5 items become 5 after selecting all and 0 after cancelling.
						int tmpTag = (allSelected == true) ? fileItems.size() : 0;
						adapter.setSelectedCount(tmpTag);
						// The adapter is set on the list view again before notifyDataSetChanged so
						// every row redraws with the new flags.
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}

					// 改变按钮状态
					int id = (allSelected == true) ? R.string.cancel : R.string.select_all;
					v.setSelected(allSelected);
					TextView tv = (TextView) v;
					tv.setText(id);
					consumed = true;
				}

				return consumed;
			}
		});

		deleteButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (fileItems == null || fileItems.size() == 0)
						return true;

					// The confirmation only appears when the adapter reports at least one selected
					// item; otherwise the tap is consumed and nothing happens.
					if (adapter.getSelectedCount() > 0) {
						alertDialog = showConfirmDialog("警告", "文件删除后，将不可恢复，\n是否继续？",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										new DeleteFilesTask().execute(fileItems);
									}
								}, null,
								null);
					}
					consumed = true;
				}

				return consumed;
			}
		});
	}

	/**
	 * 显示提示对话框
	 */
	@Override
	protected AlertDialog showAlertDialog(String title, String text) {
		alertDialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(text).show();
		return alertDialog;
	}

	/**
	 * 显示确认对话框
	 */
	@Override
	protected AlertDialog showConfirmDialog(String title, String message,
		android.content.DialogInterface.OnClickListener okHandler,
		android.content.DialogInterface.OnClickListener cancelHandler,
		android.content.DialogInterface.OnDismissListener dismissHandler) {

		alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,

				okHandler)
				.setNegativeButton(android.R.string.cancel,

				cancelHandler).show();
		// The dismiss listener is attached after show() and only when one is given, so a null
		// handler leaves the default dismiss behaviour.
		if (dismissHandler != null) {
			alertDialog.setOnDismissListener(dismissHandler);
		}
		return alertDialog;
	}

	/**
	 * 删除标记为删除的文件, 并从列表中移除
	 * @param files
	 */
	protected void deleteFiles(List<FileItem> files) {
		Iterator<FileItem> iterator = files.iterator();
		while (iterator.hasNext()) {
			FileItem file = iterator.next();
			boolean needDelete = file.getDeleteFlag();
			
			if (needDelete) {
				String filePath = file.getPath();
				FileUtils.deleteFile(filePath);

				// Iterator.remove is used because removing through the list during a for-each loop
				// would throw ConcurrentModificationException.
				iterator.remove();
			}
		}
	}

	/**
	 * 显示进度对话框
	 */
	@Override
	protected ProgressDialog showProgressDialog(String title, String message) {

		return showProgressDialog(title, message, null);
	}

	/**
	 * 异步加载
	 */
	protected class LoadCacheTask extends FixedAsyncTask<String, Integer, List<FileItem>> {
		private Context context;

		public LoadCacheTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = showProgressDialog("缓冲提示", "正在加载数据，请稍后");
		}

		@Override
		protected List<FileItem> doInBackground(String... arg0) {
			// The result is written to fileItems here and also returned, so onPostExecute receives
			// the same list the buttons later work on.
			fileItems = listCacheFiles(AppConfig.externalStorageDir
					+ "/unxin/resources/");
			return fileItems;
		}

		@Override
		protected void onPostExecute(List<FileItem> result) {
			showLoadedFiles(result);
		}

		/**
		 * 获取指定目录的所有缓存文件对象
		 * 
		 * @param cacheDirPath
		 * @return
		 */
		private List<FileItem> listCacheFiles(String cacheDirPath) {
			// Starts with an empty list, so a missing or empty directory yields zero items instead
			// of null.
			fileItems = new ArrayList<FileItem>();

			List<File> files = FileUtils.listAllFiles(cacheDirPath);
			if (files != null && !files.isEmpty()) {
				for (File file : files) {
					String fullPath = file.getAbsolutePath();
					String extPart = FileUtils.getFileExtension(fullPath);
					File f = new File(fullPath);

					long length = f.length();
					String name = FileUtils.getFileName(fullPath);
					// Each item carries the name, absolute path, byte length and extension of one
					// file, and its delete flag starts out cleared.
					FileItem item = new FileItem(name, fullPath, length, extPart);
					fileItems.add(item);
				}
			}
			return fileItems;
		}

		/**
		 * 显示已经加载的文件列表
		 * 
		 * @param result
		 */
		private void showLoadedFiles(List<FileItem> result) {
			adapter = new FileListAdapter2(context, result, new FileSelectListener() {

				@Override
				public void onSelectedSizeChanged(long filesSize) {
					// The label shows the formatted total of the selected files, recomputed by the
					// adapter on each change.
					long tmpLength = filesSize;
					String label = "选中文件大小：" + FileUtils.formatBytes(tmpLength);
					selectedSizeView.setText(label);
				}

				@Override
				public void onOpenFile(String filePath) {
					openCacheFile(filePath);
				}
			});
			listView.setAdapter(adapter);
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// Shows the empty view when the directory held no files.
			if( adapter.getCount() == 0 ) {
				setEmptyViewVisible(true);
			}
		}
	}

	/**
	 * 打开缓存的文件. 
	 * @param filePath
	 */
	private void openCacheFile(String filePath) {
		try {
			String fileName = DateUtil2.getFileName(filePath);
			if (ActivityHelper.isImageFile(fileName)) {
				// 先判断是否为图片
				File f = new File(filePath);
				ActivityHelper.openImage(context, f, fileName);
			} else if (ActivityHelper.isVideoFile(fileName) || ActivityHelper.isAudioFile(fileName)) {
				// 判断视频, 音频
				filePath = "file://" + filePath;
				ActivityHelper.openMedia(context, filePath);
			} else {
				showAlertDialog("警告", "未知文件类型，无法识别");
			}
		} catch (Exception e) {
			e.printStackTrace();
			showAlertDialog("警告", "无法打开该文件");
		}
	}

	/**
	 * 异步删除. 以处理大量文件的删除操作.
	 * 
	 */
	protected class DeleteFilesTask extends FixedAsyncTask<List<FileItem>, Integer, Boolean> {

		protected Boolean deleteInBackground(List<FileItem>... arg) {
			// Deletes from a copy of the list, so fileItems is not changed off the UI thread; it
			// is pruned later in onDeleteFinished.
			deleteFiles(new ArrayList<FileItem>(arg[0]));
			return true;
		}

		protected void onDeleteFinished(Boolean result) {
			if (fileItems != null) {
				// Removes the same flagged entries that were deleted from disk, keeping the list
				// in step with storage.
				Iterator<FileItem> iterator = fileItems.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().getDeleteFlag())
						iterator.remove();
				}
			}
			if (progressDialog != null)
				progressDialog.dismiss();

			if (adapter != null) {
				// No items stay selected after deletion, so the count returns to zero before the
				// list redraws.
				adapter.setSelectedCount(0);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}

			// 删除操作完成后，更新全选按钮的显示
			allSelected = false;
			if (selectAllButton != null) {
				selectAllButton.setSelected(false);
				selectAllButton.setText(R.string.select_all);
			}

			if( adapter.getCount() == 0 ) {
				setEmptyViewVisible(true);
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = showProgressDialog("缓冲提示", "正在删除，请稍后...");
		}

		@Override
		protected Boolean doInBackground(List<FileItem>... params) {
			return deleteInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDeleteFinished(result);
		}
	}
	
	/**
	 * 设置空视图是否可见
	 * @param isVisible
	 */
	private void setEmptyViewVisible(boolean isVisible){
		if( isVisible ) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the view but keeps its layout space, unlike GONE.
			emptyView.setVisibility(View.INVISIBLE);
		}
	}
}
