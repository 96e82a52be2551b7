/*
 * TopicLike maps one row of bjq_topic_like, linked to its Topic through a foreign field.
 * Topic.addClickablePart reads truename from each like to build the liker line. Likes are equal
 * when their ids are equal.
 */
package com.ralnodor.hdketang.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "bjq_topic_like")
public class TopicLike {

    /**
     * CREATE_TIME equals the createtime field name. TOPIC_ID is the column ORMLite derives for the
     * foreign field topic.
     */
    public static final String CREATE_TIME = "createtime";

    public static final String TOPIC_ID = "topic_id";

    /**
     * 创建时间
     */
    @DatabaseField
    public String createtime;

    /**
     * 赞id
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * 头像地址
     */
    @DatabaseField
    public String photourl;

    @DatabaseField
    public String resourceid;

    @DatabaseField
    public String source;

    /**
     * 所属话题
     */
    @DatabaseField(foreign = true)
    public Topic topic;

    /**
     * 真实名字
     */
    @DatabaseField
    public String truename;

    /**
     * 赞用户id
     */
    @DatabaseField
    public String username;

    /**
     * Equality rests on id alone. A null id throws inside the try and ends as false; hashCode is
     * not overridden, so hashed collections still see distinct instances.
     */
    @Override
    public boolean equals(Object o) {
        try {
            if (o instanceof TopicLike) {

                TopicLike topicComment = (TopicLike) o;
                return id.equals(topicComment.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
