/*
 * TopicComment maps one row of bjq_topic_comment and links to its Topic through a foreign field.
 * childList holds direct replies in memory only; Topic.buildTotalComment flattens them, and
 * Topic.removeChild later drops replies by matching pid against the removed comment's id.
 * buildComment renders the commenter, the optional reply target and the text into one TextView,
 * with both names colored. Comments are equal when their ids are equal.
 */
package com.ralnodor.hdketang.entity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnodor.hdketang.R;

import java.util.List;

@DatabaseTable(tableName = "bjq_topic_comment")
public class TopicComment {

    /**
     * CREATE_TIME equals the createtime field name. TOPIC_ID matches the column ORMLite derives
     * for the foreign field topic, which is the field name followed by "_id".
     */
    public static final String CREATE_TIME = "createtime";

    public static final String TOPIC_ID = "topic_id";

    /**
     * Not annotated, so never stored; it holds only direct replies.
     */
    public List<TopicComment> childList;

    /**
     * 班级id
     */
    @DatabaseField
    public String classid;

    @DatabaseField
    public String classname;

    /**
     * 排序号
     */
    @DatabaseField
    public long comseq;

    /**
     * 评论内容
     */
    @DatabaseField
    public String content;

    /**
     * 创建时间
     */
    @DatabaseField
    public String createtime;

    /**
     * 年级id
     */
    @DatabaseField
    public String gradeid;

    /**
     * 年级名称
     */
    @DatabaseField
    public String gradename;

    /**
     * 评论id
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * 用户头像
     */
    @DatabaseField
    public String photourl;

    /**
     * 父评论id
     */
    @DatabaseField
    public String pid;

    @DatabaseField
    public String resourceid;

    /**
     * 被回复用户
     */
    @DatabaseField
    public String retruename;

    /**
     * 被回复用户名
     */
    @DatabaseField
    public String reusername;

    /**
     * 所属学校编号
     */
    @DatabaseField
    public String schoolid;

    @DatabaseField
    public String schoolname;

    /**
     * 评论来源类型
     */
    @DatabaseField
    public String source;

    /**
     * 所属话题
     */
    @DatabaseField(foreign = true)
    public Topic topic;

    /**
     * 用户真实姓名
     */
    @DatabaseField
    public String truename;

    /**
     * 评论用户
     */
    @DatabaseField
    public String username;

    /**
     * Builds "name回复target:content". For truename "Li", pid "p1", retruename "Wang" and content
     * "ok" the text is "Li回复Wang:ok", with "Li" colored at 0–2 and "Wang" at 4–8. An empty
     * truename leaves out the first name, and the reply part needs both pid and retruename.
     */
    public void buildComment(Context context, TextView tvComment) {
        SpannableString ss = new SpannableString("");
        SpannableStringBuilder ssb = new SpannableStringBuilder(ss);
        // The builder is empty here, so the first span starts at 0.
        int length = ssb.length();
        int data = context.getResources().getColor(R.color.bjq_comment_user);
        if (!TextUtils.isEmpty(this.truename)) {
            ssb.append(this.truename);
            ForegroundColorSpan what = new ForegroundColorSpan(data);
            ssb.setSpan(what, length, length + this.truename.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty(this.pid) && !TextUtils.isEmpty(this.retruename)) {
            ssb.append("回复");

            // Measured after "回复" is appended, so the second span covers only the target's name
            // and not the connector.
            length = ssb.length();
            ssb.append(this.retruename);
            ForegroundColorSpan what = new ForegroundColorSpan(data);
            ssb.setSpan(what, length, length + this.retruename.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ssb.append(":" + content);
        tvComment.setText(ssb);
    }

    /**
     * Compares ids only. Topic.removeChild relies on this through List.remove, so a different
     * instance with the same id is removed. A null id is caught and yields false.
     */
    @Override
    public boolean equals(Object o) {
        try {
            if (o instanceof TopicComment) {
                TopicComment topicComment = (TopicComment) o;
                return id.equals(topicComment.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
