/*
 * Runs FileModel work for the local file list on the io scheduler and applies the results on the
 * main thread. loadFiles replaces the contents of the caller's FileListWapper with the new
 * listing. deleteFiles deletes a snapshot of the selection, then removes the deleted entries in
 * place from the caller's full list and selection list. Each call brackets its work with
 * showLoading and hideLoading and reports through onLoaded and onError.
 */
package com.ralnodor.hdketang.mvp.folder.local;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.entity.FileListWapper;
import com.ralnodor.hdketang.mvp.base.BasePresenter;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 本地授课文件：载入目录、删除所选文件
 */
public class FilePresenter extends BasePresenter {
    private final FileModel model;
    private final FileView view;

    public FilePresenter(FileModel model, FileView view) {
        // The base fields stay null; the typed model and view are kept here instead.
        super(null, null);
        this.model = model;
        this.view = view;
    }

    public void loadFiles(final String dir, final FileListWapper<FileInfo> wapper) {
        view.showLoading();
        Observable.create(new Observable.OnSubscribe<List<FileInfo>>() {
            @Override
            public void call(Subscriber<? super List<FileInfo>> subscriber) {
                // The IOException for an unreadable folder, and any other exception, becomes
                // onError instead of escaping the subscribe call.
                try {
                    subscriber.onNext(model.listFiles(dir));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FileInfo>>() {
                    @Override
                    public void onNext(List<FileInfo> files) {
                        // The list is cleared before the new data is added, so a reload replaces
                        // the old entries instead of appending to them; this runs on the main
                        // thread.
                        wapper.clear();
                        wapper.addOldData(files);
                        view.hideLoading();
                        view.onLoaded(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        // onLoaded(false) is called before the error is shown, and the old list
                        // contents are left as they were.
                        view.onLoaded(false);
                        view.onError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * 删除所选文件，并从列表和选择中移除已删掉的那些
     */
    public void deleteFiles(final List<FileInfo> selected, final List<FileInfo> all) {
        // The selection is copied so that toDelete can be trimmed below without changing the
        // caller's list while the work runs.
        final List<FileInfo> toDelete = new ArrayList<FileInfo>(selected);
        view.showLoading();
        Observable.create(new Observable.OnSubscribe<List<FileInfo>>() {
            @Override
            public void call(Subscriber<? super List<FileInfo>> subscriber) {
                subscriber.onNext(model.delete(toDelete));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FileInfo>>() {
                    @Override
                    public void onNext(List<FileInfo> failed) {
                        // For example, with selected {a,b,c} and b failing: failed is {b},
                        // toDelete becomes {a,c}, and a and c leave both all and selected, while b
                        // stays in both.
                        toDelete.removeAll(failed);
                        all.removeAll(toDelete);
                        selected.removeAll(toDelete);
                        view.hideLoading();
                        view.onLoaded(true);
                        // A partial failure still reports onLoaded(true), followed by an error
                        // that gives the count, for example "1个文件删除失败".
                        if (!failed.isEmpty()) {
                            view.onError(new VolleyError(failed.size() + "个文件删除失败"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        // On this path onLoaded is not called and neither list is changed.
                        view.onError(getErrorMessage(e));
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
