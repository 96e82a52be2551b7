/*
 * Binds LBS_Message items into chat rows whose view trees are built in code rather than inflated.
 * createRow assembles a row once and tags its root with a Holder. bindView reuses that Holder for
 * recycled rows and resets every visibility, text and click listener on each call, because a
 * recycled row may last have shown a message of the other kind or direction. Voice rows pass play
 * taps to the VoicePlayListener given at construction, along with the row's own button and unread
 * dot.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.entity.LBS_Message;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * 和孩子的聊天列表。孩子发来的（is_come 为 1）靠左，家长发出的靠右；message_type 3 为语音，其余为文字。
 * 发出的消息按 send_state 显示发送中（LEVEL_0）或失败（LEVEL_2）。语音的播放交给 VoicePlayListener。
 */
public class ChatMessageAdapter extends BaseListAdapter<LBS_Message> {

    /**
     * Value of message_type that marks a voice message; any other value, including null, is bound
     * as text.
     */
    public static final int TYPE_VOICE = 3;

    /**
     * 点了语音按钮：button 是播放按钮，unreadView 是它旁边的未读红点（孩子发来且未读时可见）。
     */
    public interface VoicePlayListener {
        void onPlayVoice(LBS_Message message, ImageButton button, ImageView unreadView);
    }

    /**
     * May be null; taps on voice rows then only mark the message as read.
     */
    private final VoicePlayListener voicePlayListener;

    public ChatMessageAdapter(Context context, List<LBS_Message> messages, VoicePlayListener listener) {
        super(context, messages);
        this.voicePlayListener = listener;
    }

    /**
     * A null is_come counts as outgoing, so such a message is right-aligned and can show its send
     * state.
     */
    private static boolean isIncoming(LBS_Message message) {
        return message.is_come != null && message.is_come == 1;
    }

    /**
     * Child views of one row, kept as the root's tag so a recycled convertView needs no lookups.
     * The root itself is not stored; bindView reaches it as the parent of time.
     */
    private static final class Holder {
        TextView time;
        LinearLayout line;
        TextView content;
        LinearLayout voice;
        ImageButton play;
        TextView length;
        ImageView unread;
        ProgressBar sending;
        ImageView failed;
    }

    /**
     * The line holds, left to right, the sending spinner, the failed icon, the text bubble and the
     * voice group, so whatever is visible keeps this order while bindView slides the whole group
     * left or right.
     */
    private Holder createRow() {
        Context c = mContext;
        int pad = RowViews.dp(c, 8);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        Holder h = new Holder();
        h.time = new TextView(c);
        h.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        h.time.setTextColor(Color.parseColor("#999999"));
        h.time.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(h.time, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        h.line = new LinearLayout(c);
        h.line.setOrientation(LinearLayout.HORIZONTAL);
        h.line.setGravity(Gravity.CENTER_VERTICAL);

        h.sending = new ProgressBar(c);
        int small = RowViews.dp(c, 20);
        h.line.addView(h.sending, new LinearLayout.LayoutParams(small, small));
        h.failed = new ImageView(c);
        h.failed.setImageResource(R.drawable.alert_ico1);
        h.line.addView(h.failed, new LinearLayout.LayoutParams(small, small));

        h.content = new TextView(c);
        h.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        h.content.setTextColor(Color.parseColor("#333333"));
        h.content.setPadding(pad, pad, pad, pad);
        h.line.addView(h.content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        h.voice = new LinearLayout(c);
        h.voice.setOrientation(LinearLayout.HORIZONTAL);
        h.voice.setGravity(Gravity.CENTER_VERTICAL);
        h.play = new ImageButton(c);
        h.voice.addView(h.play, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        h.length = new TextView(c);
        h.length.setTextColor(Color.parseColor("#999999"));
        h.length.setPadding(pad, 0, pad, 0);
        h.voice.addView(h.length, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        h.unread = new ImageView(c);
        h.unread.setImageResource(R.drawable.red_point1);
        int dot = RowViews.dp(c, 8);
        h.voice.addView(h.unread, new LinearLayout.LayoutParams(dot, dot));
        h.line.addView(h.voice, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        root.addView(h.line, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.setTag(h);
        return h;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        final Holder h = convertView == null ? createRow() : (Holder) convertView.getTag();
        // For a new row the root is found through the time view, whose parent is the root created
        // in createRow.
        View root = convertView == null ? (View) h.time.getParent() : convertView;
        final LBS_Message message = getItem(position);
        boolean incoming = isIncoming(message);

        h.time.setText(message.created_at == null ? "" : message.created_at);
        // Gravity on the horizontal line moves all of its content; e.g. an incoming message sits
        // at the left with its spinner and failed icon hidden.
        h.line.setGravity((incoming ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);

        boolean voice = message.message_type != null && message.message_type == TYPE_VOICE;
        if (voice) {
            h.content.setVisibility(View.GONE);
            h.voice.setVisibility(View.VISIBLE);
            h.play.setImageResource(incoming ? R.drawable.sound_black3 : R.drawable.sound_white3);
            h.length.setText(TextUtils.isEmpty(message.audio_length) ? "" : message.audio_length);
            // A null is_read counts as unread; outgoing voice never shows the dot.
            boolean unread = incoming && (message.is_read == null || message.is_read == 0);
            h.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
            // A new listener is set on every bind so a recycled row plays the message bound now,
            // not the one it showed before.
            h.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the message read before calling out, so a later rebind hides the dot
                    // even if the listener leaves the unread view as it is.
                    message.is_read = 1;
                    if (voicePlayListener != null) {
                        voicePlayListener.onPlayVoice(message, h.play, h.unread);
                    }
                }
            });
        } else {
            h.voice.setVisibility(View.GONE);
            // Drops the voice listener left from an earlier bind of this row, so the hidden button
            // holds no earlier message.
            h.play.setOnClickListener(null);
            h.content.setVisibility(View.VISIBLE);
            h.content.setText(message.content == null ? "" : message.content);
        }

        // Only outgoing messages show their send state.
        boolean sending = !incoming && Level.LEVEL_0.equals(message.send_state);
        // Any other send_state hides both indicators, which also resets a recycled row that showed
        // one.
        boolean failed = !incoming && Level.LEVEL_2.equals(message.send_state);
        h.sending.setVisibility(sending ? View.VISIBLE : View.GONE);
        h.failed.setVisibility(failed ? View.VISIBLE : View.GONE);
        return root;
    }
}
