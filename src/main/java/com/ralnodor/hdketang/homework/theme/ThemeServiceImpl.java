package com.ralnodor.hdketang.homework.theme;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import c.b_2;
import c.d.o;
import c.h_2;
import c.i.f;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.homework.ThemeApi;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.database.TemplateDao;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.database.ThemeLikeDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.contact.AttachmentUploader;
import com.ralnodor.hdketang.homework2.ThemeSorter;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Each server call runs inside a b_2.a body. Only VolleyError, or SQLException for the cache, is
 * caught and passed to the subscriber. Any other exception leaves the call body uncaught.
 */
public class ThemeServiceImpl implements ThemeService {

  /**
   * Used both for the network fetch and, as a string, for the cache delete and query. The two must
   * stay the same value, or the cache serves a different type.
   */
  private static final int TEMPLATE_TYPE = 100;

  private final MessageThemeDao themeDao = new MessageThemeDao();

  private final FriendDao resourceDao = new FriendDao();

  private final ThemeLikeDao likeDao = new ThemeLikeDao();

  private final ThemeCommentDao commentDao = new ThemeCommentDao();

  private final HwContentRepository readStateDao = new HwContentRepository();

  @NonNull
  private b_2<List<TemplateContent>> loadNetworkTemplates() {
    return b_2.a(new b_2.f<List<TemplateContent>>() {
      @Override
      public void call(h_2<? super List<TemplateContent>> subscriber) {
        try {
          LogUtil.d("检查网络模板数据");
          List<TemplateContent> data = ThemeApi.getTemplateContents(TEMPLATE_TYPE);
          ThemeApi.checkTemplateUpdate();
          TemplateDao templateDao = new TemplateDao(UxinApplication.getContext());
          templateDao.deleteContentsByType(String.valueOf(TEMPLATE_TYPE));
          templateDao.saveContents(data);
          subscriber.a(data);
          subscriber.h_();
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @NonNull
  private b_2<List<TemplateContent>> loadCachedTemplates() {
    return b_2.a(new b_2.f<List<TemplateContent>>() {
      @Override
      public void call(h_2<? super List<TemplateContent>> subscriber) {
        try {
          TemplateDao templateDao = new TemplateDao(UxinApplication.getContext());
          List<TemplateContent> list = templateDao.queryContentsByType(String.valueOf(ThemeServiceImpl.TEMPLATE_TYPE));
          LogUtil.d("检查缓存模板数据");
          subscriber.a(list);
          subscriber.h_();
        } catch (SQLException e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public b_2<List<TemplateContent>> loadTemplates() {
    if (!UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()) {
      return b_2.c();
    }
    // The cached source is passed before the network source. The filter lets a list through only
    // if it is non-empty and the update check returns true. If the check throws, every non-empty
    // list passes.
    return b_2.b(loadCachedTemplates(),
        loadNetworkTemplates())
        .j(new o<List<TemplateContent>, Boolean>() {
          @Override
          public Boolean a(List<TemplateContent> contents) {
            boolean hasCache = contents != null && contents.size() > 0;
            boolean hasNewTeacherWorkRoom;
            try {
              // The && short-circuits, so the update check never runs for empty or null lists.
              hasNewTeacherWorkRoom = hasCache && ThemeApi.checkTemplateUpdate();
            } catch (VolleyError e) {
              e.printStackTrace();
              hasNewTeacherWorkRoom = hasCache;
            }
            return hasNewTeacherWorkRoom;
          }
        });
  }

  @Override
  public b_2<Boolean> replyToTheme(MessageTheme theme, String messageContent) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        try {
          subscriber.a(ThemeApi.shareThemeWithText(theme, messageContent).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public b_2<ThemeComment> submitComment(ThemeComment comment) {
    List<AttachDescription> uploadList = comment.getAttach_list();
    b_2<ThemeComment> result = buildCommentRequest(comment);
    AttachmentUploader uploader = new AttachmentUploader();
    result = (b_2<ThemeComment>) uploader.uploadAttachments(uploadList, result);

    return result;
  }

  @Override
  public b_2<ThemeLike> submitLike(final ThemeLike like) {
    return b_2.a(new b_2.f<ThemeLike>() {
      @Override
      public void call(h_2<? super ThemeLike> subscriber) {
        try {
          ThemeLike result = ThemeApi.addThemeLike(like);
          subscriber.a(result);
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @NonNull
  private b_2<ThemeComment> buildCommentRequest(final ThemeComment comment) {
    return b_2.a(new b_2.f<ThemeComment>() {
      @Override
      public void call(h_2<? super ThemeComment> subscriber) {
        try {
          ThemeComment result = ThemeApi.addThemeComment(comment);
          subscriber.a(result);
          subscriber.h_();
        } catch (com.android.volley.VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    })

        .d(f.e());
  }

  @Override
  public b_2<Boolean> removeTheme(final String themeid) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        boolean success = false;
        if (!TextUtils.isEmpty(themeid)) {
          ThemeSorter sorter = new ThemeSorter();
          sorter.remove(themeid, false);
          success = true;
        }
        subscriber.a(success);

        subscriber.h_();
      }
    });
  }

  @Override
  public b_2<List<MessageTheme>> loadThemes(String guidId, int messageType, String hwId) {
    // The DAO query runs immediately as this argument is evaluated. It does not wait for a
    // subscriber.
    return b_2.b(themeDao.listVisibleThemes(guidId, messageType, hwId));
  }

  @Override
  public b_2<Boolean> deleteThemes(final List<MessageTheme> themes) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        try {
          // 组装主题ID字符串
          String themeIds = "";
          for (MessageTheme theme : themes) {
            themeIds += theme.id + ",";
          }
          if (themeIds.length() > 0) {
            themeIds = themeIds.substring(0, themeIds.length() - 1);
          }
          subscriber.a(ThemeApi.getThemeCount(themeIds).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public void refreshList(CircleListWapper<MessageTheme> wapper) {
    if (wapper != null) {
      wapper.update();
    }
  }

  /**
   * This and the other boolean or void methods below run synchronously on the caller's thread.
   * Each returns the DAO result unchanged.
   */
  @Override
  public boolean containsTheme(String themeId, String messageId) {
    return themeDao.markMarkedAndNotify(themeId, messageId);
  }

  @Override
  public b_2<Boolean> cancelLike(final String themeid) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        try {
          subscriber.a(ThemeApi.getCommentInfo(themeid).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public boolean removeComment(ThemeComment commentObj) {
    // Returns the result of the DAO's insertComment.
    return commentDao.insertComment(commentObj);
  }

  @Override
  public boolean removeLike(ThemeLike likeObj) {
    return likeDao.insertLike(likeObj);
  }

  @Override
  public boolean hasComment(String theme) {
    return commentDao.deleteByCommentOrRelation(theme);
  }

  @Override
  public b_2<Boolean> deleteComment(final String uuid) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        try {
          subscriber.a(ThemeApi.getThemeDetail(uuid).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public boolean isLiked(String theme) {
    return likeDao.deleteLikesByDigid(theme);
  }

  @Override
  public b_2<Boolean> reportTheme(final String themeId) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        try {
          subscriber.a(ThemeApi.getMessageDetailByType(themeId).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public boolean isThemeSaved(String themeId) {
    return themeDao.markExcellent(themeId);
  }

  @Override
  public b_2<Boolean> unfollowTheme(final String themeId) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        try {
          subscriber.a(ThemeApi.getThemeDetailByType(themeId).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public boolean isThemeHidden(String themeId) {
    return themeDao.unmarkExcellent(themeId);
  }

  @Override
  public b_2<Boolean> restoreTheme(final String themeId) {
    return b_2.a(new b_2.f<Boolean>() {
      @Override
      public void call(h_2<? super Boolean> subscriber) {
        try {
          subscriber.a(ThemeApi.getThemeStatus(themeId).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.a(e);
        }
      }
    });
  }

  @Override
  public boolean isThemeDraft(String themeId) {
    return themeDao.markAllMarkingByMessage(themeId);
  }

  @Override
  public String getThemeResourcePath(String md5Code) {
    // The md5Code argument is passed to getRealNameById as the id.
    return resourceDao.getRealNameById(UxinApplication.getContext(), md5Code);
  }

  @Override
  public void markRead(String messageId) {
    // Writes read status 1 for the given message id.
    readStateDao.updateReadStatus(messageId, 1);
  }

  @Override
  public void clearThemeEntry(String messageId) {
    themeDao.markReadByMessage(messageId);
  }

  @Override
  public boolean isMarkedRead(String themeId) {
    return readStateDao.isAllCorrect(themeId);
  }


}
