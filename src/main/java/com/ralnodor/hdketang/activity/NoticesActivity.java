/*
 * Shows a pageable list of stored messages of one type and marks each loaded page as read both
 * locally and on the server. onCreate wires the views, reads the message type from the intent
 * extras, then starts the first page. Pulling past the list end, or reloadMessages, fetches
 * further pages of 10 at offset messages.size(). Buttons inside each row open other history
 * screens, picked by the user's teacher role and a sub_type or message type number. Audio
 * attachments play through one shared MediaPlayer, while the icon of the playing button is swapped
 * and animated on the UI thread.
 */
package com.ralnodor.hdketang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.NoticeHistoryAdapter;
import com.ralnodor.hdketang.adapter.listener.AttachClickListener;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.homework.HWCircleActivity;
import com.ralnodor.hdketang.activity.homework.HWHistoryActivity;
import com.ralnodor.hdketang.activity.leave.LeaveHistoryActivity;
import com.ralnodor.hdketang.activity.notice.NoticeHistoryActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.transfer.MessageSender;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticesActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
    /**
     * The same Group instance is handed to the adapter in initList, so adding or removing here and
     * then calling notifyDataSetChanged is what updates the list; its size also serves as the
     * offset of the next page request.
     */
    private Group<Message> messages = new Group<>();
    private MessageDao messageDao;
    private TextView titleView;
    private ListView listView;
    /**
     * Read from the "message_type" extra and passed as the first query parameter of every page
     * load; it stays 0 when the intent carries no extras.
     */
    private int messageType;
    private NoticeHistoryAdapter adapter;
    private FriendDao friendDao;
    /**
     * Created in playAudio and released in playAudio or stopPlaying, so at most one player exists
     * at a time; null when nothing is prepared.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Button of the clip that last started successfully; its icon is reset when another clip
     * starts or the activity is destroyed.
     */
    private ImageButton playingButton;
    private PullToRefreshListView pullListView;
    private RelativeLayout contentLayout;
    private ClipboardManager clipboard;
    public Group<Message> messageList = new Group<Message>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews must run before readIntentExtras, which writes into titleView,
        // and loadMessages must follow readIntentExtras because it queries with messageType.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_xitongtuijian);
        initViews();
        readIntentExtras();
        loadMessages();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // The title update applies to this instance only, which is then finished; the restarted
        // activity runs onCreate again with the new intent's extras.
        setTitleForType(messageType);
        finish();
        startActivity(intent);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Requests the next 10 rows from the current count; for example, after two full pages
        // messages.size() is 20, so the query starts at offset 20.
        new LoadNoticesTask().execute(messageType, messages.size(), 10);
    }

    @Override
    protected void reloadMessages() {
        // Clearing first drops the offset to 0, so the first page is fetched again and an empty
        // result is shown as the empty state rather than as "no more data".
        messages.clear();
        new LoadNoticesTask().execute(messageType, messages.size(), 10);
    }


    /**
     * 私有类：分页加载消息，并提交已读状态
     */
    private class LoadNoticesTask extends FixedAsyncTask {
        /**
         * Stores the requested offset so showResult can tell an empty first page apart from an
         * exhausted later page.
         */
        public Integer offset;

        /**
         * params are (messageType, offset, limit) in that order, as every caller passes them; any
         * DAO exception is logged and yields null, which showResult treats as an empty page.
         */
        protected List<Message> queryPage(Object... params) {
            List<Message> messages = null;
            try {
                offset = (Integer) params[1];
                messages = messageDao.queryCommonMessages((Integer) params[0], (Integer) params[1], (Integer) params[2]);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(e.getMessage());
            }
            return messages;
        }

        protected void showResult(List<Message> t) {
            // Stops the pull indicator in every case, including empty or failed loads.
            pullListView.onRefreshComplete();
            if (t == null || t.size() == 0) {
                // An empty first page swaps the list for the content layout; an empty later page
                // keeps the list and only shows a toast.
                if (offset == 0) {
                    contentLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    showToast("没有更多数据了");
                }
            } else {
                contentLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Rows are appended before being marked read; markAsRead changes is_read_static on
                // these same Message objects that the adapter displays.
                appendMessages(t);
                markListAsRead(t);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Work done by queryPage; its list comes back as Object and is passed on to showResult
            // through onPostExecute.
            return queryPage(params);
        }

        /**
         * The cast is unchecked because doInBackground returns Object; it holds because queryPage
         * returns only a List<Message> or null.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            showResult((List<Message>) result);
        }

        /**
         * Only generic messages (not type 12, not type 13, not subtype "501") are submitted one by
         * one; then the DAO marks all system messages of messageType read and unread counters are
         * refreshed. An exception ends the loop and skips those later steps, and is only printed.
         */
        private void markListAsRead(List<Message> messages) {
            try {
                for (Message message : messages) {
                    if (isGenericMessage(message)) {
                        markAsRead(message);
                    }
                }
                messageDao.markSystemRead(messageType);
                ActivityHelper.notifyUnreadChanged(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void markAsRead(final Message message) {
            // Messages already flagged 1 are skipped, so reloading a page does not submit them
            // again.
            if (message.is_read_static != 1) {
                // Receiver and read flag are set on the object before submission, so the sent
                // message carries the current user's id, and the on-screen row counts as read
                // whatever the server answers.
                message.receiver_id = UserDbUtil.getCurrentUser(getActivity()).getUserId();
                message.is_read_static = 1;
                final String messageId = message.message_id;
                Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
                    @Override
                    public void onResponse(CodeMessage response) {
                        Logger.logDebug("提交统计信息成功，message_id=" + messageId);
                    }
                };
                // The local database row is updated only from this processor, and only when the
                // response code is "1"; a null response or another code leaves the stored row
                // unread although the in-memory flag is already 1.
                LocalProcessor localProcessor = new LocalProcessor() {
                    @Override
                    public void save2Local(Context context, Object object) {
                        checkAndUpdate(context, (CodeMessage) object);
                    }

                    void checkAndUpdate(Context context, CodeMessage object) {
                        if (object != null && "1".equals(object.getCode())) {
                            updateReadState(messageId);
                        }
                    }

                    /**
                     * update local read status for specified message
                     */
                    private void updateReadState(String messageId) {
                        try {
                            // A failed local update is logged and otherwise ignored.
                            messageDao.markStaticRead(getActivity(), messageId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("系统通知或作业，本地更新已读状态失败");
                        }

                    }
                };
                // Failures are only logged; nothing resubmits the read status later.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError("提交统计信息失败:" + new ErrorMessageHelper().getErrorMessage(getActivity(), error));
                    }
                };
                MessageSender.submitReadStatus(getActivity(), message, listener, errorListener, localProcessor);
            }
        }
    }

    private void loadMessages() {
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // First page: messages is still empty here, so the offset is 0.
        new LoadNoticesTask().execute(messageType, messages.size(), 10);
    }

    private void initViews() {
        // The back button is optional in the layout, hence the null check.
        ImageButton img = (ImageButton) findViewById(R.id.image_btn_left);
        if (img != null) {
            img.setVisibility(View.VISIBLE);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoticesActivity.this.finish();
                }
            });
        }
        messageDao = new MessageDao();
        friendDao = new FriendDao();
        titleView = (TextView) findViewById(R.id.title);
        contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
        pullListView = (PullToRefreshListView) findViewById(R.id.msg_list);
        initList();
    }

    private void initList() {
        // PULL_FROM_END means the gesture is made at the bottom of the list and loads the next
        // page instead of refreshing the top.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullListView.setOnRefreshListener(this);
        listView = pullListView.getRefreshableView();
        // attachClickListener is a field initializer, so it is already set when onCreate reaches
        // this line even though it is declared further down.
        adapter = new NoticeHistoryAdapter(NoticesActivity.this, messages, attachClickListener);
        listView.setAdapter(adapter);
        // The target is chosen first by role, then by a number: sub_type inside the "json_text"
        // object when the content has one, otherwise the message type. For example, a teacher with
        // 9 gets HWCircleActivity with the message, and a non-teacher with 209 gets
        // HWHistoryActivity with message_type 18. Numbers that match no branch do nothing.
        adapter.setOnInViewClickListener(R.id.jinru, new BaseListAdapter.OnInternalClickListener() {

            @Override
            public void OnInternalClick(View v, View parentV, Integer position, Object values) {
                try {
                    Message message = (Message) values;
                    String json = message.getContent();
                    // Content that is not valid JSON throws here; the catch at the end swallows
                    // it, so the click has no effect.
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("json_text")) {
                        String jsontext = jsonObject.getString("json_text");
                        JSONObject subObject = new JSONObject(jsontext);
                        // -1 stands for a missing sub_type and matches none of the branches below.
                        int subtype = -1;
                        if (subObject.has("sub_type")) {
                            subtype = subObject.getInt("sub_type");
                        }
                        if (UserDbUtil.getCurrentUser(NoticesActivity.this).isTeacher()) {
                            if (subtype == 9) {
                                Intent intent = new Intent(NoticesActivity.this, HWCircleActivity.class);
                                intent.putExtra("title", "批改作业");
                                intent.putExtra("message", message);
                                startActivity(intent);
                            } else if (subtype == 8) {
                                Bundle bundle = new Bundle();
                                String title;
                                // The title depends on the role, but message_type 19 is passed to
                                // LeaveHistoryActivity either way.
                                if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()) {
                                    title = "批假";
                                } else {
                                    title = "请假";
                                }
                                bundle.putString("title", title);
                                bundle.putInt("message_type", 19);
                                openActivity(LeaveHistoryActivity.class, bundle);
                            } else if (subtype == 10) {
                                startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        } else {
                            // Non-teacher mapping: 9 opens homework history with message_type 9,
                            // 209 opens it with message_type 18, and 10 opens notice history with
                            // type 10.
                            if (subtype == 9) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 9);
                                bundle.putString("title", "离线作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (subtype == 209) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 18);
                                bundle.putString("title", "网上作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (subtype == 10) {
                                startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        }
                    } else {
                        // Same mapping as above, keyed on the message's own type when the content
                        // has no "json_text".
                        if (UserDbUtil.getCurrentUser(NoticesActivity.this).isTeacher()) {
                            if (message.getMessage_type() == 9) {
                                Intent intent = new Intent(NoticesActivity.this, HWCircleActivity.class);
                                intent.putExtra("title", "批改作业");
                                intent.putExtra("message", message);
                                startActivity(intent);
                            } else if (message.getMessage_type() == 8) {
                                Bundle bundle = new Bundle();
                                String title;
                                if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isTeacher()) {
                                    title = "批假";
                                } else {
                                    title = "请假";
                                }
                                bundle.putString("title", title);
                                bundle.putInt("message_type", 19);
                                openActivity(LeaveHistoryActivity.class, bundle);
                            } else if (message.getMessage_type() == 10) {
                                startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        } else {
                            if (message.getMessage_type() == 9) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 9);
                                bundle.putString("title", "离线作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (message.getMessage_type() == 209) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 18);
                                bundle.putString("title", "网上作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (message.getMessage_type() == 10) {
                                startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        adapter.setOnInViewClickListener(R.id.lijichakan, new BaseListAdapter.OnInternalClickListener() {
            @Override
            public void OnInternalClick(View v, View parentV, Integer position, Object values) {
                // Unlike the other row button, this passes the whole Message to
                // NoticeHistoryActivity.
                Message message = (Message) values;
                startActivity(new Intent(getActivity(), NoticeHistoryActivity.class)
                        .putExtra("message", message).putExtra("title", "消息中心"));
            }
        });
    }

    /**
     * Keeps the view at the boundary of the new rows: with 10 rows shown and 10 more loaded,
     * origin is 10, so the list scrolls to the 11th row.
     */
    private void appendMessages(List<Message> more) {
        int origin = messages.size();
        messages.addAll(more);
        adapter.notifyDataSetChanged();
        listView.setSelection(origin);
    }

    /**
     * Each attachment view carries its data as a tag keyed by its own id; the delete view instead
     * carries the row's Message under R.id.gv_media.
     */
    private AttachClickListener attachClickListener = new AttachClickListener() {
        @Override
        public void onImageClick(View v) {
            // BigImageActivity receives a Message under "msg", so the source image URL is wrapped
            // in a new Message.
            AttachDescription attach = (AttachDescription) v.getTag(v.getId());
            Message message = new Message();
            message.source_image_url = attach.getSourseImgUrl();
            startActivity(new Intent(getActivity(), BigImageActivity.class).putExtra("msg", message));
        }

        @Override
        public void onAudioClick(View v) {
            AttachDescription attach = (AttachDescription) v.getTag(v.getId());
            // A throwaway Message carrying only audio_path feeds playVoice.
            Message message = new Message();
            message.audio_path = attach.source_url;
            playVoice(message, (ImageButton) v);
        }

        @Override
        public void onDeleteClick(View v) {
            Message message = (Message) v.getTag(R.id.gv_media);
            // Without a tagged Message no dialog is shown.
            if (message != null) {
                showDeleteDialog(v, message);
            }
        }

        @Override
        public void onVideoClick(View v) {

        }

        @Override
        public void onFileClick(View v) {

        }
    };

    private void showDeleteDialog(View v, final Message message) {
        // Confirming deletes the row from the database by message id and sender, removes it from
        // the shared list and refreshes the adapter; cancelling does nothing.
        new AlertDialog.Builder(NoticesActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("是否删除该记录？")
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMessage(message);
                        Toast.makeText(NoticesActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    }

                    private void deleteMessage(Message message) {
                        messageDao.deleteByIdAndSender(getActivity(), message.message_id, message.sender_id);
                        messages.remove(message);
                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }




    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the superclass teardown so no audio outlives the activity.
        stopPlaying();
        super.onDestroy();
    }

    /**
     * Resets the last playing button's icon, then stops (only if playing) and releases the player,
     * nulling the field so the next playAudio creates a fresh one.
     */
    private void stopPlaying() {
        stopPlayAnimation(playingButton);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            Logger.logInfo((Object) "stop play...");
        }
    }

    /**
     * make a voice file playable
     *
     */
    private void playVoice(final Message message, final ImageButton button) {
        // Paths starting with "/cache" get the backup address from AppConfig prepended, e.g.
        // "/cache/a.amr" becomes that address followed by "/cache/a.amr"; other paths are used as
        // given. A null audio_path throws here and the outer catch resets the icon.
        try {
            // Resets the tapped button before playback so a repeat tap starts from the static
            // icon.
            stopPlayAnimation(button);
            String audioUrl = message.audio_path;
            if (audioUrl.startsWith("/cache")) {
                audioUrl = AppConfig.getInstance().getBackupAddress() + audioUrl;
            }
            final String url = audioUrl;
            // Playback is set up on a new thread because prepare() blocks until the source is
            // ready.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The animation starts only once playAudio returns normally; its rethrown
                        // failure lands in the catch, which restores the icon.
                        playAudio(button, url);
                        startPlayAnimation(button);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopPlayAnimation(button);
                    }
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
            stopPlayAnimation(button);
        }
    }

    /**
     * synchronized so two taps on separate threads cannot interleave creating and releasing the
     * shared player; the previous player is stopped and released and its button reset first.
     */
    private synchronized void playAudio(final ImageButton button, String url) {
        stopPlayAnimation(playingButton);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        Logger.logInfo((Object) ("url:" + url));
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // prepare() is the blocking step that loads the URL; start() is called only after it
            // returns.
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the half-built player is released and the field nulled, then the error is
            // rethrown so playVoice's thread can reset the icon.
            mediaPlayer.release();
            mediaPlayer = null;
            throw new RuntimeException(e);
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayAnimation(button);
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayAnimation(button);
            }
        });
        // Recorded only after a successful start, so a failed clip never becomes the one reset on
        // the next play.
        playingButton = button;
    }

    /**
     * Posted to the UI thread because callers include the playback thread and player callbacks;
     * null is tolerated since playingButton is null before the first play.
     */
    private void stopPlayAnimation(final ImageButton button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (button != null) {
                    button.clearAnimation();
                    button.setImageResource(R.drawable.voice_play_03);
                }
            }
        });
    }

    /**
     * No null check: the button must be non-null and voice_play_notice must load as an
     * AnimationDrawable for the cast to succeed.
     */
    private void startPlayAnimation(final ImageButton button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setImageResource(R.drawable.voice_play_notice);
                AnimationDrawable animationDrawable = (AnimationDrawable) button.getDrawable();
                animationDrawable.start();
            }
        });
    }

    private void readIntentExtras() {
        // Without extras nothing is set, the title keeps the layout's text and messageType stays
        // 0.
        if (getIntent().getExtras() != null) {
            messageType = getIntent().getExtras().getInt("message_type");
            titleView.setText(R.string.xiaoxizhongxin);
            setTitleForType(DateUtil2.toInt((Object) Integer.valueOf(messageType)));
        }
    }


    /**
     * True only when the content parses as JSON and its "subtype" field, read as a string, equals
     * "501"; optString gives "" for a missing field, so that returns false, as does invalid JSON
     * after its stack trace is printed.
     */
    public boolean isSubtype501(Message message) {
        String content = message.getContent();
        boolean subtype501 = false;
        try {
            JSONObject jsonObject = new JSONObject(content);
            String subtype = jsonObject.optString("subtype");
            if ("501".equals(subtype)) {
                subtype501 = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subtype501;
    }

    public boolean isMessageType13(Integer message_type) {
        return 13 == DateUtil2.toInt((Object) message_type);
    }

    /**
     * Decides which messages get their read status submitted in markListAsRead: every type except
     * 12 and 13, excluding subtype "501".
     */
    public boolean isGenericMessage(Message message) {
        return !isMessageType13(message.getMessage_type()) && !isSubtype501(message)
                && !isMessageType12(message.getMessage_type());
    }


    public boolean isMessageType12(Integer message_type) {
        return 12 == DateUtil2.toInt((Object) message_type);
    }

    /**
     * Unlike isGenericMessage, this ignores type 12: it is true for subtype "501" or type 13.
     */
    public boolean isSpecialMessage(Message message) {
        return isSubtype501(message) || isMessageType13(message.getMessage_type());
    }


    /**
     * Returns the "content" field when the content is a JSON object that has one, otherwise the
     * raw content string unchanged, including when it is not JSON.
     */
    public String extractContent(Message message) {
        String content = message.getContent();
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("content")) {
                content = jsonObject.getString("content");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }
}
