/*
 * Drives the cloud folder screen. Each public call shows loading, asks CloudFolderModel, and maps
 * the answer onto CloudFolderView callbacks, with one shared error path that hides loading and
 * reports. Resource loading chains page requests one after another into a caller-owned
 * FileListWapper. The resourceCode and resourceLoad fields let a newer loadResources call silence
 * the chain of an older one.
 */
package com.ralnodor.hdketang.module.cloudfolder.mvp;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.CloudResourceEntity;
import com.ralnodor.hdketang.entity.CloudResourceResult;
import com.ralnodor.hdketang.entity.CourseDirectoryEntity;
import com.ralnodor.hdketang.entity.CourseVersionEntity;
import com.ralnodor.hdketang.entity.CourseVersionResult;
import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.entity.FileListWapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 授课文件的云端资源: 选教材版本 → 教材目录 → 目录下的资源 (逐页载入到页面的文件列表), 同步前取资源文件的下载地址。
 */
public class CloudFolderPresenter {

	private final CloudFolderModel model;
	private final CloudFolderView view;
	private final Context context;
	/** 正在载入资源的目录; 换了目录后旧目录的后续页不再接着载入 */
	private String resourceCode;
	/** 每次开始载入资源时加一; 之前开始的逐页载入不再接着载入 */
	private int resourceLoad;

	public CloudFolderPresenter(CloudFolderModel model, CloudFolderView view) {
		this.model = model;
		this.view = view;
		// The view must be a Fragment or a Context, or the cast throws. A Fragment that is not yet
		// attached gives a null context here.
		this.context = view instanceof Fragment ? ((Fragment) view).getActivity() : (Context) view;
	}

	public void loadVersions() {
		view.showLoading();
		model.loadVersions(context, new Listener<CourseVersionResult>() {
			@Override
			public void onResponse(CourseVersionResult result) {
				view.hideLoading();
				// A reply carrying an error string is reported through onError even though the
				// request itself succeeded.
				if (!TextUtils.isEmpty(result.getError())) {
					view.onError(new VolleyError(result.getError()));
					return;
				}
				if (result.getItems() == null || result.getItems().isEmpty()) {
					view.onIdle();
					return;
				}
				view.onVersionLoaded(result);
			}
		}, errorListener());
	}

	public void loadDirectories(CourseVersionEntity version) {
		view.showLoading();
		model.loadDirectories(context, version, new Listener<List<CourseDirectoryEntity>>() {
			@Override
			public void onResponse(List<CourseDirectoryEntity> entities) {
				view.hideLoading();
				if (entities == null || entities.isEmpty()) {
					view.onIdle();
					return;
				}
				view.onDirectoriesLoaded(entities);
			}
		}, errorListener());
	}

	/**
	 * 目录 code 的资源, 接在 fileList 后面, 一页一页载入直到最后一页。
	 */
	public void loadResources(String code, FileListWapper<FileInfo> fileList) {
		resourceCode = code;
		// fileList is not cleared, so new pages are appended after whatever it already holds.
		resourceLoad++;
		fileList.isEnd = false;
		view.showLoading();
		loadPage(code, 1, fileList);
	}

	private void loadPage(final String code, final int page, final FileListWapper<FileInfo> fileList) {
		// The generation is captured for each page request. If loadResources starts again before
		// this reply, load no longer equals resourceLoad, and this reply and every later page of
		// the old chain are dropped.
		final int load = resourceLoad;
		model.loadResources(context, code, page, new Listener<CloudResourceResult>() {
			@Override
			public void onResponse(CloudResourceResult result) {
				if (load != resourceLoad || !code.equals(resourceCode)) {
					return;
				}
				List<CloudResourceEntity> data = result.getData();
				boolean added = data != null && !data.isEmpty();
				if (added) {
					fileList.addOldData(toFiles(data));
				}
				// With totalPage 3, pages 1 and 2 leave isEnd false and page 3 sets it. An empty
				// page ends loading at once, whatever totalPage says.
				fileList.isEnd = !added || page >= result.getTotalPage();
				// Loading stays visible across intermediate pages and is hidden only on the last
				// one.
				if (fileList.isEnd) {
					view.hideLoading();
				}
				if (added) {
					view.onDataChanged(true);
				} else if (!fileList.hasContent()) {
					view.onIdle();
				}
				if (!fileList.isEnd) {
					// The next page is requested only from inside this reply, so each chain has at
					// most one page request in flight. An error ends the chain with isEnd still
					// false.
					loadPage(code, page + 1, fileList);
				}
			}
		}, errorListener());
	}

	/** 资源文件的下载地址, 交给 onUploadPath */
	public void requestResourceFileUrl(String rcode) {
		model.requestResourceFileUrl(context, rcode, new Listener<String>() {
			@Override
			public void onResponse(String url) {
				view.onUploadPath(url);
			}
		}, errorListener());
	}

	/** 用户上传的资源文件的下载地址, 交给 onUploadPathRetry */
	public void requestUploadFileUrl(String rcode) {
		model.requestUploadFileUrl(context, rcode, new Listener<String>() {
			@Override
			public void onResponse(String url) {
				view.onUploadPathRetry(url);
			}
		}, errorListener());
	}

	/** 云端资源 → 列表项: 路径为所在目录, 带资源 ID; 有上传者的是用户上传的文件 */
	static List<FileInfo> toFiles(List<CloudResourceEntity> data) {
		List<FileInfo> files = new ArrayList<FileInfo>();
		for (CloudResourceEntity entity : data) {
			if (entity == null) {
				continue;
			}
			FileInfo file = new FileInfo(false);
			// The typed name wins when non-empty, then the bare name, then an empty string. Null
			// fcode and rformat also become empty, while rcode and createtime are copied as they
			// are.
			String name = !TextUtils.isEmpty(entity.filenamewithtype) ? entity.filenamewithtype
					: entity.filename;
			file.setFileName(name == null ? "" : name);
			file.setFilePath(entity.fcode == null ? "" : entity.fcode);
			file.setFileFormat(entity.rformat == null ? "" : entity.rformat);
			file.setRcode(entity.rcode);
			file.setLastModified(entity.createtime);
			file.setUploadType(!TextUtils.isEmpty(entity.uploaderName));
			files.add(file);
		}
		return files;
	}

	/**
	 * Hides loading before reporting, so a failed request never leaves the spinner showing.
	 */
	private ErrorListener errorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				view.hideLoading();
				view.onError(error);
			}
		};
	}
}
