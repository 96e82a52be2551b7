/*
 * Drives SubmitPresenter with a SubmitModel subclass that skips the network: its submit and modify
 * record which one was called and return either the given theme or the test's failure as an rx
 * Observable. Each SubmitView call is logged as a token, so the order of showing, hiding and the
 * outcome is checked with one string comparison. The draft methods are not overridden, so drafts
 * are stored as in the app.
 */
package com.ralnodor.hdketang.core.homework.submit.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.valrivel.common.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rx.Observable;

/**
 * An edit is sent as a modification and only reports success; a failed submission keeps the draft and reaches
 * the screen as an error (a new submission's path is HWSubmitActivityTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class SubmitPresenterTest {

    private final StringBuilder calls = new StringBuilder();

    private final SubmitView view = new SubmitView() {
        public void showSubmitting() { calls.append("submitting;"); }
        public void hideLoading() { calls.append("hide;"); }
        public void onSubmitSuccess() { calls.append("modified;"); }
        public void onSubmitSuccessAndRefresh() { calls.append("submitted;"); }
        public void onSubmitError(VolleyError error) { calls.append("error;"); }
    };

    /** The server's answer is given by the test; the draft storage is the real one. */
    private static class AnsweringModel extends SubmitModel {
        /**
         * When null, both calls succeed with the same theme; when set, both emit it as an error.
         */
        final VolleyError failure;
        /**
         * Holds the name of the last send method called, "submit" or "modify", and stays null if
         * neither ran.
         */
        String sentAs;

        AnsweringModel(VolleyError failure) {
            this.failure = failure;
        }

        @Override
        public Observable<MessageTheme> submit(MessageTheme theme) {
            sentAs = "submit";
            return failure == null ? Observable.just(theme) : Observable.<MessageTheme>error(failure);
        }

        @Override
        public Observable<MessageTheme> modify(MessageTheme theme) {
            sentAs = "modify";
            return failure == null ? Observable.just(theme) : Observable.<MessageTheme>error(failure);
        }
    }

    /**
     * Builds a type-7 answer with id "-42"; its message_id is the same value the second test later
     * passes to loadDraft.
     */
    private static MessageTheme answer(String homeworkId) {
        MessageTheme theme = new MessageTheme();
        theme.id = "-42";
        theme.message_id = homeworkId;
        theme.message_type = 7;
        theme.text = "已完成";
        theme.cost_time = 20;
        return theme;
    }

    private void awaitEnd() throws InterruptedException {
        // The pattern requires an outcome token at the very end. The loop waits at most 300 rounds
        // of 10 ms, running the main looper's queued tasks so the presenter's posted callbacks
        // run.
        for (int i = 0; i < 300 && !calls.toString().matches(".*(modified|submitted|error);"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void anEditIsSentAsAModification() throws Exception {
        AnsweringModel model = new AnsweringModel(null);
        new SubmitPresenter(model, view).modify(answer("hw2"));
        awaitEnd();

        assertEquals("modify", model.sentAs);
        // A modification ends with onSubmitSuccess only, never onSubmitSuccessAndRefresh.
        assertEquals("submitting;hide;modified;", calls.toString());
    }

    @Test
    public void aFailedSubmissionKeepsTheDraft() throws Exception {
        SubmitPresenter presenter = new SubmitPresenter(new AnsweringModel(new VolleyError("timeout")), view);
        presenter.saveDraft(answer("hw3"));

        presenter.submit(answer("hw3"));
        awaitEnd();

        assertEquals("submitting;hide;error;", calls.toString());
        // The draft saved under "hw3" is still there after the error.
        assertNotNull(presenter.loadDraft("hw3"));
    }
}
