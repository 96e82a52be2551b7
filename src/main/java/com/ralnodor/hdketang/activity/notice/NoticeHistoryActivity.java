/*
 * Shows the history of notice themes in a pull-to-refresh expandable list, with each theme as a
 * group and its comments as children. From the list, users can play voice attachments, open
 * images, comment, reply, delete their own comments and mark themes read. A MessagePresenter,
 * created on the first refresh, fills the shared themes wrapper and reports back through the
 * MessageView methods, which end in refreshList, updateEmptyView or a toast. One comment bar,
 * inflated from a ViewStub on first use, serves every reply: the send button's tags hold its
 * current target, and KeyboardResizeListener scrolls the list when the keyboard opens. Teachers
 * also get a send-notice button and the unread-reminder screen.
 */
package com.ralnodor.hdketang.activity.notice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.SendNoticeActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.homework.HWRemindActivity;
import com.ralnodor.hdketang.adapter.ThemeCommentAdapter;
import com.ralnodor.hdketang.adapter.listener.ThemeActionListener;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.message.theme.MessagePresenter;
import com.ralnodor.hdketang.message.theme.MessageRepository;
import com.ralnodor.hdketang.message.theme.MessageView;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.CommentScrollHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.ResizeLinerLayout;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;
import com.ralnodor.hdketang.widget.comment.CommentListView;

public class NoticeHistoryActivity extends BaseActivity
        implements PullToRefreshBase.OnRefreshListener<ExpandableListView>, MessageView {

    private int messageType;
    private String pageTitle;
    private MessagePresenter presenter;

    private TextView emptyText;
    private CommentListView commentListView;
    private CommentExpandableListView listView;
    private ListView contentList;

    private User currentUser;

    private View commentView;
    private EditText commentInput;
    private Button sendButton;
    //判断是否为老师
    private boolean isTeacher = false;
    private ViewStub commentStub;

    private ResizeLinerLayout resizeLayout;

    private ThemeCommentAdapter adapter;

    private RelativeLayout emptyLayout;
    /**
     * Duration in milliseconds of the scroll that moves the replied item above the keyboard.
     */
    private static final int ANIM_DURATION = 500;
    private AudioPlayer audioPlayer;
    /**
     * 通知主体
     */
    private CircleListWapper<MessageTheme> themes = new CircleListWapper<MessageTheme>();

    /**
     * Subscription of the running refresh or load-more request. While it is still subscribed,
     * refreshThemes ignores new requests, and onDestroy unsubscribes it.
     */
    private Subscription refreshTask;

    @Override
    public void showLoading() {
        super.showTitleProgress();
    }

    /**
     * Shows the error's message when it has one, and always ends the pull-to-refresh spinner so
     * that a failed request does not leave the list stuck refreshing.
     */
    @Override
    public void onError(VolleyError error) {
        String errorMsg = error.getMessage();
        if (!TextUtils.isEmpty(errorMsg)) {
            showToast(errorMsg);
        }
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void hideLoading() {
        super.hideTitleProgress(pageTitle);
    }

    /**
     * Called when a load finishes. When loaded is true and at least one theme is present, the
     * end-of-list toast appears. In every case the spinner stops, the empty view is updated and
     * the adapter redraws.
     */
    @Override
    public void showHasMore(boolean loaded) {
        listView.onRefreshComplete();
        if (loaded) {
            if (themes != null && themes.items.size() > 0) {
                showToast(getResources().getString(R.string.hw_load_end));
            }
        }
        updateEmptyView();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showCommentSent() {
        refreshList();
    }

    /**
     * A reload from the base class restarts the list from the first page, just as onResume does.
     */
    @Override
    protected void onReload() {
        super.onReload();
        reloadThemes();
    }

    /**
     * Caps the comment input at MAX_LENGTH characters. text is the sequence last passed to
     * beforeTextChanged, and its length decides both the check and the end of the deletion. For
     * example, a paste that reaches 510 characters deletes indexes 500 to 510 and keeps the first
     * 500.
     */
    private TextWatcher commentWatcher = new TextWatcher() {
        private static final int MAX_LENGTH = 500;
        private CharSequence text;

        @Override
        public void afterTextChanged(Editable er) {
            if (text.length() > MAX_LENGTH) {
                showToast("文本内容请勿超过" + MAX_LENGTH + "个文字");
                int selectionStart = MAX_LENGTH;
                int selectionEnd = text.length();
                er.delete(selectionStart, selectionEnd);
            }
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            text = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    /**
     * 回复一条评论
     *
     * @param v             点击View
     * @param themePosition 主题位置
     * @param localComment  被回复的评论
     */
    private void replyToComment(View v, int themePosition, int commentPosition,
                                MessageTheme currentTheme, ThemeComment localComment) {
        showCommentInput(v, themePosition, currentTheme, localComment, commentPosition);
    }

    /**
     * Receives the clicks that ThemeCommentAdapter reports for attachments, theme replies, read
     * status, marking read and comments.
     */
    private ThemeActionListener themeListener = new ThemeActionListener() {

        @Override
        public void onAttachmentClick(View parentV, View v, Integer value, Object values) {
            // Every attachment click reads values as an AttachDescription. Voice clicks play its
            // source_url; image clicks open the viewer with the view's tag and the index passed in
            // value.
            AttachDescription image = (AttachDescription) values;
            switch (v.getId()) {
                case R.id.ll_voice_layout:
                    ImageButton button = (ImageButton) v
                            .findViewById(R.id.ib_voice_anim);
                    // When the whole voice row is tapped, the animated button inside it is found
                    // and given its idle and animation icons before playback starts.
                    audioPlayer
                            .setIconResIds(R.drawable.sound_con3,
                                    R.drawable.animation_voice);
                    audioPlayer.play(image.source_url, button);
                    break;
                case R.id.iv_send_notice_img:
                    ActivityHelper.openImageViewer(getContext(), 0, v.getTag(),
                            value.intValue());
                    break;
                case R.id.ib_send_notice_audio:
                    audioPlayer.play(image.source_url, (ImageButton) v);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onReplyTheme(View v, int themePosition,
                                 MessageTheme theme) {
            replyToTheme(v, themePosition, theme);
        }

        @Override
        public void onReadStatusClick(MessageTheme theme) {
            showUnreadReminder(theme);
        }

        @Override
        public void onMarkRead(MessageTheme theme) {
            // 标记为已读
            presenter.markAsRead(theme);
        }

        // A comment whose author's user id equals the current user's user id is offered for
        // deletion; any other comment opens the reply input. Returns true only on the delete path.
        @Override
        public boolean onCommentClick(View v, int groupPosition,
                                      int childPosition) {
            ExpandableListAdapter adapter = NoticeHistoryActivity.this.adapter;
            MessageTheme bjqTheme = (MessageTheme) adapter
                    .getGroup(groupPosition);
            ThemeComment bjqReply = (ThemeComment) adapter.getChild(
                    groupPosition, childPosition);
            // 用户评论的回复直接删除，非用户评论的回复则回复到此评论中去

            boolean removed = false;
            // Both ids are compared in string form, so the match does not depend on how each side
            // stores its id.
            if (String.valueOf(currentUser.getUserId()).equals(String.valueOf(bjqReply.user_id))) {
                confirmDeleteComment(bjqTheme, bjqReply);
                removed = true;
            } else {
                replyToComment(v, groupPosition, childPosition, bjqTheme,
                        bjqReply);
            }
            return removed;
        }
    };

    /**
     * 回复一个聊天主题
     *
     * @param v             点击View
     * @param themePosition 主题位置
     */
    private void replyToTheme(View v, int themePosition,
                              MessageTheme currentTheme) {

        // A null comment and a position of -1 mark a reply to the theme itself: showCommentInput
        // then measures the theme's offset, and sendComment sets no relation fields.
        showCommentInput(v, themePosition, currentTheme, null, -1);
    }

    /**
     * Installed on the resizing layout by showCommentInput. When the layout shrinks by more than
     * 200 pixels, which is taken as the keyboard opening, it scrolls the list so that the replied
     * theme or comment sits above the input.
     */
    public class KeyboardResizeListener implements ResizeLinerLayout.OnResizeListener {

        private int replyOffset;

        private KeyboardResizeListener(int replyOffset) {
            this.replyOffset = replyOffset;
        }

        @Override
        public void onResize(int newHeight, int heightDiff) {
            // 弹开了
            if (heightDiff < -200) {
                // For example, a header of 120, a replyOffset of 900 and a new height of 600 give
                // a scroll of 420 pixels over ANIM_DURATION; a negative result scrolls the other
                // way.
                final int scrollDistance = headerLayout.getHeight()
                        + replyOffset - newHeight;
                // Posting with no delay runs the scroll on a later pass of the main thread, after
                // the resize has been handled.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.getRefreshableView().smoothScrollBy(
                                scrollDistance, ANIM_DURATION);
                    }
                }, 0L);
            }
        }
    }

    private void showCommentInput(View v, int themePosition,
                                  MessageTheme currentTheme, ThemeComment localComment,
                                  int commentPosition) {

        // A theme that has reached its reply limit gets a toast formatted with 500 instead of the
        // input bar.
        if (currentTheme != null && currentTheme.maxNoticeReplyNum()) {

            showToast(String.format(
                    getString(R.string.toast_max_notice_reply_num),
                    Integer.valueOf(500)));
        } else {

            // A ViewStub can be inflated only once, so the inflated bar and its views are kept in
            // fields and reused. The text watcher is added only during that single inflation, so
            // it never stacks.
            if (commentView == null) {
                commentView = commentStub.inflate();
                commentInput = (EditText) commentView
                        .findViewById(R.id.et_msg);
                commentInput.addTextChangedListener(commentWatcher);
                sendButton = (Button) commentView.findViewById(R.id.btn_send);
                resizeLayout = (ResizeLinerLayout) findViewById(R.id.resize_layout);
            }
            if (commentView.getVisibility() == View.GONE) {
                commentView.setVisibility(View.VISIBLE);
            }

            // The input is cleared for each new target; focus and the soft keyboard follow 200 ms
            // later, after the bar has become visible.
            commentInput.setText("");
            commentInput.postDelayed(new Runnable() {

                @Override
                public void run() {
                    commentInput.requestFocus();
                    ActivityHelper.showSoftInput(getContext(),
                            (View) commentInput);
                }
            }, 200L);

            // The target theme and comment are stored as tags on the single send button and read
            // back in the click handler, so a click always sends to the latest target. The
            // listener is replaced on every call.
            sendButton.setTag(R.id.tag_bjq_comment, currentTheme);
            sendButton.setTag(R.id.tag_bjq_reply, localComment);
            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String msg = commentInput.getText().toString().trim();
                    // Blank or whitespace-only text does nothing; otherwise the keyboard and the
                    // bar close before the comment is sent.
                    if (!TextUtils.isEmpty(msg)) {
                        ActivityHelper.hideSoftInput(getContext(),
                                commentInput);
                        commentView.setVisibility(View.GONE);
                        Object reply_tag = v.getTag(R.id.tag_bjq_reply);
                        if (reply_tag != null) {
                            sendComment((MessageTheme) v
                                            .getTag(R.id.tag_bjq_comment),
                                    (ThemeComment) reply_tag
                            );
                        } else {
                            sendComment((MessageTheme) v
                                    .getTag(R.id.tag_bjq_comment), null
                            );
                        }
                    }
                }

            });
            // The offset measured by the list sets how far KeyboardResizeListener scrolls; a zero
            // offset installs no new listener.
            int replyOffset;

            if (commentPosition != -1) {
                replyOffset = commentListView.getCommentOffset(v,
                        themePosition, commentPosition);
            } else {
                replyOffset = commentListView.getThemeOffset(v, themePosition);
            }
            if (replyOffset != 0) {
                resizeLayout
                        .setOnResizeListener(new KeyboardResizeListener(replyOffset));
            }
        }
    }

    /**
     * 是否需要显示未读提醒
     */
    private void showUnreadReminder(MessageTheme currentTheme) {
        // Only teachers reach the reminder, and only for a theme whose is_all_post_read is not 1;
        // the reminder screen receives the title and the theme.
        if (isTeacher && currentTheme.is_all_post_read != 1) {
            Intent hwRemindIntent = new Intent(getContext(),
                    HWRemindActivity.class);
            hwRemindIntent.putExtra("title", getString(R.string.title_not_read_tips));
            hwRemindIntent.putExtra("notice", currentTheme);
            startActivity(hwRemindIntent);
        }
    }

    /**
     * The deletion runs only after the user confirms, and its result comes back through
     * showDeleteSuccess.
     */
    private void confirmDeleteComment(final MessageTheme theme,
                                      final ThemeComment localComment) {
        showConfirmDialog(R.string.tip, "是否删除该条评论？",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        presenter.deleteComment(theme,
                                localComment);
                        dialog.dismiss();
                    }
                });
    }

    private void sendComment(MessageTheme theme, ThemeComment replyComment) {
        // Builds the new comment from the trimmed input, the theme id, and the current user's id
        // and real name, then hands it to the presenter; showCommentSent follows.
        ThemeComment sendComment = new ThemeComment();
        sendComment.content = commentInput.getText().toString().trim();
        sendComment.theme_id = theme.id;
        // 登录用户
        sendComment.user_id = currentUser.getUserId();
        sendComment.true_name = currentUser.getRealName();

        // 设置评论外键
        if (replyComment != null) {
            // Replies keep a single level of nesting. A reply to the top-level comment c1, which
            // has no relation_id, gets relation_id c1, and a reply to a reply whose relation_id is
            // c1 also gets c1. relation_user_id and reply_true_name always name the person being
            // answered.
            if (TextUtils.isEmpty(replyComment.relation_id)) {
                // 二级主题
                sendComment.relation_id = replyComment.comment_id;
            } else {
                // 二级主题的回复
                sendComment.relation_id = replyComment.relation_id;
            }
            sendComment.relation_user_id = replyComment.user_id;
            sendComment.reply_true_name = replyComment.true_name;
        }
        presenter.sendComment(theme, sendComment);
    }


    /**
     * Skips the call while a previous request is still subscribed. A refresh clears the items and
     * asks refreshMessages for the first page; otherwise loadMoreMessages fills the same wrapper.
     */
    private void refreshThemes(boolean refreshData) {
        // 点的太快，就不刷新
        if (refreshTask != null && !refreshTask.isUnsubscribed()) {
            Logger.logError("刷新任务正在进行，不再刷新");
            return;
        }

        // The presenter is created here on first use. onResume triggers the first refresh, so the
        // presenter exists before the list can be tapped.
        if (presenter == null) {
            presenter = new MessagePresenter(new MessageRepository(
                    this), this);
        }

        if (refreshData && themes.items != null) {
            themes.items.clear();
        }

        if (refreshData) {
            refreshTask = presenter.refreshMessages(true, themes);
        } else {
            refreshTask = presenter.loadMoreMessages(false, themes);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open comment bar and consumes the key; only when the bar is hidden
        // does Back leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hideCommentInput()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when the bar was visible and has just been hidden together with the
     * keyboard.
     */
    private boolean hideCommentInput() {
        boolean hide = false;
        if (commentView != null
                && commentView.getVisibility() == View.VISIBLE) {
            commentView.setVisibility(View.GONE);
            ActivityHelper.hideSoftInput(getContext(),
                    commentInput);
            hide = true;
        }
        return hide;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent does not update this screen in place: it clears notification 10, finishes
        // this screen and starts a fresh one, so readIntentExtras runs again with the new extras.
        clearNotification(10);
        finish();
        startActivity(intent);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // Mode BOTH, set in initList, allows both pulls: a pull from the start reloads the list,
        // and a pull from the end loads more.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_START:
                refreshThemes(true);
                break;
            case PULL_FROM_END:
                refreshThemes(false);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_history);
        // ADJUST_RESIZE makes the window shrink when the keyboard opens, which produces the height
        // change that KeyboardResizeListener reacts to.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // readIntentExtras must run before initToolbar, which writes pageTitle into the title
        // view.
        readIntentExtras();
        initToolbar();
        initList();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen, such as after sending a notice, reloads the themes from the
        // first page.
        reloadThemes();
    }

    private void reloadThemes() {
        // Emptying the list and redrawing removes the old rows at once, before refreshThemes(true)
        // requests fresh data.
        themes.items.clear();
        adapter.notifyDataSetChanged();
        refreshThemes(true);
    }

    private void readIntentExtras() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            messageType = args.getInt("message_type");
            pageTitle = args.getString("title");
            // Notification 10 is cleared whenever extras arrive.
            clearNotification(10);
        }

    }

    private void initList() {
        listView = (CommentExpandableListView) findViewById(R.id.msg_list);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        adapter = new ThemeCommentAdapter(this, listView, themes.items);
        listView.setAdapter(adapter);
        adapter.setListener(themeListener);

        commentListView = (CommentListView) listView.getRefreshableView();
        // Any touch on the list hides the comment bar; returning false lets the list still scroll
        // and handle its own clicks.
        commentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideCommentInput();
                // 消息传递下去
                return false;
            }
        });

        // Removes the default expand and collapse indicator from the groups.
        commentListView.setGroupIndicator(null);

        emptyLayout = (RelativeLayout) findViewById(R.id.rl_content);
        emptyText = (TextView) findViewById(R.id.tv_content);
    }

    //头部
    private View headerLayout;

    private void initToolbar() {

        isTeacher = UserDbUtil.getCurrentUser(this).isTeacher();
        final TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(pageTitle);

        ImageButton backButton = (ImageButton) findViewById(R.id.image_btn_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Teachers get a button that opens SendNoticeActivity with message_type 10 and a title.
        if (isTeacher) {
            Button sendButton = (Button) findViewById(R.id.btn_right);
            sendButton.setText(R.string.notice_send);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(NoticeHistoryActivity.this,
                            SendNoticeActivity.class).putExtra("message_type", 10)
                            .putExtra("title", "发通知"));
                }
            });
        }
        // The audio player, the comment stub, the current user and the header set up here are used
        // by the click handlers, the empty view and KeyboardResizeListener.
        audioPlayer = new AudioPlayer(this);
        commentStub = (ViewStub) findViewById(R.id.vb_edit);

        currentUser = UserDbUtil.getCurrentUser(this);
        headerLayout = findViewById(R.id.header_layout);
    }

    /**
     * Shows the empty layout while no themes are loaded, with a teacher or parent hint chosen from
     * the current user.
     */
    private void updateEmptyView() {
        if (themes != null && themes.items.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            if (currentUser.isTeacher()) {
                emptyText.setText(R.string.hint_teacher_empty_notice);
            } else {
                emptyText.setText(R.string.hint_parent_empty_notice);
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any voice playback once the screen is no longer visible.
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes an unfinished request so that its result is not delivered to a destroyed
        // screen.
        if (refreshTask != null && !refreshTask.isUnsubscribed()) {
            refreshTask.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // Redraws the list, and only when exactly 11 themes are loaded asks CommentScrollHelper to
        // scroll it forward.
        adapter.notifyDataSetChanged();
        if (themes.items.size() == 11) {
            new CommentScrollHelper().scrollForward(listView, themes);
        }
    }


    /**
     * Deleting a comment, marking a theme read and loading messages all end in the same redraw.
     */
    @Override
    public void showDeleteSuccess() {
        refreshList();
    }

    @Override
    public void showMarkedRead() {
        refreshList();
    }

    @Override
    public void showMessages() {
        refreshList();
    }
}
