/*
 * Implements ThemeService with ThemeApi and HomeworkApi server calls and the DAOs held as fields.
 * Server calls emit the returned entity or the response's isSuccess flag. Local methods hand their
 * arguments to one DAO and return its result. Templates are read cache-first, and the network path
 * rewrites the cached rows for TEMPLATE_TYPE. Comment submission passes the comment request to
 * AttachmentUploader together with the comment's attachments.
 */
package com.ralnodor.hdketang.homework.theme;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import rx.Observable;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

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
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.ralnodor.hdketang.core.homework.submit.mvp.SubmitModel;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.contact.AttachmentUploader;
import com.ralnodor.hdketang.homework2.ThemeSorter;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Each server call runs inside an Observable.create body. Only VolleyError, or SQLException for the cache, is
 * caught and passed to the subscriber. Any other exception leaves the call body uncaught.
 */
public class ThemeServiceImpl implements ThemeService {

  /**
   * Type code sent to ThemeApi, and used as a string to select cached rows in TemplateDao.
   */
  private static final int TEMPLATE_TYPE = 100;

  private final MessageThemeDao themeDao = new MessageThemeDao();

  /**
   * Used only by getThemeResourcePath to look up a name for an id.
   */
  private final FriendDao resourceDao = new FriendDao();

  private final ThemeLikeDao likeDao = new ThemeLikeDao();

  private final ThemeCommentDao commentDao = new ThemeCommentDao();

  /**
   * Backs markRead, isMarkedRead and the submit-status sync in queryThemeState.
   */
  private final HwContentRepository readStateDao = new HwContentRepository();

  @NonNull
  private Observable<List<TemplateContent>> loadNetworkTemplates() {
    // Fetches the templates and then calls checkTemplateUpdate, whose result is discarded here. It
    // then replaces the cached rows for TEMPLATE_TYPE and emits the downloaded list.
    return Observable.create(new Observable.OnSubscribe<List<TemplateContent>>() {
      @Override
      public void call(Subscriber<? super List<TemplateContent>> subscriber) {
        try {
          LogUtil.d("检查网络模板数据");
          List<TemplateContent> data = ThemeApi.getTemplateContents(TEMPLATE_TYPE);
          ThemeApi.checkTemplateUpdate();
          TemplateDao templateDao = new TemplateDao(UxinApplication.getContext());
          // Old rows of this type are deleted before saving, so the cache holds only the latest
          // download.
          templateDao.deleteContentsByType(String.valueOf(TEMPLATE_TYPE));
          templateDao.saveContents(data);
          subscriber.onNext(data);
          subscriber.onCompleted();
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @NonNull
  private Observable<List<TemplateContent>> loadCachedTemplates() {
    // Emits whatever is cached, even an empty list. The predicate in loadTemplates decides whether
    // that list is used.
    return Observable.create(new Observable.OnSubscribe<List<TemplateContent>>() {
      @Override
      public void call(Subscriber<? super List<TemplateContent>> subscriber) {
        try {
          TemplateDao templateDao = new TemplateDao(UxinApplication.getContext());
          List<TemplateContent> list = templateDao.queryContentsByType(String.valueOf(ThemeServiceImpl.TEMPLATE_TYPE));
          LogUtil.d("检查缓存模板数据");
          subscriber.onNext(list);
          subscriber.onCompleted();
        } catch (SQLException e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public Observable<List<TemplateContent>> loadTemplates() {
    if (!UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()) {
      return Observable.empty();
    }
    // concat subscribes to the network source only after the cached one completes. first keeps the
    // first list that passes the predicate and stops there. If no list passes, first ends with an
    // error.
    return Observable.concat(loadCachedTemplates(),
        loadNetworkTemplates())
        .first(new Func1<List<TemplateContent>, Boolean>() {
          @Override
          public Boolean call(List<TemplateContent> contents) {
            // A list passes only when it is non-empty and checkTemplateUpdate returns true. If
            // that check throws VolleyError, a non-empty list passes anyway. Example: the cache
            // holds 3 templates and the check returns false, so the network list is fetched. The
            // same predicate then applies to that list.
            boolean hasCache = contents != null && contents.size() > 0;
            boolean hasNewTeacherWorkRoom;
            try {
              // The && short-circuits, so no server check runs for a null or empty list.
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
  public Observable<Boolean> replyToTheme(MessageTheme theme, String messageContent) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          subscriber.onNext(ThemeApi.shareThemeWithText(theme, messageContent).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public Observable<ThemeComment> submitComment(ThemeComment comment) {
    // The comment request is built first and then handed to uploadAllThen along with the
    // attachment list. The result is cast back to ThemeComment.
    List<AttachDescription> uploadList = comment.getAttach_list();
    Observable<ThemeComment> result = buildCommentRequest(comment);
    AttachmentUploader uploader = new AttachmentUploader();
    result = (Observable<ThemeComment>) uploader.uploadAllThen(uploadList, result);

    return result;
  }

  @Override
  public Observable<ThemeLike> submitLike(final ThemeLike like) {
    return Observable.create(new Observable.OnSubscribe<ThemeLike>() {
      @Override
      public void call(Subscriber<? super ThemeLike> subscriber) {
        try {
          ThemeLike result = ThemeApi.addThemeLike(like);
          subscriber.onNext(result);
          subscriber.onCompleted();
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @NonNull
  private Observable<ThemeComment> buildCommentRequest(final ThemeComment comment) {
    return Observable.create(new Observable.OnSubscribe<ThemeComment>() {
      @Override
      public void call(Subscriber<? super ThemeComment> subscriber) {
        try {
          ThemeComment result = ThemeApi.addThemeComment(comment);
          subscriber.onNext(result);
          subscriber.onCompleted();
        } catch (com.android.volley.VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    })

        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Boolean> removeTheme(final String themeid) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        boolean success = false;
        // A null or empty id emits false without touching ThemeSorter. Otherwise
        // ThemeSorter.remove runs locally and true is emitted, with no server call.
        if (!TextUtils.isEmpty(themeid)) {
          ThemeSorter sorter = new ThemeSorter();
          sorter.remove(themeid, false);
          success = true;
        }
        subscriber.onNext(success);

        subscriber.onCompleted();
      }
    });
  }

  @Override
  public Observable<List<MessageTheme>> loadThemes(String guidId, int messageType, String hwId) {
    // Each subscriber receives this same list instance, queried once.
    return Observable.just(themeDao.listVisibleThemes(guidId, messageType, hwId));
  }

  @Override
  public Observable<Boolean> deleteThemes(final List<MessageTheme> themes) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          // 组装主题ID字符串
          String themeIds = "";
          for (MessageTheme theme : themes) {
            themeIds += theme.id + ",";
          }
          // Guards the substring call when the list is empty. The empty string is then still sent
          // to getThemeCount.
          if (themeIds.length() > 0) {
            themeIds = themeIds.substring(0, themeIds.length() - 1);
          }
          subscriber.onNext(ThemeApi.getThemeCount(themeIds).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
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

  @Override
  public boolean containsTheme(String themeId, String messageId) {
    // Passes both ids to themeDao.markMarkedAndNotify and returns its result.
    return themeDao.markMarkedAndNotify(themeId, messageId);
  }

  @Override
  public Observable<Boolean> cancelLike(final String themeid) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          subscriber.onNext(ThemeApi.getCommentInfo(themeid).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public boolean removeComment(ThemeComment commentObj) {
    // Returns the result of commentDao.insertComment for the given object.
    return commentDao.insertComment(commentObj);
  }

  @Override
  public boolean removeLike(ThemeLike likeObj) {
    // Returns the result of likeDao.insertLike for the given object.
    return likeDao.insertLike(likeObj);
  }

  @Override
  public boolean hasComment(String theme) {
    // Returns the result of commentDao.deleteByCommentOrRelation for the given id.
    return commentDao.deleteByCommentOrRelation(theme);
  }

  @Override
  public Observable<Boolean> deleteComment(final String uuid) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          subscriber.onNext(ThemeApi.getThemeDetail(uuid).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public boolean isLiked(String theme) {
    // Returns the result of likeDao.deleteLikesByDigid for the given id.
    return likeDao.deleteLikesByDigid(theme);
  }

  @Override
  public Observable<Boolean> reportTheme(final String themeId) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          subscriber.onNext(ThemeApi.getMessageDetailByType(themeId).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public boolean isThemeSaved(String themeId) {
    // Returns the result of themeDao.markExcellent.
    return themeDao.markExcellent(themeId);
  }

  @Override
  public Observable<Boolean> unfollowTheme(final String themeId) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          subscriber.onNext(ThemeApi.getThemeDetailByType(themeId).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public boolean isThemeHidden(String themeId) {
    // Returns the result of themeDao.unmarkExcellent.
    return themeDao.unmarkExcellent(themeId);
  }

  @Override
  public Observable<Boolean> restoreTheme(final String themeId) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          subscriber.onNext(ThemeApi.getThemeStatus(themeId).isSuccess());
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public boolean isThemeDraft(String themeId) {
    // Returns the result of themeDao.markAllMarkingByMessage for the given id.
    return themeDao.markAllMarkingByMessage(themeId);
  }

  @Override
  public String getThemeResourcePath(String md5Code) {
    return resourceDao.getRealNameById(UxinApplication.getContext(), md5Code);
  }

  @Override
  public void markRead(String messageId) {
    // Writes read status 1 for this message id through readStateDao.
    readStateDao.updateReadStatus(messageId, 1);
  }

  @Override
  public void clearThemeEntry(String messageId) {
    // Delegates to themeDao.markReadByMessage for this message id.
    themeDao.markReadByMessage(messageId);
  }

  @Override
  public boolean isMarkedRead(String themeId) {
    // Returns readStateDao.isAllCorrect for the id.
    return readStateDao.isAllCorrect(themeId);
  }


  @Override
  public Observable<Boolean> queryThemeState(final String messageId) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          HWContentStatus status = HomeworkApi.getHomeworkStatus(messageId);
          // A null status, or one without content, emits false and writes nothing.
          boolean saved = false;
          if (status != null && status.hasContent()) {
            saved = readStateDao.syncSubmitStatus(status.hw_msgs);
            // &= does not short-circuit, so the read-status sync runs even when the submit-status
            // sync returned false. true is emitted only if both syncs return true.
            saved &= themeDao.syncReadStatus(status.hw_msgs);
          }
          subscriber.onNext(saved);
          subscriber.onCompleted();
        } catch (VolleyError e) {
          e.printStackTrace();
          subscriber.onError(e);
        }
      }
    });
  }

  @Override
  public void saveComment(ThemeComment comment) {
    // Same insert as removeComment, but the DAO's boolean result is dropped.
    commentDao.insertComment(comment);
  }

  @Override
  public void deleteDraft(String messageId) {
    // A new SubmitModel is created on each call to remove the draft for this message id.
    new SubmitModel().deleteDraft(messageId);
  }

}
