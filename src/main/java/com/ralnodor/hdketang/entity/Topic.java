/*
 * Topic maps one row of the bjq_topic table through ORMLite and also carries lists that exist only
 * in memory: attachments, top-level comments, likes and a flattened comment list.
 * buildTotalComment fills the flattened list from commList and each comment's direct childList.
 * TopicInfo.updateStatus and removeChild then change that list in place, and getTotalComment hands
 * it out. setLikeUsers renders plList into a TextView through addClickablePart. Topics are equal
 * and hashed by id, and they sort by comparing createtime strings.
 */
package com.ralnodor.hdketang.entity;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralnodor.hdketang.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "bjq_topic")
public class Topic implements Comparable {

    /**
     * These four constants equal the names of the classid, createtime, id and username fields,
     * which ORMLite uses as column names when no columnName is given.
     */
    public static final String CLASS_ID = "classid";

    public static final String CREATE_TIME = "createtime";

    public static final String ID = "id";

    public static final String USER_NAME = "username";

    /**
     * Stored as one string column; cattList next to it has no annotation, so it is never
     * persisted.
     */
    @DatabaseField
    public String attachListJson;

    public List<TopicAttach> cattList;

    @DatabaseField
    public String classid;

    @DatabaseField
    public String classname;

    public List<TopicComment> commList;

    @DatabaseField
    public String content;

    @DatabaseField
    public String createtime;

    /**
     * With eager set to false, ORMLite loads these comment rows only when the collection is
     * iterated, not when the topic is read.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<TopicComment> dbComments;

    @ForeignCollectionField(eager = false)
    public ForeignCollection<TopicLike> dbLikes;

    public boolean empty = false;

    @DatabaseField(id = true)
    public String id;

    public boolean isnet = false;

    @DatabaseField
    public int likenum;

    @DatabaseField
    public String photourl;

    /**
     * Starts as an empty list, so updateStatus can clear and refill it without a null check;
     * setLikeUsers still checks for null in case a caller assigns null.
     */
    public List<TopicLike> plList = new ArrayList<TopicLike>();

    @DatabaseField
    public int readnum;

    @DatabaseField
    public int replynum;

    @DatabaseField
    public String schoolid;

    @DatabaseField
    public String schoolname;

    @DatabaseField
    public String truename;
    @DatabaseField
    public String username;
    /**
     * Starts empty and is replaced by buildTotalComment or setTotalComment; getTotalComment
     * returns this same instance, so callers mutate it directly.
     */
    private List<TopicComment> totalComments = new ArrayList<TopicComment>();

    /**
     * Lists the names of up to ten likes, taken from the end of plList backwards. For likes A, B,
     * C it gives "C、B、A已点赞"; for 12 likes it gives the last ten names, then "...等12个人已点赞". Only
     * the names are colored.
     */
    private SpannableStringBuilder addClickablePart(Context context) {
        StringBuilder sb = new StringBuilder();
        int size = plList.size();
        if (size > 10) size = 10;
        for (int i = 0; i < size; i++) {
            // Walks from the last entry, so the newest-appended likes come first.
            int index = plList.size() - 1 - i;
            TopicLike topicLike = plList.get(index);
            sb.append(topicLike.truename + "、");
        }
        // Cuts the trailing "、" that follows every appended name.
        int lastIndexOf = sb.lastIndexOf("、");
        String prex = "";
        if (!TextUtils.isEmpty(sb.toString())) if (lastIndexOf != -1) prex = sb.substring(
                0,
                lastIndexOf).toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder("");
        ssb.append(prex);
        if (plList.size() > 10) ssb.append("..." + "等" + plList.size() + "个人已点赞");
        else ssb.append("已点赞");
        int data = context.getResources().getColor(R.color.bjq_comment_user);
        ForegroundColorSpan what = new ForegroundColorSpan(data);
        // When there are no names, prex is empty and the span covers 0..0, so nothing is colored.
        ssb.setSpan(what, 0, prex.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * commList must not be null. Only one level of replies is flattened; replies held in a child's
     * own childList are not added.
     */
    public void buildTotalComment() {
        totalComments = new ArrayList<TopicComment>();
        for (TopicComment comment : commList) {
            totalComments.add(comment);
            if (comment.childList == null) continue;
            for (TopicComment child : comment.childList) {
                totalComments.add(child);
            }

        }
    }

    /**
     * Orders by plain string comparison of createtime, so the result is chronological only if
     * every timestamp has the same fixed-width format. It returns -1 when the argument is not a
     * Topic, or when comparison throws because a createtime is null.
     */
    @Override
    public int compareTo(Object another) {
        try {
            if (another instanceof Topic) {
                Topic topic = (Topic) another;
                return createtime.compareTo(topic.createtime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Matches on id alone. A null id on this object throws inside the try, and the catch turns
     * that into false.
     */
    @Override
    public boolean equals(Object o) {
        try {
            if (o instanceof Topic) {
                Topic topic = (Topic) o;
                return id.equals(topic.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same id as equals, so topics with equal ids share a hash bucket; a null id hashes
     * to 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public List<TopicComment> getTotalComment() {
        return totalComments;
    }

    /**
     * First removes the entry equal to deleteChild by id, then every entry whose pid is the
     * deleted id. Only direct replies go, so a reply to one of those replies stays in the list.
     */
    public void removeChild(TopicComment deleteChild) {
        totalComments.remove(deleteChild);
        Iterator<TopicComment> iterator = totalComments.iterator();
        while (iterator.hasNext()) {
            TopicComment next = iterator.next();
            if (!TextUtils.isEmpty(next.pid) && next.pid.equals(deleteChild.id)) {
                iterator.remove();
            }
        }
    }

    /**
     * The line is shown only when likenum is positive and plList has entries. Otherwise the view
     * is hidden and its text cleared, so a recycled view does not keep another topic's likes.
     */
    public void setLikeUsers(Context context, TextView tv_like_user) {
        if (likenum > 0 && plList != null && !plList.isEmpty()) {
            tv_like_user.setVisibility(View.VISIBLE);
            tv_like_user.setFocusable(false);
            tv_like_user.setLongClickable(false);
            tv_like_user.setText(addClickablePart(context), TextView.BufferType.SPANNABLE);
        } else {
            tv_like_user.setVisibility(View.GONE);
            tv_like_user.setText("");
        }

    }

    /**
     * Keeps the caller's list instance, so later removeChild and updateStatus calls change that
     * list too.
     */
    public void setTotalComment(List<TopicComment> totalComments) {
        this.totalComments = totalComments;
    }
}
