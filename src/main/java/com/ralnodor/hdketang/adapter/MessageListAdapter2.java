/*
 * Binds the conversation list, where each Message becomes either a pinned section header or a chat
 * row. A chat row's title, preview, time, avatar and unread badge are chosen by message_type and
 * by whether the message is a system code, a group chat or a one-to-one chat. Row kinds come from
 * itemTypes, read at the same position as the message list, so setItemTypes must supply a parallel
 * list before rows are bound. For type 10016, the row's badge and content views are parked as tags
 * on the list view given to setListView, so updateTopic can refresh that row later. currentTopic
 * lets a later rebind show the latest topic. Preview strings are colored with spans in
 * buildPreviewText.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.contact.FriendNameResolver;
import com.ralnodor.hdketang.contact.UnreadCountFormatter;
import com.ralnodor.hdketang.contact.listener.TopicListener;
import com.ralnodor.hdketang.sync.AtPersonKeyBuilder;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.database.SendLogDao;
import com.ralnodor.hdketang.entity.ContentDetail;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageLatestZhuliuItem;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PinnedSectionListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * 生成消息列表的适配器
 */
public class MessageListAdapter2 extends BaseListAdapter<Message>
        implements TopicListener, PinnedSectionListView.PinnedSectionAdapter {

    private LayoutInflater inflater;
    private FriendDao friendDao;
    private FriendNameResolver contactDao;
    private GroupDao groupNameDao;
    private MessageDao messageDao;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultOptions, ltqzOptions, homeworkOptions,
            inboxOptions, chatOptions, noticeOptions, scoreOptions,
            notifyOptions, teacherOptions, bjqOptions, helpOptions, feedbackOptions;

    /**
     * Holds one row kind per message at the same index: type 1 is a section header showing its
     * text, and any other value is an ordinary chat row.
     */
    private List<MessageLatestZhuliuItem> itemTypes;

    /**
     * Needed only for the 10016 row, whose views are carried to updateTopic through this view's
     * tags.
     */
    private AbsListView listView;
    /**
     * Holds the last topic passed through showTopic, which is reused when the 10016 row is bound
     * again.
     */
    private Topic currentTopic;

    public MessageListAdapter2(Context context, List<Message> messages) {
        super(context, messages);
        inflater = LayoutInflater.from(context);
        messageDao = new MessageDao();
        friendDao = new FriendDao();
        contactDao = new FriendNameResolver();
        groupNameDao = new GroupDao();

        this.context = context;
        imageLoader = ImageLoader.getInstance();
        // Builds one option set per placeholder icon; each branch of bindView picks the set that
        // matches the row it draws.
        defaultOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_ltgr);
        ltqzOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_ltqz);
        homeworkOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.zuoye);
        inboxOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_xxzx);
        chatOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_xxzx);
        noticeOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_xxzx);
        scoreOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_cjxx);
        notifyOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_tz2);
        teacherOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.ico_teacher_recommend);
        bjqOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_bjq);
        helpOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_xxh);
        feedbackOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.hdxx_cpfk);
    }

    /**
     * 得到消息最新预览的内容
     *
     * @param context
     * @param message
     * @param noChatSenderTruename
     * @return
     */
    private SpannableString buildPreviewText(Context context, Message message, String noChatSenderTruename) {
        // Returns null when the message is null or when anything below throws, so callers may pass
        // the result straight to setText. The text is the prompt prefix, then the sender name, a
        // colon and a body chosen by message_type.
        SpannableString preview = null;
        if (message != null) {
            try {
                String myMessage = message.content;
                try {
                    // The first parsed detail overrides the raw content: a non-empty title becomes
                    // the friend-recommendation line, otherwise a non-empty subject is used. An
                    // empty detail list or unparsable detail throws and is swallowed, leaving the
                    // raw content.
                    Message.Detail detail = message.parseDetailList().get(0);
                    if (detail != null) {
                        if (!DateUtil2.nullToEmpty(detail.getTitle()).equals("")) {
                            myMessage = "好友推荐：" + detail.getTitle();
                        } else if (!DateUtil2.nullToEmpty(detail.getSubject()).equals("")) {
                            myMessage = detail.getSubject();
                        }
                    }
                } catch (Exception e) {
                }

                String showMessage;
                // Type 1 shows the text worked out above, and types 2, 3 and 4 show fixed
                // bracketed labels. Any other type shows nothing after the colon.
                if (1 == message.message_type) {
                    // 文字
                    showMessage = myMessage;
                } else if (2 == message.message_type) {
                    // 图片
                    showMessage = "[图片]";
                } else if (3 == message.message_type) {
                    showMessage = "[语音]";
                } else if (4 == message.message_type) {
                    showMessage = "[多媒体]";
                } else {
                    showMessage = "";
                }

                // 判断当前是草稿-特殊标识显示
                if (4 == message.send_state) {
                    // A draft (send_state 4) shows the draft marker followed by the text body,
                    // whatever its message_type.
                    showMessage = "[草稿]" + myMessage;
                }
                String promptMessage; // 消息的预览内容头部
                if (message.getGroup_id() != null) {
                    // Group messages start with the value stored under the group id followed by
                    // "at_person"; this prefix is what receives the red span further down.
                    promptMessage = new AtPersonKeyBuilder().getValue(message.group_id + "at_person");
                } else {
                    promptMessage = " "; // 如果消息是单聊，则头部为空
                }
                String messagePreview = promptMessage + noChatSenderTruename + ":" + showMessage;
                preview = new SpannableString(messagePreview);


                // 只有一条消息为草稿
                if (4 == message.send_state) {
                    // The first colon ends the name part, and the four characters after it are the
                    // draft marker. For example, " 我:[草稿]hi" gives index 2, so 0 to 3 is dark, 3
                    // to 7 covers "[草稿]" in red, and 7 to the end is dark again.
                    int index = messagePreview.indexOf(":");
                    preview.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.scm_black_2)),
                            0, index + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    preview.setSpan(new ForegroundColorSpan(Color.RED),
                            index + 1, index + 5,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    preview.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.scm_black_2)),
                            index + 5, messagePreview.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // The red span is laid over the dark one for the prefix length only, so in a
                    // one-to-one chat it covers just the single leading space.
                    preview.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.scm_black_2)),
                            0, messagePreview.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // 群消息中@字符为红色
                    preview.setSpan(new ForegroundColorSpan(Color.RED),
                            0, promptMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
            }
        }
        return preview;
    }

    /**
     * Returns the "content" field of a JSON object, or an empty string when the field is absent or
     * parsing fails.
     */
    private String extractContent(String jsonText) {
        String content = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            if (jsonObject.has("content")) {
                content = jsonObject.getString("content");
            }
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * 设置通知类未读消息(小红圆点)的处理
     */
    private void setUnreadVisibility(int count, TextView badgeView) {
        // Shows a bare dot: the badge becomes visible with its text cleared, so a count left over
        // from a recycled row disappears.
        if (count > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText("");
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * 红色小圆点处理
     *
     * @param badgeView
     */
    private void setPointBackground(View badgeView, int message_type) {
        // Types 10016, 10 and 1008 get the red_point2 background and all other types get
        // red_point1. This is applied before the badge text on each chat-row bind.
        if (message_type == 10016 ||
                message_type == 10 ||
                message_type == 1008) {
            badgeView.setBackgroundResource(R.drawable.red_point2);
        } else {
            badgeView.setBackgroundResource(R.drawable.red_point1);
        }
    }

    /**
     * Header rows fill only sectionView, and the other fields stay null for them. This works only
     * because the view-type split hands header views back to header positions alone.
     */
    private static class ChatListViewHolder {
        ImageView avatarView, dividerView;
        TextView nameView, contentView, timeView, badgeView, sectionView;
    }

    /**
     * Both tags are overwritten on each bind of the 10016 row, so they follow whichever recycled
     * view currently shows it.
     */
    private void setBjqTags(ChatListViewHolder viewHolder) {
        if (listView != null) {
            listView.setTag(R.id.tag_bjq_num, viewHolder.badgeView);
            listView.setTag(R.id.tag_bjq_content, viewHolder.contentView);
        }
    }

    /**
     * Must be called before binding, or the 10016 row's views never reach updateTopic.
     */
    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    @Override
    public void updateTopic(Topic topic) {
        // Fetches the views stored by setBjqTags. If only the badge is present, the badge is
        // hidden instead of the text being updated.
        if (listView != null && topic != null) {
            TextView contentView = (TextView) listView.getTag(R.id.tag_bjq_content);
            TextView badgeView = (TextView) listView.getTag(R.id.tag_bjq_num);
            if (badgeView != null && contentView != null) {
                showTopic(topic, contentView, badgeView);
            } else if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    private void showTopic(Topic topic, TextView contentView, TextView badgeView) {
        // The content reads "truename:content". The badge becomes a bare dot when topic.isnet is
        // true and is hidden otherwise.
        contentView.setText(formatTopicText(topic));
        if (topic.isnet) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText("");
        } else {
            badgeView.setVisibility(View.GONE);
        }
        // The topic is cached so that a later bind of the 10016 row redraws it instead of the
        // default tip.
        currentTopic = topic;
    }

    private SpannableString buildRedSpannable(String str) {
        SpannableString result = new SpannableString(str);
        result.setSpan(new ForegroundColorSpan(Color.RED), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    @NonNull
    private String formatTopicText(Topic topic) {
        return topic.truename + ":" + topic.content;
    }

    public void setItemTypes(List<MessageLatestZhuliuItem> itemTypes) {
        this.itemTypes = itemTypes;
    }

    @Override
    public boolean isPinnedType(int type) {
        // Only type 1 rows stay pinned at the top while scrolling.
        return type == 1;
    }

    @Override
    public View bindView(int pos, View view, ViewGroup parent) {
        try {
            final int position = pos;
            // getItem comes from BaseListAdapter, and itemTypes is read at the same position, so a
            // short or missing itemTypes list throws and lands in the outer catch.
            final Message message = getItem(pos);
            final ChatListViewHolder viewHolder; // 消息列表item(会话)的优化布局
            // 判断如果缓存的 view 为 null
            if (view == null) {
                viewHolder = new ChatListViewHolder();
                // 根据每个item的类型,使用不同的布局
                // 同时优化列表加载效率
                if (itemTypes.get(position).type == 1) {
                    view = inflater.inflate(R.layout.pinned_section_layout, parent,
                            false);
                } else {
                    view = inflater.inflate(R.layout.item_chatlist, parent, false);
                    viewHolder.avatarView = (ImageView) view.findViewById(R.id.header);
                    viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                    viewHolder.contentView = (TextView) view.findViewById(R.id.chat);
                    viewHolder.timeView = (TextView) view.findViewById(R.id.time);
                    viewHolder.badgeView = (TextView) view.findViewById(R.id.notice_pop); // 未读图标
                    viewHolder.dividerView = (ImageView) view.findViewById(R.id.iv_bottom_line);
                }

                // Looked up for both layouts; a header shows its text in it, other rows hide it.
                viewHolder.sectionView = (TextView) view.findViewById(R.id.textViewSection);
                view.setTag(viewHolder); // 通过setTag,将ChatListViewHolder与view绑定在一起
            } else {
                viewHolder = (ChatListViewHolder) view.getTag();
            }

            if (itemTypes.get(position).type == 1) {
                viewHolder.sectionView.setVisibility(View.VISIBLE);
                viewHolder.sectionView.setText(itemTypes.get(position).text);
            } else {
                viewHolder.sectionView.setVisibility(View.GONE);
                view.setBackgroundResource(R.drawable.list_view_selector);
                // These views are made visible again on each chat-row bind because a recycled row
                // may have hidden them, for instance the content view in the type 17 branch.
                viewHolder.contentView.setVisibility(View.VISIBLE); // item字段内容
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.avatarView.setVisibility(View.VISIBLE);

                // 最后一条消息不显示分隔线
                if (position == list.size() - 1) {
                    viewHolder.dividerView.setVisibility(View.GONE);
                } else {
                    viewHolder.dividerView.setVisibility(View.VISIBLE);
                }

                try { // 设置消息的未读数
                    setPointBackground(viewHolder.badgeView, message.message_type);
                    // The formatter's string becomes the badge text. An empty or null result hides
                    // the badge, and so does any exception.
                    String chatNum = new UnreadCountFormatter().format(context, messageDao, message);
                    if (TextUtils.isEmpty(chatNum)) {
                        viewHolder.badgeView.setVisibility(View.GONE);
                    } else {
                        viewHolder.badgeView.setVisibility(View.VISIBLE);
                        viewHolder.badgeView.setText(chatNum);
                    }

                } catch (Exception e) {
                    viewHolder.badgeView.setVisibility(View.GONE);
                    e.printStackTrace();
                }
                try {
                    String noChatSenderTruename = ""; // 非聊天对象的真实姓名初始化
                    // Codes that MessageTypeHelper recognises are system rows handled by the
                    // switch; everything else is treated as a chat and split by group_id.
                    if (MessageTypeHelper.isMessageCode("" + message.message_type)) {
                        viewHolder.timeView.setText(DateUtil2.formatDate(
                                DateUtil2.parseDate(message.created_at, "yyyy-MM-dd HH:mm"),
                                "yyyy-MM-dd HH:mm")); // 将时间转换为yyyy-MM-dd HH:mm格式的时间
                        // When the sender is found as a friend, the real name prefixes several of
                        // the previews below; otherwise it stays empty.
                        Friend friend = friendDao.getFriendById(context, message.sender_id);
                        if (friend != null) {
                            noChatSenderTruename = friend.getRealName();
                        }

                        switch (message.message_type) {
                            // The title comes from the helper. With a known sender the preview is
                            // the name and a colon plus the JSON content field; otherwise it is
                            // the raw content.
                            case 5:
                                viewHolder.nameView.setText(
                                        MessageTypeHelper.getMessageTitle(5));
                                if (noChatSenderTruename.equals("")) {
                                    viewHolder.contentView.setText(
                                            DateUtil2.nullToEmpty(message.content));
                                } else {
                                    viewHolder.contentView.setText(
                                            noChatSenderTruename + ":"
                                                    + extractContent(message.content));
                                }
                                imageLoader.displayImage(null, viewHolder.avatarView, noticeOptions);
                                break;
                            case 11:
                                viewHolder.nameView.setText("教师推荐");
                                if (noChatSenderTruename.equals("")) {
                                    viewHolder.contentView.setText(
                                            DateUtil2.nullToEmpty(message.content));
                                } else {
                                    viewHolder.contentView.setText(
                                            noChatSenderTruename + ":" +
                                                    extractContent(message.content));
                                }
                                imageLoader.displayImage(null, viewHolder.avatarView, teacherOptions);
                                break;
                            // These six types share the inbox row. The preview prefers the content
                            // inside a nested json_text object, then a top-level content field. An
                            // empty content with a non-blank url becomes the attachment label. If
                            // parsing throws, messageStr keeps whatever it held at that point,
                            // which is the raw content when the outer JSON is unreadable.
                            case 6:
                            case 12:
                            case 13:
                            case 7:
                            case 18:
                            case 8:
                                // 消息中心
                                viewHolder.nameView.setText("消息中心");
                                imageLoader.displayImage(null, viewHolder.avatarView, inboxOptions);
                                String messageStr = message.content;
                                try {
                                    JSONObject contentjson = new JSONObject(message.content);
                                    if (contentjson.has("json_text")) {
                                        JSONObject jo = new JSONObject(contentjson.getString("json_text"));
                                        messageStr = jo.getString("content");
                                        if (messageStr.equals("") && DateUtil2.nullToEmpty(jo.getString("url")).trim().length() > 0) {
                                            messageStr = "[附件]";
                                        }
                                    } else {
                                        if (contentjson.has("content")) {
                                            messageStr = contentjson.getString("content");
                                            if (messageStr.equals("") && DateUtil2.nullToEmpty(contentjson.getString("url")).trim().length() > 0) {
                                                messageStr = "[附件]";
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                }
                                if (noChatSenderTruename.equals("")) {
                                    viewHolder.contentView.setText(messageStr);
                                } else {
                                    viewHolder.contentView.setText(
                                            noChatSenderTruename + ":" + messageStr);
                                }
                                break;
                            // 班级圈
                            case 10016:
                                // The badge and content views are recorded for updateTopic before
                                // the topic text is drawn.
                                setBjqTags(viewHolder);
                                viewHolder.nameView.setText(R.string.banjiquan);
                                // Without a cached topic, a fixed tip is shown, and the badge
                                // keeps whatever the unread-count step above set.
                                if (currentTopic == null) {
                                    viewHolder.contentView.setText(R.string.tips_bjq);
                                } else {
                                    showTopic(currentTopic, viewHolder.contentView, viewHolder.badgeView);
                                }
                                imageLoader.displayImage(null, viewHolder.avatarView, bjqOptions);
                                break;
                            case 17:
                                viewHolder.nameView.setText(R.string.xuexiaohao);
                                // An empty title hides the content view; the visibility reset at
                                // the start of the chat-row branch restores it on the next bind.
                                String title = new SendLogDao().getLatestTitleWithSchool(context);
                                if (title.equals("")) {
                                    viewHolder.contentView.setVisibility(View.GONE);
                                } else {
                                    viewHolder.contentView.setText(title);
                                }
                                imageLoader.displayImage(null, viewHolder.avatarView, helpOptions);
                                break;
                            default:
                                if (message.message_type == MessageTypeHelper.getOtherCode()) {
                                    // The row title is taken from message.content itself, with a
                                    // fixed prompt as the preview.
                                    viewHolder.nameView.setText(message.content);
                                    viewHolder.contentView.setText("点击查看最新成绩");
                                    imageLoader.displayImage(null, viewHolder.avatarView, scoreOptions);
                                } else if (message.message_type == 10) {
                                    viewHolder.nameView.setText(message.content);
                                    viewHolder.contentView.setText(R.string.tips_tongzhi);
                                    // Type 10 replaces the count badge set earlier with a bare
                                    // dot, driven by the stored code for type 10.
                                    setUnreadVisibility(new AppNewStateDao(context).getCodeByType(10),
                                            viewHolder.badgeView);
                                    imageLoader.displayImage(null, viewHolder.avatarView, notifyOptions);
                                } else if (message.message_type == 20) {
                                    imageLoader.displayImage(null, viewHolder.avatarView, feedbackOptions);
                                    viewHolder.nameView.setText("测评反馈");
                                    // Falls back to the raw content when no parsed detail is
                                    // available.
                                    ContentDetail contentDetail = message.getContentDetail();
                                    if (contentDetail != null) {
                                        viewHolder.contentView.setText(contentDetail.content);
                                    } else {
                                        viewHolder.contentView.setText(message.content);
                                    }
                                } else {
                                    // Any other type shows the sender's real name, which is empty
                                    // when the sender is unknown, together with the default
                                    // avatar.
                                    viewHolder.nameView.setText(noChatSenderTruename);
                                    imageLoader.displayImage(null, viewHolder.avatarView, defaultOptions);
                                }
                                break;
                        }
                    } else { // 消息体里的类型是未知的,则判断是群聊消息还是单聊消息
                        // A group_id converting to a positive number marks a group conversation;
                        // other values go to the one-to-one branch.
                        if (DateUtil2.toInt(message.group_id) > 0) {
                            // 如果是一条消息
                            if (message != null) {
                                viewHolder.timeView.setText(DateUtil2.formatDate(
                                        DateUtil2.parseDate(message.created_at, "yyyy-MM-dd HH:mm"), // 创建时间的特殊转换
                                        "yyyy-MM-dd HH:mm"));
                                // When no group name is known, the title falls back to a generic
                                // label.
                                String groupName = groupNameDao.getGroupName(context, message.group_id);
                                if (groupName == null) {
                                    viewHolder.nameView.setText("消息");
                                } else {
                                    viewHolder.nameView.setText(groupName);
                                }
                                imageLoader.displayImage(null, viewHolder.avatarView, ltqzOptions);
                                // 找到发消息的人，显示消息的姓名
                                String truename = contactDao.getDisplayName(context, message.sender_id);
                                //显示内容
                                if (message.is_come.intValue() == 0) {
                                    // Messages the user sent show "我" as the sender in the
                                    // preview; received ones use the sender's display name.
                                    viewHolder.contentView.setText(buildPreviewText(
                                            view.getContext(),
                                            message,
                                            "我"));
                                } else {
                                    viewHolder.contentView.setText(buildPreviewText(
                                            view.getContext(),
                                            message,
                                            truename));
                                }
                            }

                        } else { // 单聊部分
                            if (message != null) {
                                viewHolder.timeView.setText(DateUtil2.formatDate(
                                        DateUtil2.parseDate(message.created_at, "yyyy-MM-dd HH:mm"),
                                        "yyyy-MM-dd HH:mm")); // 创建时间的特殊转换

                                // For is_come 0 the other party is the receiver, so the avatar and
                                // title come from receiver_id, and the preview names the sender as
                                // "我".
                                if ((message.is_come != null) && (message.is_come == 0)) { // 自己发出去的消息
                                    Friend livingFriend = contactDao.findFriend(context, message.receiver_id);
                                    String livingFriendTruename = "消息";
                                    if (livingFriend != null) {
                                        livingFriendTruename = livingFriend.getRealName();
                                    }
                                    // The avatar URL is the backup address joined to the friend's
                                    // image path. When no friend is found, a null URI is passed
                                    // with defaultOptions.
                                    imageLoader.displayImage(livingFriend != null
                                                    ? AppConfig.getInstance().getBackupAddress() + livingFriend.getHeader_image_url()
                                                    : null,
                                            viewHolder.avatarView, defaultOptions);
                                    viewHolder.nameView.setText(livingFriendTruename);
                                    viewHolder.contentView.setText(buildPreviewText(view.getContext(), message, "我"));
                                } else if ((message.is_come != null) && (message.is_come == 1)) { // 别人发过来的消息
                                    // For received messages, the avatar and title come from the
                                    // sender, and the title falls back to a generic label when the
                                    // sender is unknown.
                                    Friend stranger = friendDao.getFriendById(context, message.sender_id);
                                    String name = "消息";
                                    if (stranger != null) {
                                        if (stranger.getType().equals(AppConfig.getInstance().getDefaultRole())) {
                                            name = stranger.getRealName();
                                        } else {
                                            name = stranger.getRealName();
                                        }
                                    }
                                    imageLoader.displayImage(stranger != null
                                                    ? AppConfig.getInstance().getBackupAddress() + stranger.getHeader_image_url()
                                                    : null,
                                            viewHolder.avatarView, defaultOptions);
                                    viewHolder.nameView.setText(name);
                                    // An empty sender name is passed, so the preview is the prompt
                                    // followed by a colon and the body, for example " :hi" for a
                                    // text "hi".
                                    viewHolder.contentView.setText(buildPreviewText(view.getContext(), message, ""));
                                }
                            }
                        }
                    } // 单聊结束
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    //专门用来绘制节标题栏
    @Override
    public int getItemViewType(int position) {
        // Falls back to type 0, a chat row, when itemTypes is missing or too short, and logs the
        // position and both list sizes.
        int itemViewType = 0;
        try {
            itemViewType = itemTypes.get(position).type;
        } catch (Exception e) {
            Logger.logError("position" + position);
            Logger.logError("group size=" + list.size());
            Logger.logError("itemTypeList size=" + itemTypes.size());
            e.printStackTrace();
        }
        return itemViewType;
    }

    @Override
    public int getViewTypeCount() {
        // There are two kinds, 0 for chat rows and 1 for headers. ListView requires every type
        // returned by getItemViewType to lie below this count.
        return 2;
    }

}
