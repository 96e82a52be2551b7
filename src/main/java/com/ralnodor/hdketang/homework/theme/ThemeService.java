/*
 * Declares the contract the theme screens use for homework themes, comments, likes, templates,
 * read state and drafts, and extends BaseDataSource. Some methods return an Observable that
 * carries a server or storage result. The others return a boolean or nothing and act as soon as
 * they are called.
 */
package com.ralnodor.hdketang.homework.theme;

import rx.Observable;

import com.ralnodor.hdketang.mvp.base.BaseDataSource;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;

import java.util.List;

/**
 * Theme, comment, like and template operations. The implementation runs the boolean and void
 * methods directly against local storage, and wraps the server calls in Observable.
 */
public interface ThemeService extends BaseDataSource {

  /**
   * The implementation returns Observable.empty() for users who are not teachers, without loading anything.
   */
  Observable<List<TemplateContent>> loadTemplates();

  Observable<Boolean> replyToTheme(MessageTheme e, String content);

  Observable<ThemeComment> submitComment(ThemeComment comment);

  /**
   * 点赞
   */
  Observable<ThemeLike> submitLike(ThemeLike like);

  Observable<Boolean> removeTheme(String themeid);

  /**
   * The implementation runs the DAO query at call time, not on subscribe, and wraps the resulting
   * list with Observable.just.
   */
  Observable<List<MessageTheme>> loadThemes(String guidId, int messageType, String hwId);

  Observable<Boolean> deleteThemes(List<MessageTheme> selectedItems);

  /**
   * A null wrapper is ignored; otherwise its update() is called.
   */
  void refreshList(CircleListWapper<MessageTheme> wapper);

  boolean containsTheme(String themeId, String messageId);

  Observable<Boolean> cancelLike(String themeId);

  /**
   * The implementation passes the object to the comment DAO's insertComment and returns that
   * result.
   */
  boolean removeComment(ThemeComment commentObj);

  boolean removeLike(ThemeLike likeObj);

  boolean hasComment(String theme);

  Observable<Boolean> deleteComment(String uuid);

  boolean isLiked(String theme);

  Observable<Boolean> reportTheme(String themeId);

  boolean isThemeSaved(String themeId);

  Observable<Boolean> unfollowTheme(String themeId);

  boolean isThemeHidden(String themeId);

  Observable<Boolean> restoreTheme(String themeId);

  boolean isThemeDraft(String themeId);

  String getThemeResourcePath(String apid);

  void markRead(String id);

  void clearThemeEntry(String messageId);

  boolean isMarkedRead(String themeId);

  /**
   * 查询作业提交/批改状态并写入本地，发出写入结果
   */
  Observable<Boolean> queryThemeState(String messageId);

  void saveComment(ThemeComment comment);

  /**
   * 删除该作业的提交草稿
   */
  void deleteDraft(String messageId);

}
