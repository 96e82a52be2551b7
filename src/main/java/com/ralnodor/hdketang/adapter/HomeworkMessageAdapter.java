/*
 * Binds each homework message to an item_home_work row: the sender name and reformatted send time,
 * the text (taken from a JSON "content" field when there is one), an attachment grid, and, for
 * message type 7 only, a sign panel. Clicks inside the row end at the AttachClickListener given to
 * the constructor, and every call is skipped when that listener is null. Image and audio clicks on
 * attachments come back through OnInternalClick from the per-row AttachmentAdapter. Long clicks on
 * the grid, the text and the sign panel arrive with the Message stored under the R.id.gv_media tag
 * key. The sign button carries the Message as its plain tag.
 */
package com.ralnodor.hdketang.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.listener.AttachClickListener;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.ViewFinder;
import com.ralnodor.hdketang.widget.LinkMovementHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HomeworkMessageAdapter extends BaseListAdapter<Message> implements BaseListAdapter.OnInternalClickListener, BaseListAdapter.OnInternalLongClickListener {

    /**
     * Looks up the sender's real name by id for the row header.
     */
    private FriendDao userDb;

    private AttachClickListener listener;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public HomeworkMessageAdapter(Context context, List<Message> list,
                                  AttachClickListener listener) {
        super(context, list);
        this.listener = listener;
        imageLoader = ImageLoader.getInstance();
        displayOptions = DisplayOptions.defaultOptions();
        userDb = new FriendDao();
    }

    @Override
    public void OnInternalClick(View contentView, View itemView, Integer position, Object values) {

        // Stores the clicked attachment's value on the view under the view's own id, so the
        // listener can read it back with getTag(itemView.getId()). Ids other than the two below
        // are tagged but not forwarded.
        itemView.setTag(itemView.getId(), values);
        switch (itemView.getId()) {
            case R.id.iv_send_notice_img:
                if (listener != null) {
                    listener.onImageClick(itemView);
                }
                break;
            case R.id.ib_send_notice_audio:
                if (listener != null) {
                    listener.onAudioClick(itemView);
                }
                break;
        }
    }


    @Override
    public void onInternalLongClick(View contentView, View itemView, Integer position, Object values) {
        if (listener != null) {

            // Forwards every attachment long click, whichever registered view it came from.
            listener.onItemLongClick(itemView);
        }
    }

    /**
     * Returns the "content" string when the message content parses as a JSON object holding that
     * key, and otherwise the raw content. For example {"content":"Read p.5"} gives Read p.5. Plain
     * text fails to parse and is returned as is. A JSON object without the key comes back as its
     * whole JSON text.
     */
    private String formatContent(Message message) {
        String messageContent = "";
        try {

            messageContent = message.getContent();
            JSONObject jsonObj = new JSONObject(messageContent);
            if (jsonObj.has("content")) {
                messageContent = jsonObj.getString("content");
            }
        } catch (Exception e) {
            // not JSON: the raw content is shown
        }


        return messageContent;
    }


    @SuppressLint("ResourceAsColor")
    @Override
    public View bindView(int position, View contextView, final ViewGroup viewGroup) {
        if (contextView == null) {
            contextView = mInflater.inflate(R.layout.item_home_work, null);
        }
        Message message = getItem(position);

        TextView tv_sendtime = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_sendtime);
        TextView tv_text = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_text);

        GridView gv_media = (GridView) ViewFinder.findCachedView(contextView, R.id.gv_media);

        // Reparses created_at with the yyyy-MM-dd HH:mm pattern and rewrites it in the 年月日 form. A
        // non-empty sender name goes in front, separated by two spaces.
        String sendTime = DateUtil2.formatDate(DateUtil2.parseDate(message.getCreated_at(), "yyyy-MM-dd HH:mm"), "yyyy年MM月dd日 HH:mm");
        String sendName = userDb.getRealNameById(contextView.getContext(), message.getSender_id());
        String sendTimeInfo = sendTime;
        if (!sendName.equals("")) {
            sendTimeInfo = sendName + "  " + sendTime;
        }
        tv_sendtime.setText(sendTimeInfo);

        // The message is tagged under the R.id.gv_media key on the grid, the text and the sign
        // panel, so longClickListener passes on a view from which the listener can recover the
        // Message.
        gv_media.setTag(R.id.gv_media, message);
        gv_media.setOnLongClickListener(longClickListener);
        String textStr = formatContent(message);
        // Both visibility branches are needed because a recycled row keeps the state of the
        // previous message.
        if (!TextUtils.isEmpty(textStr)) {
            tv_text.setVisibility(View.VISIBLE);
            tv_text.setText(textStr);
        } else {
            tv_text.setVisibility(View.GONE);
        }
        tv_text.setTag(R.id.gv_media, message);
        tv_text.setOnLongClickListener(longClickListener);

        bindAttachments(message, gv_media);
        // Only message type 7 shows the sign panel. Other types hide it, again because a reused
        // row may have shown it.
        if (DateUtil2.toInt(message.getMessage_type()) == 7) {


            ViewFinder.findCachedView(contextView, R.id.ll_signed_hint).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(contextView, R.id.ll_signed_hint).setOnLongClickListener(longClickListener);
            ViewFinder.findCachedView(contextView, R.id.ll_signed_hint).setTag(R.id.gv_media, message);
            TextView tv_signed_action = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_signed_action);
            TextView tv_signed_hint = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_signed_hint);

            tv_signed_action.setOnClickListener(signClickListener);
            tv_signed_action.setTag(message);

            // An is_sign of 1 disables the button and shows the signed texts. Any other value
            // leaves the button clickable with the unsigned texts.
            if (message.is_sign.intValue() == 1) {
                tv_signed_action.setEnabled(false);
                tv_signed_hint.setText(R.string.hint_homework_signed);
                tv_signed_action.setText(R.string.action_signed);
            } else {
                tv_signed_action.setEnabled(true);
                tv_signed_hint.setText(R.string.hint_homework_unsigned);
                tv_signed_action.setText(R.string.action_unsigned);
            }
        } else {
            ViewFinder.findCachedView(contextView, R.id.ll_signed_hint).setVisibility(View.GONE);
        }

        return contextView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onAudioClick(v);
            }
        }
    };

    /**
     * Turns on link handling for a long-pressed TextView before forwarding the view. Returning
     * false leaves the long click unconsumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                if (v instanceof TextView) {
                    ((TextView) v).setMovementMethod(LinkMovementHelper.getInstance());
                }
                listener.onItemLongClick(v);
            }
            return false;
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onImageClick(v);
            }
        }
    };

    private View.OnClickListener signClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSignClick(v);
            }
        }
    };

    /**
     * 绑定附件
     */
    @SuppressLint("ResourceAsColor")
    private void bindAttachments(Message message, GridView gridView) {
        List<AttachDescription> attachDescriptList = message.getAttach_list();
        if (null != attachDescriptList && attachDescriptList.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            // Creates a fresh AttachmentAdapter on each bind and registers this adapter for click
            // and long click on the audio and image views, so those events come back through
            // OnInternalClick and onInternalLongClick.
            AttachmentAdapter attachmentAdapter = new AttachmentAdapter(mContext,
                    message, attachDescriptList);
            // 单击播放语音和查看图片照片
            attachmentAdapter.setOnInViewClickListener(
                    R.id.ib_send_notice_audio, this);
            attachmentAdapter.setOnInViewClickListener(
                    R.id.iv_send_notice_img, this);

            attachmentAdapter.setOnInViewLongClickListener(R.id.ib_send_notice_audio, this);
            attachmentAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, this);
            gridView.setAdapter(attachmentAdapter);
        } else {
            gridView.setVisibility(View.GONE);
        }

    }
}
