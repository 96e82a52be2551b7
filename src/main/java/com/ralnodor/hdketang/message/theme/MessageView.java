/*
 * Callbacks MessagePresenter invokes on the main thread after loads, paging, comments, deletions
 * and read marks.
 */
package com.ralnodor.hdketang.message.theme;

import com.ralnodor.hdketang.mvp.base.BaseView;

public interface MessageView extends BaseView {

    void showMessages();
    void showHasMore(boolean isHasMore);

    void showCommentSent();
    void showDeleteSuccess();

    void showMarkedRead();
}
