/*
 * Shows the submissions ("themes") for one homework message, with their comments, likes, excellent
 * marks, sharing, a class filter and a teacher-only "correct all" button. onCreate must run
 * readIntentData before initViews and loadThemes, because readIntentData creates the
 * ThemePresenter and loadThemes reads message. User actions go to the presenter, which works on
 * the shared themeList and reports back through the ThemeView callbacks; most of those just
 * refresh HomeworkThemeAdapter. A bottom bar has four modes (collapsed, text, voice, template)
 * that setBottomMode switches between. bindCommentActions records which theme and comment a new
 * text or voice comment is aimed at.
 */
package com.ralnodor.hdketang.activity.homework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.adapter.HomeworkThemeAdapter;
import com.ralnodor.hdketang.adapter.TemplateAdapter;
import com.ralnodor.hdketang.adapter.listener.ItemActionListener;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.homework.theme.ThemePresenter;
import com.ralnodor.hdketang.homework.theme.ThemeServiceImpl;
import com.ralnodor.hdketang.homework.theme.ThemeView;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.pojo.ClassInfo;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.DimBackgroundPopup;
import com.ralnodor.hdketang.util.RecordPopupWindowUtil;
import com.valrivel.common.utils.StringUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.ViewFinder;
import com.ralnodor.hdketang.widget.FixedGridView;
import com.ralnodor.hdketang.widget.ResizeLinerLayout;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;
import com.ralnodor.hdketang.widget.comment.CommentListView;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HWCircleActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>, ItemActionListener,
        ThemeView {

    /**
     * Title shown in the header; showClassChooser replaces it with the chosen class name, and
     * showTitle restores from it.
     */
    private String title;
    /**
     * Homework message from the intent extras; loadThemes, isAllCorrected and the correct-all
     * handler read its message_id, so the activity needs it to be present.
     */
    private HWContent message = null;
    /**
     * Paged theme data that the presenter fills and clears; its items list is also handed to the
     * comment adapter.
     */
    private CircleListWapper<MessageTheme> themeList = new CircleListWapper<MessageTheme>();
    private HomeworkThemeAdapter commentAdapter;
    private CommentExpandableListView commentList;
    private CommentListView commentListView;
    private View headerView;

    private ResizeLinerLayout bottomInputLayout;
    private ImageButton voiceButton;
    private ImageButton templateButton;
    private EditText messageEdit;
    private Button sendButton;
    private LinearLayout mediaBottomLayout;
    private FrameLayout templateListLayout;
    private ListView templateListView;
    private ImageButton toolButton;
    private TemplateAdapter templateAdapter;

    private RecordPopupWindowUtil voiceRecorder;
    private Set<ClassInfo> classSet;
    private User currentUser;

    private List<TemplateContent> templates = null;
    private Button correctAllButton;
    private ImageView arrowView;
    private ThemePresenter presenter;
    /**
     * Class filter for loading and counting; "-1" means all classes, matching the first entry
     * built in showClassChooser.
     */
    private String classId = "-1";
    private boolean noMoreData = false;

    private AudioPlayer voicePlayer;

    private Context context;

    /**
     * True once the keyboard has been requested in text mode; setBottomMode(0) clears it, and
     * onKeyDown and ResizeScrollListener read it.
     */
    private boolean inputActive = false;

    /**
     * 收起 0|文字输入 1|语音 2|模板 3
     */
    private int bottomMode;

    private boolean isTeacher = false;
    /**
     * Theme and comment the next voice comment replies to; bindCommentActions sets them and the
     * recorder callback in initViews reads them.
     */
    private MessageTheme currentTheme;
    private ThemeComment replyComment;
    /**
     * Kept in a field so bindCommentActions can remove the old watcher before adding a new one, so
     * only one length limit is ever attached.
     */
    private TextWatcher lengthWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout, takes the current user, then reads the intent, builds the views and
        // loads the first page, in that order.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_zyq_teacher);
        context = this;
        currentUser = UserDbUtil.getCurrentUser(context);
        isTeacher = currentUser.isTeacher();
        // 软键盘弹出时调整窗口大小
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        readIntentData();
        initViews();
        loadThemes(true);
    }


    /**
     * The first four characters of the tip get the big style and the rest the small style, so the
     * resource string must have at least four characters or setSpan throws.
     */
    private SpannableString buildCorrectAllText() {
        String tip = getResources().getString(R.string.zyq_all_correct);
        SpannableString spannableString = new SpannableString(tip);
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.ZyqBigText), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new TextAppearanceSpan(this, R.style.ZyqSmallText), 4, tip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Builds seven built-in comment templates with order_num 1 to 7; the loop bound means the
     * default branch is never reached. setBottomMode(3) uses them when no templates have been
     * loaded.
     */
    private List<TemplateContent> buildTemplateList() {
        List<TemplateContent> templateContents = new ArrayList<>();
        for (int i = 1; i < 8; i++) {
            TemplateContent templateContent = new TemplateContent();
            templateContent.order_num = i;
            switch (i) {
                case 1:
                    templateContent.content = "这一次做得不错，再努力些就会更棒！";
                    break;
                case 2:
                    templateContent.content = "孩子，你在努力！我能感觉到！";
                    break;
                case 3:
                    templateContent.content = "你很认真，继续努力吧！你会做得更好！";
                    break;
                case 4:
                    templateContent.content = "这段时间学习状态很好！";
                    break;
                case 5:
                    templateContent.content = "有进步啦！";
                    break;
                case 6:
                    templateContent.content = "字迹美观，页面整洁！";
                    break;
                case 7:
                    templateContent.content = "这么端正的作业，一定下了很大功夫!";
                    break;
                default:
                    break;
            }
            templateContents.add(templateContent);
        }
        return templateContents;
    }

    private void refreshCorrectAllButton() {
        // Posted to the UI thread because isAllCorrected queries the database and the result
        // changes view visibility.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCorrectAllButton(!isAllCorrected());
            }
        });
    }

    /**
     * Returns true when the DAO count for status 0 is zero; for example, a count of 3 gives false,
     * so the button stays. With classId "-1" it counts across the whole message; otherwise it
     * counts only submitters whose user ids belong to the chosen class group. Any exception gives
     * false.
     */
    private boolean isAllCorrected() {
        boolean blResult = false;
        try {
            long cnt = 0;
            if (StringUtil.parseClassId(classId) == -1) {
                cnt = new MessageThemeDao().countMarkedByMessage(message.message_id, Integer.valueOf(0));
            } else {
                FriendDao friendDao = new FriendDao();
                List<String> ids = friendDao.getUserIdsByGroupIds(UxinApplication.getContext(), classId);
                cnt = new MessageThemeDao().countMarkedBySubmitters(message.message_id, Integer.valueOf(0), ids);
            }
            blResult = cnt <= 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blResult;
    }

    /**
     * Clears the loaded items before a reset load, so the list does not keep old rows alongside
     * the first page again.
     */
    private synchronized void reloadThemes() {
        if (themeList.items != null) {
            themeList.items.clear();
        }
        loadThemes(true);
    }

    /**
     * Opens a dimmed drop-down grid of classes under the anchor; picking one sets classId and
     * title and reloads from the first page.
     */
    private void showClassChooser(View anchorView) {
        final DimBackgroundPopup popup = new DimBackgroundPopup(this, R.layout.act_bjq_popchosebanji);
        popup.setTouchable(true);
        // Returning false leaves touch handling to the popup itself.
        popup.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full window brightness after the dim background when the popup closes.
                popup.setWindowAlpha(HWCircleActivity.this, 1f);
                popup.dismiss();
            }
        });

        FixedGridView gridView = (FixedGridView) popup.getContentView().findViewById(R.id.lv_range);

        List<SSOClassInfo> newClasses = new ArrayList<>();
        try {

            // The synthetic "all classes" entry always comes first in the unsorted list, with
            // classId "-1".
            SSOClassInfo classInfoAll = new SSOClassInfo();
            classInfoAll.gradeCode = "-1";
            classInfoAll.classId = "-1";
            classInfoAll.className = "所有班级";
            newClasses.add(classInfoAll);

            // If classSet is null or iteration fails, the exception is caught and the grid shows
            // only the entries added before it.
            Iterator<ClassInfo> iter = classSet.iterator();
            while (iter.hasNext()) {
                ClassInfo classInfo = iter.next();
                SSOClassInfo classInfo_OBj = new SSOClassInfo();
                classInfo_OBj.gradeCode = classInfo.getGradeCode();
                classInfo_OBj.classId = classInfo.getClassId();
                classInfo_OBj.className = classInfo.getClassName();
                newClasses.add(classInfo_OBj);
            }

            // Relies on SSOClassInfo being Comparable to order the grid.
            Collections.sort(newClasses);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        gridView.setAdapter(new SsoClassAdapter(getActivityContext(), newClasses));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SSOClassInfo newClass = (SSOClassInfo) parent.getItemAtPosition(position);
                popup.dismiss();
                if (newClass != null) {
                    classId = newClass.classId;
                    title = newClass.className;
                }

                // Reloads with the new classId; title is only stored here and is shown again when
                // showTitle runs.
                loadThemes(true);
            }
        });
        popup.showAsDropDown(anchorView);
    }

    /**
     * A childPos is given, so the scroll offset is measured to the comment row rather than the
     * theme row.
     */
    private void showCommentMenu(View itemView, int groupPos, int childPos, MessageTheme theme, final ThemeComment comment) {
        showCommentPopup(theme, itemView, groupPos, childPos, comment);
    }

    private void showThemeMenu(View itemView, int groupPos, MessageTheme theme) {
        // -1 as childPos marks a reply to the theme itself, with no comment to reply to.
        showCommentPopup(theme, itemView, groupPos, -1, null);
    }

    /**
     * Toggles the current user's like: a non-empty like id from the adapter means a like already
     * exists, so it is removed by that digid; otherwise a new like is added.
     */
    private void likeTheme(MessageTheme theme) {
        ThemeLike like = new ThemeLike();
        like.theme_id = theme.id;
        like.create_at = DateUtils2.formatTime(System.currentTimeMillis());
        like.user_id = currentUser.getUserId();
        like.true_name = currentUser.getRealName();
        String likeId = commentAdapter.getUserLikeId(theme);
        if (!likeId.isEmpty()) {
            like.digid = likeId;
            presenter.removeLike(theme, like);
        } else {
            presenter.addLike(theme, like);
        }
    }

    /**
     * Opens the text input for replying, binds the send, voice and template actions to this
     * target, and installs a resize listener that scrolls the list by the row's offset when the
     * keyboard changes the layout. A zero offset leaves any earlier listener in place.
     */
    private void showCommentPopup(final MessageTheme theme, View itemView, int groupPos, int childPos, final ThemeComment comment) {
        setBottomMode(1);
        bindCommentActions(theme, comment);
        int scrollOffset = 0;
        if (childPos != -1) {
            scrollOffset = commentListView.getScrollOffset(itemView, groupPos, childPos);
        } else {
            scrollOffset = commentListView.getScrollOffset(itemView, groupPos);
        }
        if (scrollOffset != 0) {
            bottomInputLayout.setOnResizeListener(new ResizeScrollListener(scrollOffset));
        }
    }

    /**
     * Asks for confirmation before the presenter deletes the comment; cancelling leaves it
     * untouched.
     */
    private void confirmDeleteComment(final MessageTheme theme, final ThemeComment comment) {
        showConfirmDialog(R.string.tip, "是否删除该条评论？", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                presenter.deleteComment(theme, comment);
                dialogInterface.dismiss();
            }
        });
    }

    /**
     * Reacts to size changes of the bottom input layout, taking negative and positive values of
     * newHeight beyond 200 as the two directions of change.
     */
    public class ResizeScrollListener implements ResizeLinerLayout.OnResizeListener {

        private int offset;

        private ResizeScrollListener(int scrollOffset) {
            offset = scrollOffset;
        }

        @Override
        public void onResize(int newWidth, int newHeight) {
            // Shrinks beyond 200 scroll the list so the replied-to row stays in view. For example,
            // a header of 120, an offset of 400 and a newWidth of 300 give a 220 px smooth scroll
            // over 500 ms.
            if (newHeight < -200) {
                // 键盘区域缩小，滚动位置
                final int scrollHeight = headerView.getHeight() + offset - newWidth;
                // Posted rather than run at once, so the scroll happens after the current message,
                // once the resize has been handled.
                commentListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        commentListView.smoothScrollBy(scrollHeight, 500);
                    }
                }, 0L);
            } else if (newHeight > 200) {
                // 键盘区域放大，隐藏底部工具栏
                if (!inputActive && bottomInputLayout != null && bottomInputLayout.getVisibility() == View.VISIBLE) {
                    bottomInputLayout.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Builds a comment from the current user, the time and either text or a single attachment, and
     * hands it to the presenter; the result comes back through onCommentSucceeded. A null message
     * becomes an empty content string.
     */
    private void sendComment(String message, AttachDescription attachment, MessageTheme theme, ThemeComment relateComment) {
        ThemeComment comment = new ThemeComment();
        comment.user_id = currentUser.getUserId();
        comment.true_name = currentUser.getRealName();
        comment.content = message == null ? "" : message;
        comment.create_at = DateUtils2.formatTime(System.currentTimeMillis());
        comment.theme_id = theme.id;

        // Replies share one thread root: a reply to top-level comment 10 (empty relation_id) gets
        // relation_id 10, and a reply to that reply inherits 10 again instead of pointing at the
        // reply.
        if (relateComment != null) {
            if (TextUtils.isEmpty(relateComment.relation_id)) {
                comment.relation_id = relateComment.comment_id;
            } else {
                comment.relation_id = relateComment.relation_id;
            }
            comment.relation_user_id = relateComment.user_id;
            comment.reply_true_name = relateComment.true_name;
        }
        if (attachment != null) {
            List<AttachDescription> list = new ArrayList<>();
            list.add(attachment);
            comment.setAttach_list(list);
        }

        presenter.addComment(theme, comment);
    }

    private void showKeyboard(View v) {
        try {
            // Failures from the input method service are printed and ignored, so the UI just stays
            // without a keyboard.
            InputMethodManager manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
            manager.showSoftInput(v, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure an SSO session exists, then opens Share2BjqActivity with the user's classes as
     * JSON and the theme to share. Errors go to the base error listener, and the loading state
     * stays until a response arrives.
     */
    private void openShareToClass(final MessageTheme theme) {
        showLoading();
        Response.Listener<SSOAuthInfo> listener = new Response.Listener<SSOAuthInfo>() {

            @Override
            public void onResponse(SSOAuthInfo response) {
                // Restores the title that showLoading replaced.
                showTitle();
                final SSOAuthInfo result = response;
                result.getUt();
                Intent intent = new Intent(getActivityContext(), Share2BjqActivity.class);
                intent.putExtra("classInfo", GsonUtil.toJson(result.schoolClasses));
                intent.putExtra("share_message", theme);
                startActivity(intent);

            }

        };
        new AccountManager(getActivityContext()).ensureSsoAuth(listener, getErrorListener());
    }

    /**
     * 评论相关事件
     */
    private void bindCommentActions(final MessageTheme theme, final ThemeComment comment) {
        // Records the target for the voice recorder callback, which is set up once in initViews
        // and so has no other way to learn the target.
        currentTheme = theme;
        replyComment = comment;
        // 语音按钮点击时
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set before the recorder opens, so the icon check that setBottomMode
                // schedules 200 ms later sees the popup's new state.
                setBottomMode(2);
                voiceRecorder.show(v, context);
            }
        });

        // 模板按钮点击时
        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBottomMode(3);
            }
        });

        // 输入框点击时，显示日常使用键盘
        messageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBottomMode(1);
            }
        });

        // 输入长度限制
        messageEdit.removeTextChangedListener(lengthWatcher);
        messageEdit.addTextChangedListener(lengthWatcher = new TextWatcher() {
            private static final int MAX_LENGTH = 500;
            private CharSequence wordBeforeInput;

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Sending is enabled only while the field holds at least one character;
                // whitespace-only text is rejected later in the send handler.
                if (TextUtils.isEmpty(charSequence)) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                wordBeforeInput = charSequence;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the stored sequence is over 500 characters, text from index 500 to its
                // length is deleted. For example, a paste that reaches 520 deletes characters 500
                // to 520 and shows the limit toast.
                if (wordBeforeInput.length() > MAX_LENGTH) {
                    showToast("最多输入" + MAX_LENGTH + "个字");
                    editable.delete(MAX_LENGTH, wordBeforeInput.length());
                }
            }
        });

        // 发送按钮点击时
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses the bar and hides the keyboard first. The text is cleared only in
                // onCommentSucceeded, so a failed send keeps what was typed.
                setBottomMode(0);
                String content = StringUtil.toStringOrEmpty(messageEdit.getText()).trim();
                if (!content.equals("")) {
                    sendComment(messageEdit.getText().toString().trim(), null, theme, comment);
                } else {
                    showToast("内容不能为空");
                }
            }
        });
    }

    /**
     * Sends the given themes to the presenter for publishing; used for a single theme when the
     * like control is tapped.
     */
    private void submitThemes(List<MessageTheme> replies) {
        presenter.publishThemes(replies);
    }

    /**
     * Reads the title, the homework message and its class set, then creates the presenter and the
     * audio player. The inner try makes a class_info parse failure leave classSet null without
     * skipping presenter creation. With no extras, message stays null.
     */
    protected void readIntentData() {
        try {
            if (getIntent().getExtras() != null) {
                title = getIntent().getExtras().getString("title");
                message = (HWContent) getIntent().getExtras().getSerializable("message");

                try {
                    TypeToken<Set<ClassInfo>> token = new TypeToken<Set<ClassInfo>>() {
                    };
                    // classSet is only filled when the message carries class_info, so the class
                    // switch button and chooser depend on it.
                    if (message.class_info != null) {
                        classSet = GsonUtil.fromJson(message.class_info, token);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            presenter = new ThemePresenter(new ThemeServiceImpl(), this);
            voicePlayer = new AudioPlayer(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadComplete(boolean success) {
        // 加载下一页数据完成
        commentList.onRefreshComplete();
        if (success) { // 没有更多数据了
            noMoreData = success;

            if (themeList.items != null && themeList.items.size() > 0) {
                showToast(getResources().getString(R.string.hw_load_end));
            }
        }

        notifyAdapterChanged();
    }

    @Override
    protected void onRetry() {
        reloadThemes();
    }

    /**
     * Finds the views, sets up the title bar and back button, and builds the comment list and the
     * voice recorder. It must run after readIntentData because it uses title, classSet and
     * message.
     */
    protected void initViews() {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(this.title);

        ImageButton backButton = (ImageButton) findViewById(R.id.image_btn_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                HWCircleActivity.this.finish();
            }
        });

        // The class switch action only appears for teachers with more than one class; with one or
        // none there is nothing to switch between.
        if (UserDbUtil.getCurrentUser(this).isTeacher()) {
            if (classSet != null && classSet.size() > 1) {
                arrowView = (ImageView) findViewById(R.id.jiantou);

                TextView editButton = (TextView) findViewById(R.id.save_btn_right);
                editButton.setVisibility(View.VISIBLE);
                editButton.setText(R.string.banjiquan_qiehuanbanji);
                if (editButton != null) {
                    editButton.setOnClickListener(this);
                }

            }
        }

        // Found before initCommentList because the list's touch handler calls setBottomMode, which
        // changes this button's visibility.
        correctAllButton = (Button) findViewById(R.id.btn_correct_all);
        // 初始化列表
        initCommentList();
        bottomInputLayout = (ResizeLinerLayout) findViewById(R.id.ll_bottom_input);
        voiceButton = (ImageButton) findViewById(R.id.btn_voice);
        messageEdit = (EditText) findViewById(R.id.et_msg);
        sendButton = (Button) findViewById(R.id.btn_send);
        mediaBottomLayout = (LinearLayout) findViewById(R.id.ll_media_bottom);
        templateButton = (ImageButton) findViewById(R.id.btn_moban);
        templateListLayout = (FrameLayout) findViewById(R.id.ll_moban_list);
        templateListView = (ListView) findViewById(R.id.lv_moban_list);
        headerView = findViewById(R.id.header_layout);

        voiceRecorder = new RecordPopupWindowUtil();
        // A confirmed recording is sent as a voice-only comment to whatever bindCommentActions
        // last recorded; a null recording sends nothing.
        voiceRecorder.setListener(new RecordPopupWindowUtil.OnRecordConfirmListener() {
            @Override
            public void onConfirm(AttachDescription audio) {
                if (audio != null) {
                    sendComment(null, audio, currentTheme, replyComment);
                }
            }
        });
    }

    @Override
    public void onAllReviewDone(boolean isTeacher) {
        showToast("批阅完成");
        finish();
    }

    @Override
    public void onCommentSucceeded() {
        // Clears the input only after the presenter reports success.
        messageEdit.setText("");
        notifyAdapterChanged();
    }

    @Override
    public void refreshList() {
        notifyAdapterChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the modify action in onThemeAction; the list reloads only when
        // the result asks for it with isRefresh. A null data intent throws inside the try and is
        // printed.
        try {
            if (requestCode == 0) {
                Boolean refresh = false;
                if (data.getExtras() != null) {
                    refresh = data.getExtras().getBoolean("isRefresh", false);
                }
                if (refresh) {
                    reloadThemes();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn_right: {

                showClassChooser(v);
                break;
            }

            // For all classes the presenter's deleteTheme gets the message id and theme list. For
            // one class, only themes from that class's members, looked up locally, are sent to
            // publishThemes.
            case R.id.btn_correct_all: {
                if (StringUtil.parseClassId(classId) == -1) {
                    presenter.deleteTheme(message.message_id, themeList);
                } else {
                    // 按班级分组提交
                    MessageThemeDao themeDao = new MessageThemeDao();
                    FriendDao friendDao = new FriendDao();
                    List<String> ids = friendDao.getUserIdsByGroupIds(UxinApplication.getContext(), classId);
                    List<MessageTheme> themes = themeDao.findThemesBySenders(ids);
                    presenter.publishThemes(themes);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Toggles the excellent flag: an is_excellent of 1 is cleared, and any other value, including
     * 0, is set.
     */
    private void markExcellent(MessageTheme theme) {
        int goodValue = theme.is_excellent == 1 ? 0 : 1;

        if (goodValue == 0) {
            presenter.unmarkExcellent(theme);
        } else {
            presenter.markExcellent(theme);
        }
    }

    private void shareTheme(MessageTheme theme) {
        openShareToClass(theme);
    }

    /**
     * Errors are ignored silently, so hiding can fail without any trace.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Switches the bottom bar between mode 0 (collapsed), 1 (text with keyboard), 2 (voice) and 3
     * (template list). Modes 1 to 3 always show the input bar and hide the correct-all button;
     * only mode 0 can show that button again.
     */
    private void setBottomMode(int mode) {
        bottomMode = mode;
        if (bottomMode == 0) {
            bottomInputLayout.setVisibility(View.GONE);
            templateListLayout.setVisibility(View.GONE);
            hideKeyboard(messageEdit);

            // Correct-all reappears only for a teacher, while some theme is still uncorrected and
            // before the deadline. isAllCorrected queries the database each time the bar
            // collapses.
            if (isTeacher && !isAllCorrected() && isNotExpired()) {
                correctAllButton.setVisibility(View.VISIBLE);
            } else {
                correctAllButton.setVisibility(View.GONE);
            }
            inputActive = false;
            return;
        }

        if (!bottomInputLayout.isShown()) {
            bottomInputLayout.setVisibility(View.VISIBLE);
        }
        correctAllButton.setVisibility(View.GONE);
        switch (bottomMode) {
            case 1: { // 点击输入框，显示键盘
                voiceButton.setImageResource(R.drawable.ico_hw_voice_normal);
                if (templateListLayout.isShown()) {
                    templateListLayout.setVisibility(View.GONE);
                }
                templateButton.setImageResource(R.drawable.ico_hw_moban_normal);
                if (!bottomInputLayout.isShown()) {
                    bottomInputLayout.setVisibility(View.VISIBLE);
                }

                // Focus and keyboard are requested 200 ms later; the inputActive check stops a
                // second request if text mode was already active by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!inputActive) {
                            messageEdit.requestFocus();
                            showKeyboard(messageEdit);
                            inputActive = true;
                        }
                    }
                }, 200);
            }
            break;
            case 2: { // 点击语音按钮，切换语音按钮状态
                // Hides the keyboard but leaves inputActive as it was; only mode 0 clears it.
                if (inputActive) {
                    hideKeyboard(messageEdit);
                }
                if (templateListLayout.isShown()) {
                    templateListLayout.setVisibility(View.GONE);
                    templateButton.setImageResource(R.drawable.ico_hw_moban_normal);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the selected icon while the recorder popup is not showing and the
                        // normal icon while it is.
                        if (!voiceRecorder.isShowing()) {
                            voiceButton.setImageResource(R.drawable.ico_hw_voice_selected);
                        } else {
                            voiceButton.setImageResource(R.drawable.ico_hw_voice_normal);
                        }
                    }
                }, 200);
            }
            break;
            case 3: { // 点击模板按钮，显示模板列表
                if (inputActive) {
                    hideKeyboard(messageEdit);
                }
                if (voiceRecorder.isShowing()) {
                    voiceButton.setImageResource(R.drawable.ico_hw_voice_normal);
                }

                // The deferred block toggles the template list, so pressing the template button
                // again closes it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!templateListLayout.isShown()) {
                            templateListLayout.setVisibility(View.VISIBLE);
                            templateButton.setImageResource(R.drawable.ico_hw_moban_selected);
                            // The adapter is built once; the built-in templates are used only if
                            // none have been loaded through onTemplatesLoaded by that time.
                            if (templateAdapter == null) {
                                if (templates == null || templates.size() <= 0) {
                                    templates = buildTemplateList();
                                }
                                templateAdapter = new TemplateAdapter(context, templates);
                            }
                            templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TemplateContent content = templateAdapter.getItem(position);
                                    messageEdit.setText(content.content);
                                    // A chosen template fills the input box and switches to text
                                    // mode so it can be edited before sending.
                                    setBottomMode(1);
                                }
                            });
                            templateListView.setAdapter(templateAdapter);
                        } else {
                            templateListLayout.setVisibility(View.GONE);
                            templateButton.setImageResource(R.drawable.ico_hw_moban_normal);
                        }
                    }
                }, 200);
                break;
            }
        }
    }

    /**
     * The button is shown only when shown is true, the user is a teacher and the deadline has not
     * passed; each time it is shown, its listener and styled text are set again.
     */
    private void updateCorrectAllButton(boolean shown) {
        if (correctAllButton != null) {
            if (!isTeacher || !shown || !isNotExpired()) {
                correctAllButton.setVisibility(View.GONE);
            } else {
                correctAllButton.setVisibility(View.VISIBLE);
                correctAllButton.setOnClickListener(this);
                correctAllButton.setText(buildCorrectAllText());
            }
        }
    }

    /**
     * Treats a message with no extension map, or with an empty or missing endTime, as not expired.
     */
    private boolean isNotExpired() {
        if (message != null) {
            Map<String, String> extendsionList = message.getExtensionList();
            if (extendsionList != null) {
                String endTime = extendsionList.get("endTime");
                if (!TextUtils.isEmpty(endTime)) {
                    // Strips stray quotes that may wrap the value in the extension map.
                    if (endTime.contains("\"")) {
                        endTime = endTime.replaceAll("\"", "");
                    }
                    // Compares epoch milliseconds as strings, which orders like numbers only when
                    // both have the same number of digits, e.g. "1700000000000" before
                    // "1800000000000".
                    String sysTime = String.valueOf(new Date().getTime());
                    if (sysTime.compareTo(endTime) > 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 初始化评论列表
     */
    private void initCommentList() {
        commentList = (CommentExpandableListView) findViewById(R.id.prl_zyq_list);
        // Pulling only from the end means the refresh gesture loads the next page; onRefresh
        // handles it.
        commentList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        commentList.setOnRefreshListener(this);
        commentListView = (CommentListView) commentList.getRefreshableView();

        // 添加脚布
        View footerView = View.inflate(this, R.layout.common_listview_footer, null);
        commentListView.addFooterView(footerView);

        // 设置适配器
        commentAdapter = new HomeworkThemeAdapter(this, commentList, themeList.items, message);
        commentList.setAdapter(commentAdapter);
        commentAdapter.setOnActionListener(this);
        // Any touch on the list collapses the bottom bar; returning false lets the list still
        // scroll and handle clicks.
        commentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setBottomMode(0);
                return false;
            }
        });

        // 去掉默认箭头
        commentList.getRefreshableView().setGroupIndicator(null);
    }

    /**
     * Nearly all presenter callbacks end here to redraw the list from the updated theme data.
     */
    private void notifyAdapterChanged() {
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLoading() {
        super.showProgress();
    }

    @Override
    public void onThemeAction(View view, View cell, int groupPos, int childPos, Object data) {

        if (data == null) {
            LogUtil.e("hwcontent is null.");
            return;
        }

        switch (view.getId()) {
            // The like control here publishes this one theme through submitThemes rather than
            // calling likeTheme.
            case R.id.tv_like:
                List<MessageTheme> themes = new ArrayList<>();
                themes.add((MessageTheme) data);
                submitThemes(themes);
                break;

            case R.id.tv_comment:
                showThemeMenu(cell, groupPos, (MessageTheme) data);
                break;

            case R.id.ll_voice_layout: {
                AttachDescription item = (AttachDescription) data;
                ImageButton voiceAnim = (ImageButton) view.findViewById(R.id.ib_voice_anim);
                voicePlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                voicePlayer.play(item.source_url, voiceAnim);
                break;
            }

            case R.id.btn_modify: {

                // Opened with request code 0 so onActivityResult can reload the list after the
                // edit.
                Intent intent = new Intent(context, HWSubmitActivity.class)
                        .putExtra("modify_message", (MessageTheme) data).putExtra("message", message).putExtra("costtimeflag", "hw_costtime_flag");
                startActivityForResult(intent, 0);
                break;
            }
            // Teachers share the theme to a class; other users like or unlike it.
            case R.id.tv_recommend:
                if (isTeacher) {
                    shareTheme((MessageTheme) data);
                } else {
                    likeTheme((MessageTheme) data);
                }

                break;

            case R.id.tv_better:
                markExcellent((MessageTheme) data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onVoiceAction(View view, View cell, Integer groupPos, Object data) {
        AttachDescription item = (AttachDescription) data;
        switch (cell.getId()) {
            case R.id.iv_voice_anim:
                voicePlayer.setIconResIds(R.drawable.hw_play_audio_new_3, R.drawable.voice_play_hw);
                voicePlayer.play(item.source_url, (ImageButton) cell);
                break;

            case R.id.ib_send_notice_audio:
                // -1 for both icons; what play does with them is decided inside AudioPlayer.
                voicePlayer.setIconResIds(-1, -1);
                voicePlayer.play(item.source_url, (ImageButton) cell);
                break;

            case R.id.iv_send_notice_img: {
                // groupPos is passed as the image index for the preview, with the cell tag as its
                // source.
                ActivityHelper.openImagePreview(context, 0, cell.getTag(), groupPos.intValue());
                break;
            }

            case R.id.ll_voice_layout: {
                ImageButton voiceAnim = (ImageButton) cell.findViewById(R.id.ib_voice_anim);
                voicePlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                voicePlayer.play(item.source_url, voiceAnim);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Grid adapter for the class chooser that reuses cells and colours the name by the item's
     * isChecked flag.
     */
    public class SsoClassAdapter extends BaseListAdapter<SSOClassInfo> {

        public SsoClassAdapter(Context context, List<SSOClassInfo> itemList) {
            super(context, itemList);
        }

        ;

        @Override
        protected View bindView(int position, View cell, ViewGroup parent) {

            if (cell == null) {
                // Inflates only when no recycled cell is given; ViewFinder then finds the name
                // view on the cell.
                cell = mInflater.inflate(R.layout.item_bjq_chosebanji, null);
            }
            SSOClassInfo item = getItem(position);

            TextView tvName = (TextView) ViewFinder.findCachedView(cell, R.id.tv_class);

            if (item.isChecked) {
                tvName.setTextColor(HWCircleActivity.this.getResources().getColor(R.color.zy_btn_bg_default));
            } else {
                tvName.setTextColor(HWCircleActivity.this.getResources().getColor(R.color.hdxx_font_gray_1));
            }
            tvName.setText(getItem(position).className);

            return cell;
        }

    }

    @Override
    public void onRequestError(VolleyError e) {
        showToast(new ErrorMessageHelper().getErrorMessage(getActivityContext(), e));
    }

    @Override
    public void onReviewUpdated(Boolean updated) {
        refreshCorrectAllButton();
        presenter.loadThemes(true, message.message_id, classId, themeList);
        presenter.removeDraft(message.message_id);
        presenter.loadTemplates();
    }

    @Override
    public void onTemplatesLoaded(List<TemplateContent> templateContents) {
        LogUtil.d("templateContents:" + templateContents);
        templates = templateContents;
    }

    @Override
    public boolean onCommentLongClick(View itemView, int groupPos, int childPos) {
        // The group is the theme and the child is the comment being long-pressed.
        ExpandableListAdapter adapter = commentAdapter;
        MessageTheme theme = (MessageTheme) adapter.getGroup(groupPos);

        ThemeComment comment = (ThemeComment) adapter.getChild(groupPos, childPos);
        // Ownership is decided by comparing user ids. Own comments open the delete dialog and
        // consume the long click; others open a reply and return false.
        if (String.valueOf(currentUser.getUserId()).equals(String.valueOf(comment.user_id))) {
            confirmDeleteComment(theme, comment);
        } else {
            showCommentMenu(itemView, groupPos, childPos, theme, comment);
            return false;
        }
        return true;
    }

    @Override
    public void showTitle() {
        super.restoreTitle(title);
    }

    /**
     * Clears the no-more-data flag and has the presenter refresh the theme state for the message;
     * reset true starts over from the first page.
     */
    protected void loadThemes(boolean reset) {
        noMoreData = false;
        presenter.updateThemeState(reset, message.message_id, themeList);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        presenter.loadThemes(false, message.message_id, classId, themeList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Collapses the bar and keyboard when the screen loses focus, so it reopens collapsed.
        setBottomMode(0);
    }

    @Override
    protected void onStop() {
        // Stops voice playback once the screen is no longer visible.
        super.onStop();
        if (voicePlayer != null) {
            voicePlayer.stop();
        }
    }

    @Override
    public void onLikeSucceeded() {
        notifyAdapterChanged();
    }

    @Override
    public void onUnlikeSucceeded() {
        notifyAdapterChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听返回键，切换键盘
        if (keyCode == KeyEvent.KEYCODE_BACK && inputActive) {
            setBottomMode(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onExcellentSucceeded() {
        showToast("评优成功");
        notifyAdapterChanged();
    }

    @Override
    public void onExcellentCancelled() {
        showToast("取消评优");
        notifyAdapterChanged();
    }

    @Override
    public void onDeleteSucceeded() {
        notifyAdapterChanged();
    }

    @Override
    public void onThemeChanged() {
        notifyAdapterChanged();
    }

    @Override
    public void onBatchReviewDone() {
        showToast("批阅完成");
        finish();
    }

    @Override
    public void onRecommendSucceeded() {
        showToast("推荐成功");
    }

}
