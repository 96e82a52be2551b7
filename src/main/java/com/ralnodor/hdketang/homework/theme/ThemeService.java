package com.ralnodor.hdketang.homework.theme;

import c.b_2;

import com.ralnodor.hdketang.model.base.BaseDataSource;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;

import java.util.List;

/**
 * Theme, comment, like and template operations. The implementation runs the boolean and void
 * methods directly against local storage, and wraps the server calls in b_2.
 */
public interface ThemeService extends BaseDataSource {

  /**
   * The implementation returns b_2.c() for users who are not teachers, without loading anything.
   */
  b_2<List<TemplateContent>> loadTemplates();

  b_2<Boolean> replyToTheme(MessageTheme e, String content);

  b_2<ThemeComment> submitComment(ThemeComment comment);

  /**
   * 点赞
   */
  b_2<ThemeLike> submitLike(ThemeLike like);

  b_2<Boolean> removeTheme(String themeid);

  /**
   * The implementation queries the DAO when this method is called, not later.
   */
  b_2<List<MessageTheme>> loadThemes(String guidId, int messageType, String hwId);

  b_2<Boolean> deleteThemes(List<MessageTheme> selectedItems);

  void refreshList(CircleListWapper<MessageTheme> wapper);

  boolean containsTheme(String themeId, String messageId);

  b_2<Boolean> cancelLike(String themeId);

  boolean removeComment(ThemeComment commentObj);

  boolean removeLike(ThemeLike likeObj);

  boolean hasComment(String theme);

  b_2<Boolean> deleteComment(String uuid);

  boolean isLiked(String theme);

  b_2<Boolean> reportTheme(String themeId);

  boolean isThemeSaved(String themeId);

  b_2<Boolean> unfollowTheme(String themeId);

  boolean isThemeHidden(String themeId);

  b_2<Boolean> restoreTheme(String themeId);

  boolean isThemeDraft(String themeId);

  String getThemeResourcePath(String apid);

  void markRead(String id);

  void clearThemeEntry(String messageId);

  boolean isMarkedRead(String themeId);

}
