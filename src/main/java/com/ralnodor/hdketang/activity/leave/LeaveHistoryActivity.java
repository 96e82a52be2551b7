/*
 * Shows a pull-to-refresh expandable list of leave messages (MessageTheme items) with their
 * comments, and lets the user play or view attachments, praise, delete and comment. The activity
 * is the ThemeView of a ThemePresenter: startRefresh creates the presenter, which loads into the
 * shared themeList, and the presenter's callbacks (onLoadFinished, onCommentAdded, onThemeRemoved
 * and others) tell the adapter to redraw. Adapter clicks arrive through themeListener, which calls
 * the audio player, the image viewer, the presenter or the comment input panel. The input panel is
 * inflated on first use and keeps its target theme and reply in tags on the send button, which
 * sendComment turns into a ThemeComment. onResume clears and reloads the list each time, so the
 * presenter exists before any action handler can fire.
 */
package com.ralnodor.hdketang.activity.leave;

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
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.LeaveHistoryAdapter;
import com.ralnodor.hdketang.adapter.listener.LeaveActionListener;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.homework.theme.ThemePresenter;
import com.ralnodor.hdketang.homework.theme.ThemeServiceImpl;
import com.ralnodor.hdketang.homework.theme.ThemeView;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.CommentScrollHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.ResizeLinerLayout;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;
import com.ralnodor.hdketang.widget.comment.CommentListView;

/**
 * Receives end-of-list pull refreshes and the presenter's ThemeView callbacks; all list state
 * lives in themeList and the adapter built over its items.
 */
public class LeaveHistoryActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ExpandableListView>, ThemeView {
    private CommentExpandableListView listView;
    private ListView plainListView;
    /**
     * Its items list is handed to the adapter in initListView and filled by the presenter, so any
     * change to it needs a notifyDataSetChanged before the list shows it.
     */
    private CircleListWapper<MessageTheme> themeList = new CircleListWapper<>();

    private LeaveHistoryAdapter adapter;
    /**
     * Set in initToolbar from the stored user; when false the toolbar gets a button that opens
     * LeavePublishActivity.
     */
    private boolean isTeacher = false;
    /**
     * Read from the "message_type" extra and passed on to the publish screen; it stays 0 when no
     * extras arrive.
     */
    private int messageType;
    private String titleText;
    /**
     * Routes adapter events: attachment clicks go to playback or the image viewer, comment clicks
     * open the input panel, and praise, unpraise and delete go to the presenter.
     */
    private LeaveActionListener themeListener = new LeaveActionListener() {
        @Override
        public void onAttachmentClick(View view, View clickedView, Integer position, Object data) {
            AttachDescription description = (AttachDescription) data;
            // Picks the action from the clicked view's id; ids not listed are ignored. The voice
            // layout sets the player's icon resources and animates the nested ib_voice_anim
            // button, not the clicked view.
            switch (clickedView.getId()) {
                case R.id.ib_send_notice_audio:
                    ImageButton audioButton = (ImageButton) clickedView;
                    audioPlayer.play(description.source_url, audioButton);
                    break;
                case R.id.iv_send_notice_img:
                    ActivityHelper.openImageViewer(LeaveHistoryActivity.this, 0, clickedView.getTag(), position.intValue());
                    break;
                case R.id.ll_voice_layout:
                    ImageButton animImageButton = (ImageButton) clickedView.findViewById(R.id.ib_voice_anim);
                    audioPlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                    audioPlayer.play(description.source_url, animImageButton);
                    break;
            }
        }

        @Override
        public boolean onCommentLongClick(View triggerView, int resourceID, int arg) {
            // Returning false leaves the long click unconsumed, so nothing happens here.
            return false;
        }

        @Override
        public void onCommentClick(View resourceID, int groupPosition, MessageTheme theme) {
            LeaveHistoryActivity.this.showInput(resourceID, groupPosition, theme);
        }

        @Override
        public void onPraiseClick(MessageTheme theme) {
            presenter.praise(theme);

        }

        @Override
        public void onCancelPraiseClick(MessageTheme theme) {
            presenter.cancelPraise(theme);
        }

        @Override
        public void onDeleteClick(MessageTheme theme) {
            presenter.deleteTheme(theme);
        }
    };

    private CommentListView commentView;
    private AudioPlayer audioPlayer;
    private View headerLayout;
    private RelativeLayout emptyLayout;
    private TextView emptyText;
    private Subscription task;
    private ThemePresenter presenter;
    private User currentUser;
    /**
     * Caps the comment box at MAX_LENGTH characters and warns with a toast when the limit is
     * passed.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        private final static int MAX_LENGTH = 500;
        private CharSequence text;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            text = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable str) {
            // The length is taken from the sequence recorded in beforeTextChanged. If it is 520,
            // characters 500 to 520 are deleted from the Editable, leaving 500.
            if (text.length() > MAX_LENGTH) {
                showToast("文本内容请勿超过500个文字");
                str.delete(MAX_LENGTH, text.length());
            }
        }
    };
    private View inputPanel;
    private Button sendButton;
    private EditText inputEdit;
    private ViewStub editStub;
    private ResizeLinerLayout resizeLayout;

    /**
     * Passes commentPos as the child position, so the scroll offset is measured for the comment
     * being answered.
     */
    private void showReplyInput(View view, int themePos, int commentPos, MessageTheme theme, ThemeComment comment) {
        showInputPanel(view, themePos, theme, comment, commentPos);
    }

    /**
     * A null comment and position -1 make the send post a top-level comment and measure the offset
     * from the group row.
     */
    private void showInput(View view, int pos, MessageTheme theme) {
        showInputPanel(view, pos, theme, null, -1);
    }

    /**
     * A ViewStub can inflate only once, so the views are looked up on the first call and reused
     * afterwards.
     */
    private void showInputPanel(View view, int pos, MessageTheme theme, ThemeComment comment, int position) {
        if (inputPanel == null) {
            inputPanel = editStub.inflate();
            inputEdit = (EditText) inputPanel.findViewById(R.id.et_msg);
            inputEdit.addTextChangedListener(inputWatcher);
            sendButton = (Button) inputPanel.findViewById(R.id.btn_send);
            resizeLayout = (ResizeLinerLayout) findViewById(R.id.resize_layout);
        }

        if (inputPanel.getVisibility() == View.GONE) {
            inputPanel.setVisibility(View.VISIBLE);
        }

        // Old text is cleared. Focus and the keyboard wait 200 ms, giving the panel time to become
        // visible first.
        inputEdit.setText("");
        inputEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputEdit.requestFocus();
                ActivityHelper.showSoftInput((Context) getActivityContext(), (View) inputEdit);
            }
        }, 200);
        // Both tags are set on every call, so a top-level comment clears a reply target left by an
        // earlier call.
        sendButton.setTag(R.id.tag_bjq_comment, theme);
        sendButton.setTag(R.id.tag_bjq_reply, comment);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = inputEdit.getText().toString().trim();
                // Blank or whitespace-only input does nothing and the panel stays open.
                if (!TextUtils.isEmpty(msg)) {
                    ActivityHelper.hideSoftInput(getActivityContext(), inputEdit);
                    inputPanel.setVisibility(View.GONE);

                    ThemeComment replyTo = (ThemeComment) v.getTag(R.id.tag_bjq_reply);
                    if (replyTo != null) {
                        sendComment((MessageTheme) v.getTag(R.id.tag_bjq_comment), replyTo);
                    } else {
                        sendComment((MessageTheme) v.getTag(R.id.tag_bjq_comment), null);
                    }
                }
            }
        });
        // A new listener replaces any earlier one each time. With an offset of zero it does not
        // scroll.
        int offsetY = 0;
        // -1 is the top-level comment case set by showInput.
        if (position != -1) {
            offsetY = commentView.getChildScrollOffset(view, pos, position);
        } else {
            offsetY = commentView.getGroupScrollOffset(view, pos);
        }
        resizeLayout.setOnResizeListener(new ResizeListener(offsetY));
    }


    /**
     * Deletes the comment through the presenter only after the user confirms, then closes the
     * dialog.
     */
    private void confirmDeleteComment(final MessageTheme theme, final ThemeComment comment) {
        showConfirmDialog(R.string.tip, "是否删除该条评论？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.deleteComment(theme, comment);
                dialog.dismiss();
            }
        });
    }

    /**
     * Takes the text straight from inputEdit again and fills in the author from currentUser.
     */
    private void sendComment(MessageTheme msg, ThemeComment replyTo) {
        ThemeComment comment = new ThemeComment();
        comment.content = inputEdit.getText().toString().trim();
        comment.theme_id = msg.id;
        comment.user_id = currentUser.getUserId();
        comment.true_name = currentUser.getRealName();
        if (replyTo != null) {
            // Keeps replies under one root. Replying to comment c1, which has no relation_id,
            // gives relation c1. Replying to a reply whose relation_id is c1 also gives c1.
            if (TextUtils.isEmpty(replyTo.relation_id)) {
                comment.relation_id = replyTo.comment_id;
            } else {
                comment.relation_id = replyTo.relation_id;
            }

            comment.relation_user_id = replyTo.user_id;
            comment.reply_true_name = replyTo.true_name;
        }
        presenter.addComment(msg, comment);
    }

    /**
     * Clears and redraws before loading so old rows are not shown while the new load runs.
     */
    private void resetAndRefresh() {
        themeList.items.clear();
        adapter.notifyDataSetChanged();
        startRefresh();
    }

    private void startRefresh() {
        // Only one load runs at a time. Each new load also swaps in a fresh presenter, which the
        // action handlers then use.
        if (task == null || task.isUnsubscribed()) {
            presenter = new ThemePresenter(new ThemeServiceImpl(), this);
            task = presenter.loadThemes(themeList);
        } else {
            Logger.logError("刷新任务正在进行，不再刷新");
        }
    }

    /**
     * Without extras, messageType stays 0 and the title stays null.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            messageType = getIntent().getExtras().getInt("message_type");
            titleText = getIntent().getExtras().getString("title");
            setTipVisibility(View.GONE);
        }
    }

    private void initListView() {
        listView = (CommentExpandableListView) findViewById(R.id.msg_list);
        // Pulling from the end calls onRefresh, which starts another load through startRefresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(this);
        adapter = new LeaveHistoryAdapter(this, listView, themeList.items);
        listView.setAdapter(adapter);

        commentView = (CommentListView) listView.getRefreshableView();
        // Any touch on the list closes the input panel; returning false lets the list still
        // scroll.
        commentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputPanel();
                return false;
            }
        });
        adapter.setLeaveActionListener(themeListener);

        // Null removes the expand and collapse arrows from group rows.
        commentView.setGroupIndicator(null);

        emptyLayout = (RelativeLayout) findViewById(R.id.rl_content);
        emptyText = (TextView) findViewById(R.id.tv_content);
    }

    /**
     * Returns true only when a visible panel was actually hidden; onKeyDown uses this to consume
     * Back.
     */
    private boolean hideInputPanel() {
        if (inputPanel != null && inputPanel.getVisibility() == View.VISIBLE) {
            inputPanel.setVisibility(View.GONE);
            ActivityHelper.hideSoftInput(getActivityContext(), inputEdit);
            return true;
        }

        return false;
    }


    private void initToolbar() {
    	// Reads the stored user; its role decides whether the publish button is shown.
    	isTeacher = UserDbUtil.getCurrentUser(LeaveHistoryActivity.this).isTeacher();
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(titleText);
        ImageButton leftBtn = (ImageButton) findViewById(R.id.image_btn_left);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(!isTeacher){
	        Button rightButtom = (Button) findViewById(R.id.btn_right);
	        rightButtom.setText(R.string.leave_title);
	        rightButtom.setVisibility(View.VISIBLE);
	
	        rightButtom.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                startActivity(
	                        new Intent(LeaveHistoryActivity.this, LeavePublishActivity.class)
	                                .putExtra("message_type",
	                                        messageType)
	                                .putExtra("title", "请假"));
	            }
	        });
    	}
        // Also sets up the audio player, the edit stub and currentUser, which showInputPanel,
        // sendComment and updateEmptyView use later.
        audioPlayer = new AudioPlayer(this);
        editStub = (ViewStub) findViewById(R.id.vb_edit);
        currentUser = UserDbUtil.getCurrentUser(this);
        headerLayout = findViewById(R.id.header_layout);
    }

    @Override
    public void showLoading() {
        showProgressDialog(R.string.waiting);
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void onThemeUpdated() {
        notifyDataChanged();
    }

    @Override
    public void onThemeRemoved() {
        notifyDataChanged();
    }

    @Override
    public void onCommentAdded() {
        this.notifyDataChanged();
    }

    @Override
    public void onCommentRemoved() {
        this.notifyDataChanged();
    }

    private void updateEmptyView() {
        // An empty list hides the list view and shows a hint chosen by the user's role.
        if (themeList != null && themeList.items.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            if (currentUser.isTeacher()) {
                emptyText.setText(R.string.hint_teacher_empty_leave);
            } else {
                emptyText.setText(R.string.hint_parent_empty_leave);
            }
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void notifyDataChanged() {
        adapter.notifyDataSetChanged();
        // Only when the list holds exactly 11 items does it ask CommentScrollHelper to scroll
        // forward.
        if (themeList.items.size() == 11) {
            CommentScrollHelper scrollHelper = new CommentScrollHelper();
            scrollHelper.scrollForward(listView, themeList);
        }
    }

    @Override
    public void showError(VolleyError error) {
        showToast(new ErrorMessageHelper().getErrorMessage(getActivityContext(), error));
    }

    @Override
    public void onLoadFinished(boolean enableLoadMore) {
        listView.onRefreshComplete();
        // The load-end toast appears only when enableLoadMore is true and at least one item is
        // loaded. After that the empty view and rows are updated.
        if (enableLoadMore && themeList != null && themeList.items.size() > 0) {
            showToast(getResources().getString(R.string.hw_load_end));
        }
        updateEmptyView();
        adapter.notifyDataSetChanged();
        if (themeList.items.size() == 11) {
            CommentScrollHelper scrollHelper = new CommentScrollHelper();
            scrollHelper.scrollForward(listView, themeList);
        }
    }

    @Override
    protected void onReload() {
        super.onReload();
        resetAndRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_notice_history);
        // Resize mode shrinks the window when the keyboard opens, which makes ResizeLinerLayout
        // report the size change to ResizeListener.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Extras must be read before initToolbar, which sets the title from them.
        readIntentExtras();
        initToolbar();
        initListView();
    }

    @Override
    protected void onDestroy() {
        // Stops a load still in progress so it cannot call back after the activity is gone.
        if (task != null && !task.isUnsubscribed()) {
            task.unsubscribe();
        }
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && hideInputPanel()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Finishes and restarts with the new intent, so the new extras are read again in onCreate.
        super.onNewIntent(intent);
        setTipVisibility(View.GONE);
        finish();
        startActivity(intent);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        startRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume clears and reloads the list, which also picks up a leave sent from
        // LeavePublishActivity.
        resetAndRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Audio stops whenever the screen is no longer visible.
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * Scrolls the list once the keyboard opens so the row being commented on stays in view, using
     * the offset measured when the panel was shown.
     */
    public class ResizeListener implements ResizeLinerLayout.OnResizeListener {
        private int offset;

        private ResizeListener(int offset) {
            this.offset = offset;
        }

        @Override
        public void onResize(int rootLayoutHeightDiff, int inputPanelDiff) {
            // Only a shrink of the input area by more than 200 triggers the scroll. Smaller or
            // positive changes are ignored, as is a zero offset.
            if (offset != 0 && inputPanelDiff < -200) {
                // Offset 300, header height 120 and root height change 400 give 300 + 120 - 400 =
                // 20, scrolled smoothly over 500 ms. Posting queues the scroll behind the current
                // layout work.
                final int scrollDistance = offset + headerLayout.getHeight() - rootLayoutHeightDiff;
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ExpandableListView expandableListView = listView.getRefreshableView();
                        expandableListView.smoothScrollBy(scrollDistance, 500);
                    }
                }, 0);
            }
        }
    }
}
