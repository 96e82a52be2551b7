package com.ralnodor.hdketang.module.cloudfolder.mvp;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.CourseDirectoryEntity;
import com.ralnodor.hdketang.entity.CourseVersionResult;

import java.util.List;

/**
 * 授课文件里的云端资源页面: CloudFolderPresenter 的结果回调 (主线程)。
 */
public interface CloudFolderView {

	void showLoading();

	void hideLoading();

	/** 教材版本列表 (含当前所选版本的序号) */
	void onVersionLoaded(CourseVersionResult result);

	/** 所选版本的目录 (第一项为教材本身) */
	void onDirectoriesLoaded(List<CourseDirectoryEntity> entities);

	/** 资源列表 (页面持有的 FileListWapper) 有了新内容 */
	void onDataChanged(boolean dataChanged);

	/** 资源文件的下载地址 */
	void onUploadPath(String url);

	/** 用户上传的资源文件的下载地址 */
	void onUploadPathRetry(String url);

	/** 请求结束, 没有可显示的内容 */
	void onIdle();

	void onError(VolleyError error);
}
