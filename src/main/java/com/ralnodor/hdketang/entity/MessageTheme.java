/*
 * Maps one message record to the ORMLite table "message_theme", whose JSON text columns
 * (send_info_json, attach_json, extension_field) are turned into objects on demand with Gson.
 * receivers and parent_id hold id lists that ListUtils.splitToList breaks apart for counting, set
 * difference and read lists. Display helpers look up real names through FriendDao and colour them
 * with a ForegroundColorSpan, using the colour resource read from the application context. Comment
 * and like lists, select info, attachments and content status live only in memory, because those
 * fields carry no @DatabaseField.
 */
package com.ralnodor.hdketang.entity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.sync.MessageTypeHelper;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.util.ConvertUtil;
import com.ralnodor.hdketang.util.LeaveInfoRegistry;
import com.ralnodor.hdketang.util.ListUtils;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "message_theme")
public class MessageTheme extends BaseEntity implements ICircle, Serializable {
    /**
     * Limit for maxNoticeReplyNum, which is true only when the receiver count is above 500, so
     * exactly 500 receivers is still within the limit.
     */
    public static final int MAX_NOTICE_REPLY_NUM = 500;

    /**
     * Each constant equals the name of the field it matches, which ORMLite uses as the column name
     * when no columnName is given, so the constants can be used in queries.
     */
    public static final String LEAVE_STATUS = "leave_status";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String STATU = "statu";
    public static final String SENDER_ID = "sender_id";
    public static final String CREATE_AT = "create_at";
    public static final String MESSAGE_ID = "message_id";
    public static final String PARENT_ID = "parent_id";
    public static final String IS_READ = "is_read";
    public static final String IS_MARKING = "is_marking";
    public static final String SUBMITTER_ID = "submitter_id";
    public static final String EXTENSION_FIELD = "extension_field";
    public static final String IS_EXCELLENT = "is_excellent";
    public static final String IS_ALL_POST_READ = "is_all_post_read";
    public static final String IS_POST_READ = "is_post_read";
    public static final String IS_RELEASE="is_release";
    public static final String ID = "id";

    /**
     * Primary key of the row, which equals also compares when it is not empty.
     */
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public int leave_status;
    @DatabaseField
    public int message_type;
    @DatabaseField
    public int statu;
    @DatabaseField
    public int no_read_num;
    /**
     * Private because getTotal_num overwrites it from receivers whenever that field is non-null.
     */
    @DatabaseField
    private int total_num;
    @DatabaseField
    public String class_id;
    @DatabaseField
    public String create_at;
    @DatabaseField
    public String sender_id;
    @DatabaseField
    public String receiver_id;
    @DatabaseField
    public String receivers;
    @DatabaseField
    public String send_info_json;
    @DatabaseField
    public String text;
    @DatabaseField
    public String attach_json;
    @DatabaseField
    public String message_source;
    @DatabaseField
    public String parent_id;
    /**
     * Rows stored without a value read as 0, so the message starts as not read.
     */
    @DatabaseField(defaultValue = "0")
    public int is_read;
    @DatabaseField
    public int reply_num;
    @DatabaseField
    public int like_num;
    @DatabaseField
    public int is_come;
    @DatabaseField
    public int is_marking;
    @DatabaseField
    public int is_submit;
    @DatabaseField
    public int is_release;
    @DatabaseField
    public String submitter_id;
    @DatabaseField
    public int subject;
    @DatabaseField
    public int cost_time;
    @DatabaseField
    public String extension_field;
    @DatabaseField
    public String message_id;
    @DatabaseField
    public int is_excellent;
    @DatabaseField
    public int is_post_read;
    @DatabaseField
    public int is_all_post_read;
    public String feedback_type; // 意见反馈的类型
    public int is_red_flower;
    public HWContentStatus.HwMsgsEntity contentStatus;
    /**
     * Cache that setAttach_list fills and getAttach_list replaces on every successful parse.
     */
    private List<AttachDescription> attachList;
    /**
     * Set only by setSelectInfo; parsing send_info_json does not fill it.
     */
    private SelectInfo select_info;

    /**
     * Uses the object from setSelectInfo if one was given; otherwise it parses send_info_json
     * again on each call without storing the result, and returns null on DataParseError.
     */
    public SelectInfo getSelect_info() {
        // 如果已经解析过，则直接返回解析结果
        if (select_info != null)
            return select_info;
        try {// 反序列化
            return GsonUtil.fromJson(send_info_json, SelectInfo.class);
        } catch (DataParseError e) {
            e.printStackTrace();
            return null;
        }
    }
    public void setSelectInfo(SelectInfo selectInfo) {
        select_info=selectInfo;
        // Writes the JSON column as well, so the object and the stored text stay in step.
        send_info_json = GsonUtil.toJson(selectInfo);
    }

    public int getTotal_num() {
        // With a receivers value that splits into three ids, total_num becomes 3; with receivers
        // null, the last stored count is returned unchanged.
        if (receivers != null) {
            total_num = ConvertUtil.toInt((Object) ListUtils.splitToList(receivers).size());
        }
        return total_num;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }

    public boolean needShowDialog() {
        // The threshold is inclusive: a value of exactly 1000 from getNoReadNum already returns
        // true.
        return getNoReadNum() >= 1000;
    }

    public boolean maxNoticeReplyNum() {
        return getTotal_num() > MessageTheme.MAX_NOTICE_REPLY_NUM;
    }

    public int getNoReadNum() {
        // Subtracts the stored no_read_num from the receiver count, e.g. 5 receivers and
        // no_read_num 2 give 3.
        return getTotal_num() - no_read_num;
    }

    /**
     * 提交状态
     *
     * @return 如果返回空串，说明提交完成
     */
    @Override
    public String getSubmitId() {
        // An empty result means the item counts as finished, and any other result is its id. A
        // marked item with a message_id is finished whatever its type; type 8 is finished at
        // leave_status 2 or 3, and type 10 when is_all_post_read is 1. For example, type 8 with
        // leave_status 1 returns id.
        if (is_marking == 1 && !TextUtils.isEmpty(message_id)) {
            return "";
        }
        switch (message_type) {
            case 8:
                if (leave_status == 2 || leave_status == 3) {
                    return "";
                }
                break;
            case 10:
                if (is_all_post_read == 1) {
                    return "";
                }
                break;
        }
        return id;
    }

    /**
     * 接收者中尚未提交的人
     */
    public HashSet<String> getNoSubmitList() {
        HashSet<String> noSubmitList = new HashSet<>();
        // The set stays empty when either receivers or contentStatus is null. removeAll drops
        // every copy of each submitted id, and the HashSet merges any repeated receiver ids.
        if (receivers != null && contentStatus != null) {
            List<String> receiveList = ListUtils.splitToList(receivers);
            List<String> receivedList = ListUtils.splitToList(contentStatus.parent_ids);
            receiveList.removeAll(receivedList);
            noSubmitList.addAll(receiveList);
        }
        return noSubmitList;
    }

    /**
     * 显示阅读信息的文本
     */
    public SpannableStringBuilder getReadDetail() {
        StringBuilder nameBuilder = new StringBuilder();
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        List<String> readlist = getParentIds();
        // Returns null when no ids are stored, so callers must handle a missing text.
        if (readlist == null || readlist.size() == 0) return null;
        FriendDao friendDao = new FriendDao();
        Context context = UxinApplication.getContext();
        int size = readlist.size();
        int MAX_SIZE = 3;
        int i = 0;
        boolean isMore = false;
        for (String id : readlist) {
            // Only the first three ids are looked up. isMore is set only when a fourth id exists,
            // so exactly three ids give no "等N人" form. For example, five ids whose first three
            // names are A, B, C give "A、B、C等5人已阅读本通知".
            if (i >= MAX_SIZE) {
                isMore = true;
                break;
            }
            String name = friendDao.getRealNameById(context, id);
            // The counter rises before the empty-name check, so an id without a name still uses
            // one of the three slots.
            i++;
            if (TextUtils.isEmpty(name)) continue;
            nameBuilder.append(name + "、");
        }
        // Cuts off the trailing "、" left by the loop, so "A、B、" becomes "A、B".
        int index = nameBuilder.lastIndexOf("、");
        CharSequence nameStr = "";
        if (index != -1) {
            nameStr = nameBuilder.substring(0, index);
        } else {
            nameStr = nameBuilder.toString();
        }
        // Null also when none of the looked-up ids has a name.
        if (TextUtils.isEmpty(nameStr)) return null;
        builder.append(nameStr);
        int color = context.getResources().getColor(R.color.bjq_comment_user);
        // The colour span covers only the names, not the text appended after them.
        builder.setSpan(new ForegroundColorSpan(color), 0, nameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (isMore) {
            builder.append("等" + size + "人已阅读本通知");
        } else {
            builder.append("已阅读本通知");
        }
        return builder;
    }

    /**
     * In-memory lists that removeComment edits; neither is stored in the table.
     */
    public List<ThemeComment> commentList = new ArrayList<>();
    public List<ThemeLike> likeList = new ArrayList<>();

    public void setExtensionList(Map<String, String> extensionList) {
        // The map is stored as JSON text, and getExtensionList parses it back.
        extension_field = GsonUtil.toJson(extensionList);
    }

    /***
     * 拼接需要显示的内容
     */
    public String getContent() {
        // Builds a JSON object from the type title, the text and the parsed attachments. Extension
        // entries are added last, so an extension key named "subject", "content" or "url" replaces
        // the value set here.
        Map<String, Object> param = new ArrayMap<>();
        param.put("subject", MessageTypeHelper.getMessageTitle(message_type));
        param.put("content", text);
        // The list is read through getAttach_list, which parses attach_json.
        param.put("url", getAttach_list());
        if (extension_field != null) {
            Map<String, String> map = getExtensionList();
            if (map != null && map.size() > 0) {
                param.putAll(map);
            }
        }
        return GsonUtil.toJson(param);
    }

    /*** 作业用时显示 ***/
    public
    @NonNull
    String getCostTimeDes() {
        // cost_time is shown in minutes; zero or a negative value gives an empty string rather
        // than null.
        if (cost_time > 0) {
            return "作业用时:" + cost_time + "分钟";
        } else {
            return "";
        }
    }

    public void setAttach_list(List<AttachDescription> attachList) {
        // A null list is ignored, so the previous JSON and cache stay as they were.
        if (attachList != null) {
            this.attach_json = GsonUtil.toJson(attachList);
            this.attachList = attachList;
        }
    }

    public List<AttachDescription> getAttach_list() {
        // An empty column or a parse failure returns null; after a failure the earlier cache is
        // kept.
        if (!TextUtils.isEmpty(attach_json)) {
            try {
                TypeToken<List<AttachDescription>> type = new TypeToken<List<AttachDescription>>() {
                };
                attachList = new Gson().fromJson(attach_json, type.getType());
                return attachList;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 添加标记
     */
    public void addParentId(String parentId) {
        List<String> parent_ids = getParentIds();
        // An id that is already present is skipped, so each id is recorded once.
        if (ListUtils.isNotEmpty(parent_ids) && parent_ids.contains(parentId)) return;
        String newParentId = "";
        // Ids are joined with commas, e.g. parent_id "a" plus "b" becomes "a,b", and an empty
        // parent_id becomes just "b".
        if (TextUtils.isEmpty(parent_id)) {
            newParentId = parentId;
        } else {
            newParentId = parent_id + "," + parentId;
        }
        parent_id = newParentId;
    }

    /**
     * 获取所有标记的id
     */
    public List<String> getParentIds() {
        return ListUtils.splitToList(parent_id);
    }

    /**
     * @return 返回已审批
     */
    public SpannableStringBuilder getAcceptInfo() {
        // Produces text only for leave_status 1 or 2 with a receiver set. The output is the
        // receiver's name in colour, then ":已" and the description that LeaveInfoRegistry gives
        // for the status. It returns null if the name cannot be found.
        if (TextUtils.isEmpty(receiver_id) || (leave_status != 1 && leave_status != 2))
            return null;
        SpannableString spannableString = new SpannableString("");
        Context context = UxinApplication.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder(spannableString);
        int start = builder.length();
        int color = context.getResources().getColor(R.color.bjq_comment_user);
        if (!TextUtils.isEmpty(receiver_id)) {
            FriendDao friendDao = new FriendDao();
            String name = friendDao.getRealNameById(context, receiver_id);
            if (TextUtils.isEmpty(name)) return null;
            builder.append(name);
            builder.setSpan(new ForegroundColorSpan(color), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String info = LeaveInfoRegistry.getLeaveInfo(leave_status).des;
        builder.append(":" + "已" + info);
        return builder;
    }

    /**
     * @return 返回已驳回信息
     */
    public SpannableStringBuilder getRefuseInfo() {
        // Needs a non-empty sender_id and leave_status 2. The coloured name comes from
        // receiver_id; when receiver_id is empty, the result is only ":已驳回" with no name.
        if (TextUtils.isEmpty(sender_id) || leave_status != 2) return null;
        SpannableString spannableString = new SpannableString("");
        Context context = UxinApplication.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder(spannableString);
        int start = builder.length();
        int color = context.getResources().getColor(R.color.bjq_comment_user);
        if (!TextUtils.isEmpty(receiver_id)) {
            FriendDao friendDao = new FriendDao();
            String name = friendDao.getRealNameById(context, receiver_id);
            if (TextUtils.isEmpty(name)) return null;
            builder.append(name);
            builder.setSpan(new ForegroundColorSpan(color), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(":" + "已驳回");
        return builder;
    }
    /**
     * @return 返回已销假信息
     */
    public SpannableStringBuilder getReleaseInfo() {
        // Needs a sender, is_release 1 and leave_status 1; the coloured name here is the sender's,
        // and it returns null if that name cannot be found.
        if(TextUtils.isEmpty(sender_id)||is_release!=1||leave_status!=1){
            return null;
        }
        SpannableString spannableString = new SpannableString("");
        Context context = UxinApplication.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder(spannableString);
        int start = builder.length();
        int color = context.getResources().getColor(R.color.bjq_comment_user);
        if (!TextUtils.isEmpty(sender_id)) {
            FriendDao friendDao = new FriendDao();
            String name = friendDao.getRealNameById(context, sender_id);
            if (TextUtils.isEmpty(name)) return null;
            builder.append(name);
            builder.setSpan(new ForegroundColorSpan(color), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(":" + "已销假");
        return builder;
    }
    public boolean maxNoticeSendNum(){
        // False whenever setSelectInfo was never called, even if send_info_json holds data.
        if(select_info==null){
            return false;
        }else{
            return select_info.maxNoticeSendNum();
        }
    }

    @Override
    public void updateStatus() {
        // Once this sets is_marking, getSubmitId reports the item as finished whenever message_id
        // is not empty.
        is_marking = 1;
    }

    /**
     * 删除评论及其回复
     */
    public void removeComment(ThemeComment comment) {
        try {
            // Replies are entries whose relation_id equals the given comment_id. The loop runs
            // backwards so that a removal does not shift entries it has not yet visited. The
            // comment itself is removed last, matched by its equals. A failure such as a null
            // comment_id is caught and printed, and any removals done before it are kept.
            String comment_id = comment.comment_id;
            for (int i = commentList.size() - 1; i >= 0; i--) {
                String commentId = commentList.get(i).relation_id;
                if (comment_id.equals(commentId)) {
                    commentList.remove(i);
                }
            }
            commentList.remove(comment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, String> getExtensionList() {
        try {
            // Returns null when the column is null or the JSON cannot be parsed as a string map.
            if (extension_field != null)
                return GsonUtil.fromJson(extension_field,
                        new TypeToken<Map<String, String>>() {
                        }.getType());
        } catch (DataParseError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // A theme with a non-empty id equals the theme of the same id, whoever sent them.
        if (o instanceof MessageTheme) {
            MessageTheme theme = (MessageTheme) o;
            if (!TextUtils.isEmpty(id))
                return id.equals(theme.id);
        }
        // Used when o is not a MessageTheme or this theme's id is empty.
        return super.equals(o);
    }

}
