/*
 * Each presenter callback is a default method that forwards through one or more alias names and
 * ends at a no-op. An implementation that overrides any link takes over the rest of that chain,
 * and later links run only if it calls them itself. For example, onLiked goes to onLikeSucceeded,
 * then to onPraiseStateChanged(true), then to onThemeUpdated. Both the praise and the excellent
 * chains end at onThemeUpdated.
 */
package com.ralnodor.hdketang.homework.theme;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.mvp.base.BaseView;

import java.util.List;

/**
 * 主题（作业圈、分享到班级圈、请假）页面的视图接口。
 * ThemePresenter 回调左列的方法；它们默认转给各页面实现的同义回调（右列），
 * 这样 HWCircleActivity、Share2BjqActivity 的匿名回调和 LeaveHistoryActivity 只实现自己用到的那些。
 */
public interface ThemeView extends BaseView {

    /** 请求失败 */
    default void onRequestError(VolleyError error) {
    }

    @Override
    default void showError(VolleyError error) {
        // Routes BaseView's error callback into onRequestError, the name the pages implement.
        onRequestError(error);
    }

    /** 模板载入完成 */
    default void onTemplatesLoaded(List<TemplateContent> templates) {
    }

    default void showTemplates(List<TemplateContent> templates) {
        onTemplatesLoaded(templates);
    }

    /** 一页主题载入完成；noMore 为 true 表示没有更多数据 */
    default void onThemesLoaded(Boolean noMore) {
        // A null flag counts as false, meaning more data may follow.
        onLoadComplete(noMore != null && noMore);
    }

    default void onLoadComplete(boolean noMore) {
        onLoadFinished(noMore);
    }

    default void onLoadFinished(boolean noMore) {
    }

    /** 回复（分享到班级圈）成功 */
    default void onReplied() {
        // Overriding onShareSuccess stops the call from reaching onRecommendSucceeded.
        onShareSuccess();
    }

    default void onShareSuccess() {
        onRecommendSucceeded();
    }

    default void onRecommendSucceeded() {
    }

    default void onLiked() {
        onLikeSucceeded();
    }

    default void onLikeSucceeded() {
        // Like and unlike both end at onThemeUpdated unless onPraiseStateChanged is overridden.
        onPraiseStateChanged(true);
    }

    default void onUnliked() {
        onUnlikeSucceeded();
    }

    default void onUnlikeSucceeded() {
        onPraiseStateChanged(false);
    }

    default void onPraiseStateChanged(boolean praised) {
        onThemeUpdated();
    }

    /**
     * An added comment stops at onCommentSucceeded and does not reach onThemeUpdated.
     */
    default void onCommentAdded() {
        onCommentSucceeded();
    }

    default void onCommentSucceeded() {
    }

    default void onCommentDeleted() {
        // onDeleteSucceeded belongs to the comment chain. It differs from onDeleteSuccess, which
        // ends the theme-deletion chain.
        onDeleteSucceeded();
    }

    default void onDeleteSucceeded() {
        onCommentRemoved();
    }

    default void onCommentRemoved() {
    }

    default void onExcellentMarked() {
        onExcellentSucceeded();
    }

    default void onExcellentSucceeded() {
        // Marking and unmarking pass true and false respectively to onCollectStateChanged, whose
        // default ignores the flag.
        onCollectStateChanged(true);
    }

    default void onExcellentUnmarked() {
        onExcellentCancelled();
    }

    default void onExcellentCancelled() {
        onCollectStateChanged(false);
    }

    default void onCollectStateChanged(boolean marked) {
        onThemeUpdated();
    }

    default void onThemeDeleted() {
        // Three hops lead from here to onDeleteSuccess, so overriding any of the middle names
        // stops it.
        onThemeChanged();
    }

    default void onThemeChanged() {
        onThemeRemoved();
    }

    default void onThemeRemoved() {
        onDeleteSuccess();
    }

    default void onDeleteSuccess() {
    }

    default void onThemeUpdated() {
    }

    /** 批量批阅（发布）完成 */
    default void onPublished(Boolean published) {
        // A null flag counts as false.
        onAllReviewDone(published != null && published);
    }

    default void onAllReviewDone(boolean published) {
        // The published flag is dropped here, so onBatchReviewDone cannot tell the two outcomes
        // apart.
        onBatchReviewDone();
    }

    default void onBatchReviewDone() {
    }

    /** 作业状态刷新完成 */
    default void onStateUpdated(Boolean saved) {
        // The Boolean is passed on unchanged and can be null, so onCheckResult must handle null.
        onReviewUpdated(saved);
    }

    default void onReviewUpdated(Boolean saved) {
        onCheckResult(saved);
    }

    default void onCheckResult(Boolean result) {
    }

    /**
     * The remaining methods belong to no chain and do nothing unless overridden.
     */
    default void showTitle() {
    }

    default void refreshList() {
    }

    default void onRevokeSuccess() {
    }

    default void onRevokeFailed() {
    }

    default void onSendSuccess() {
    }

    default void onSendFailed() {
    }

    default void onDeleteFailed() {
    }

    default void onReplySuccess() {
    }

    default void onReplyFailed() {
    }

    default void onReadMarked() {
    }
}
