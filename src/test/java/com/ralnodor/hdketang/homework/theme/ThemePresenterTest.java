/*
 * Drives ThemePresenter with a stubbed ThemeServiceImpl and two ThemeView stubs. Each stub appends
 * one token per callback to a shared StringBuilder, so a test can assert the exact order of view
 * calls. Results reach the views through the main looper, and awaitEnd idles that looper until a
 * terminal token appears. The comment tests then check both the theme's in-memory list and
 * ThemeCommentDao. The leave test seeds MessageTheme rows through AppDatabase and loads two pages
 * into one CircleListWapper.
 */
package com.ralnodor.hdketang.homework.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.AppRunner;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.ThemeCommentDao;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.valrivel.common.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import rx.Observable;

/**
 * A comment the server accepts is stored and shown under its theme, and the homework-circle screen
 * hears of it under its own name (onCommentSucceeded); a refused comment is neither stored nor shown,
 * and the screen gets the error (onRequestError). A parent's leaves load a page at a time, each page
 * adding the leaves not yet shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class ThemePresenterTest {

    /**
     * JUnit builds a new instance for each test method, so this log starts empty in every test.
     * Both view stubs write to it.
     */
    private final StringBuilder calls = new StringBuilder();

    /** Implements only what HWCircleActivity implements. */
    private final ThemeView circleScreen = new ThemeView() {
        public void showLoading() { calls.append("loading;"); }
        public void hideLoading() { calls.append("hide;"); }
        @Override public void onCommentSucceeded() { calls.append("commented;"); }
        @Override public void onRequestError(VolleyError error) { calls.append("error;"); }
    };

    /** The leave list's end of a page load, as LeaveHistoryActivity hears it. */
    private final ThemeView leaveScreen = new ThemeView() {
        public void showLoading() { }
        public void hideLoading() { }
        @Override public void onLoadFinished(boolean noMore) { calls.append("loaded;"); }
    };

    /**
     * On success the stub gives the comment an id built from its theme id, so th1 yields c-th1,
     * which the stored-row check reads back later. A non-null failure is emitted as an Observable
     * error instead.
     */
    private static ThemeServiceImpl answering(final VolleyError failure) {
        return new ThemeServiceImpl() {
            @Override
            public Observable<ThemeComment> submitComment(ThemeComment comment) {
                if (failure != null) {
                    return Observable.error(failure);
                }
                comment.comment_id = "c-" + comment.theme_id;
                return Observable.just(comment);
            }
        };
    }

    private static ThemeComment comment(String themeId) {
        ThemeComment comment = new ThemeComment();
        comment.theme_id = themeId;
        comment.content = "写得很好";
        comment.true_name = "王老师";
        comment.create_at = "2026-12-16 10:00:00";
        return comment;
    }

    private void awaitEnd() throws InterruptedException {
        // Gives up after 300 rounds of about 10 ms each, roughly three seconds, without failing;
        // the assertions that follow then report what is missing. The pattern must match the whole
        // log, so the loop stops only when the last token is commented, error or loaded.
        for (int i = 0; i < 300 && !calls.toString().matches(".*(commented|error|loaded);"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void anAcceptedCommentIsStoredAndShown() throws Exception {
        MessageTheme theme = new MessageTheme();
        theme.id = "th1";
        new ThemePresenter(answering(null), circleScreen).addComment(theme, comment("th1"));
        awaitEnd();

        assertEquals("loading;hide;commented;", calls.toString());
        assertEquals(1, theme.commentList.size());
        List<ThemeComment> stored = new ThemeCommentDao().queryByTheme("th1");
        assertEquals(1, stored.size());
        assertEquals("c-th1", stored.get(0).comment_id);
    }

    @Test
    public void aRefusedCommentIsNeitherStoredNorShown() throws Exception {
        MessageTheme theme = new MessageTheme();
        theme.id = "th2";
        new ThemePresenter(answering(new VolleyError("refused")), circleScreen).addComment(theme, comment("th2"));
        awaitEnd();

        assertEquals("loading;hide;error;", calls.toString());
        assertTrue(theme.commentList.isEmpty());
        assertTrue(new ThemeCommentDao().queryByTheme("th2").isEmpty());
    }

    @Test
    public void aParentsEleventhLeaveShowsOnTheNextPage() throws Exception {
        AppRunner.freshInstall();
        // Days 10 through 20 all have two digits, so text order on create_at matches day order.
        // Newest first, leave20 leads and leave10 is the oldest.
        for (int i = 10; i <= 20; i++) {
            MessageTheme leave = new MessageTheme();
            leave.id = "leave" + i;
            leave.message_type = 8;
            leave.sender_id = "2001";
            leave.create_at = "2026-12-" + i + " 08:00:00";
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).insert(MessageTheme.class, leave);
        }
        CircleListWapper<MessageTheme> leaves = new CircleListWapper<MessageTheme>();
        ThemePresenter presenter = new ThemePresenter(answering(null), leaveScreen);
        presenter.loadThemes(leaves);
        awaitEnd();
        // Clearing the log is required. Otherwise the first page's loaded; token would still end
        // the log, and the second awaitEnd would return at once, before the second page arrives.
        calls.setLength(0);
        presenter.loadThemes(leaves);
        awaitEnd();

        // After both loads the list holds all eleven distinct leaves, and the oldest one, leave10,
        // sits last at index 10.
        assertEquals(11, leaves.items.size());
        assertEquals("leave10", leaves.items.get(10).id);
    }
}
