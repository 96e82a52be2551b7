/*
 * Caches class discussion topics with their comments, likes and attachments in the local ORM
 * database, using the AppDatabase singleton and the user current when the DAO is built. Saving
 * writes topics before their comments and likes, after pointing each child back at its topic.
 * Loading reads topics newest first, merges the stored child collections into the topic's lists
 * and parses the attachment JSON. The delete methods remove a topic's comments and likes before
 * the topic rows, and each class is capped at 500 topics by trimming the oldest.
 */
package com.ralnodor.hdketang.database;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.entity.TopicComment;
import com.ralnodor.hdketang.entity.TopicInfo;
import com.ralnodor.hdketang.entity.TopicLike;
import com.ralnodor.hdketang.entity.TopicStatus;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopicDao {

    private AppDatabase database = AppDatabase.getInstance(UxinApplication.getContext());

    /**
     * Captured once at construction; the group-building filters compare against this user's
     * register name.
     */
    private User currentUser = UserDbUtil.getCurrentUser(UxinApplication.getContext());

    /**
     * Returns the newest createtime across all comments and likes of the given topics, or null
     * when there are none or a query fails.
     */
    private String queryLatestCreateTime(String[] topicIds) {
        String maxStrTime = null;

        TopicComment maxComment = null;
        TopicLike maxLike = null;

        QueryBuilder<TopicComment, String> commentsQueryBuilder = database.queryBuilder(TopicComment.class);
        try {
            commentsQueryBuilder.where().in("topic_id", (Object[]) topicIds);
            // Selects only createtime ordered descending, so the first row carries the largest
            // comment time.
            maxComment = commentsQueryBuilder.selectColumns("createtime").orderBy("createtime", false).queryForFirst();

            QueryBuilder<TopicLike, String> likeQuery = database.queryBuilder(TopicLike.class);
            likeQuery.where().in("topic_id", (Object[]) topicIds);
            maxLike = likeQuery.selectColumns("createtime").orderBy("createtime", false).queryForFirst();

            if (maxComment != null && maxLike != null) {
                String commentTime = maxComment.createtime;
                String likeTime = maxLike.createtime;

                if (commentTime != null && likeTime != null) {
                    // Picks the larger of the two strings by lexical comparison; when one side has
                    // a null time the other is used.
                    maxStrTime = commentTime.compareTo(likeTime) > 0 ? commentTime : likeTime;
                } else {
                    maxStrTime = commentTime != null ? commentTime : likeTime;
                }

            } else if (maxComment != null) {
                maxStrTime = maxComment.createtime;
            } else if (maxLike != null) {
                maxStrTime = maxLike.createtime;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return maxStrTime;
    }

    private Topic queryTopicById(String id) {
        Topic topic = null;

        QueryBuilder<Topic, String> builder = database.queryBuilder(Topic.class);
        try {
            builder.where().eq("id", id);
            List<Topic> topics = builder.limit(1).query();
            // An empty result makes get(0) throw, which is caught, so a missing topic yields null.
            topic = topics.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return topic;
    }

    public int deleteTopic(Topic topic) {
        int affectCount;
        try {
            // Comments and likes are removed first; the topic row is deleted last and its count is
            // returned, or -1 if any step throws SQLException.
            DeleteBuilder<TopicComment, String> commentDeleteBuilder = database.getDao(TopicComment.class).deleteBuilder();
            commentDeleteBuilder.where()
                    .eq("topic_id", topic.id);
            commentDeleteBuilder.delete();

            DeleteBuilder<TopicLike, String> likeDeleteBuilder = database.getDao(TopicLike.class).deleteBuilder();
            likeDeleteBuilder.where()
                    .eq("topic_id", topic.id);
            likeDeleteBuilder.delete();


            DeleteBuilder<Topic, String> deleteBuilder = database.getDao(Topic.class).deleteBuilder();
            deleteBuilder.where()
                    .eq("id", topic.id);
            affectCount = database.delete(Topic.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
            affectCount = -1;
        }


        return affectCount;
    }

    public int deleteComment(TopicComment comment) {
        return database.delete(TopicComment.class, comment);
    }

    public int insertLike(TopicLike like) {
        return database.insert(TopicLike.class, like);
    }

    /**
     * Deletes the stored row of this like (matched on its id). Returns the rows deleted.
     */
    public int deleteLike(TopicLike like) {
        return database.delete(TopicLike.class, like);
    }

    /**
     * Loads every topic of the class, newest first, limited to the current user's posts when
     * isGroupBuilding is set.
     */
    public TopicInfo queryTopicInfo(boolean isGroupBuilding, String classId) {
        TopicInfo info = new TopicInfo();
        QueryBuilder<Topic, String> queryBuilder = database.queryBuilder(Topic.class);
        try {
            Where<Topic, String> where = queryBuilder.where();
            where.eq("classid", classId);
            if (isGroupBuilding) {
                where.and().eq("username", currentUser.getRegisterName());
            }

            List<Topic> topics = queryBuilder.orderBy("createtime", false).query();

            if (topics != null && topics.size() > 0) {
                for (Topic topic : topics) {
                    // Appends the comments stored with the topic to whatever comment list it
                    // already holds.
                    List<TopicComment> totalComment = topic.getTotalComment();
                    if (totalComment == null) {
                        totalComment = new ArrayList<>();
                    }
                    totalComment.addAll(topic.dbComments);
                    topic.setTotalComment(totalComment);

                    List<TopicLike> topicLikes = topic.plList;
                    if (topicLikes == null) {
                        topicLikes = new ArrayList<>();
                    }
                    topicLikes.addAll(topic.dbLikes);
                    topic.plList = topicLikes;

                    Type type = new TypeToken<List<TopicAttach>>() {
                    }.getType();
                    // Attachments are stored as JSON text and parsed back into cattList here; a
                    // DataParseError ends the loop before info.items is set, so the returned info
                    // is empty.
                    topic.cattList = GsonUtil.fromJson(topic.attachListJson, type);

                }
                info.items = topics;
                // Computed over the ids of all loaded topics.
                info.maxUpdateTime = queryLatestCreateTime(info.getIdArray());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DataParseError dataParseError) {
            dataParseError.printStackTrace();
        }

        return info;
    }

    /**
     * Works like queryTopicInfo but returns one page of 30 topics and also sets the reply and like
     * counts from the merged lists.
     */
    public TopicInfo queryTopicInfoPage(boolean isGroupBuilding, String classId, TopicInfo lastTopicInfo) {
        TopicInfo info = new TopicInfo();
        QueryBuilder<Topic, String> queryBuilder = database.queryBuilder(Topic.class);
        try {
            Where<Topic, String> where = queryBuilder.where();
            where.eq("classid", classId);
            if (isGroupBuilding) {
                where.and().eq("username", currentUser.getRegisterName());
            }
            int startIndex = 0;
            // The offset equals the number of topics already held by lastTopicInfo; with 30 held
            // this fetches the 31st to 60th newest topics, and with null it starts at the newest.
            if(lastTopicInfo != null && lastTopicInfo.items != null) {
                startIndex = lastTopicInfo.items.size();
            }
            int pageSize = 30;
            queryBuilder.limit((long) pageSize).offset((long) startIndex);

            List<Topic> topics = queryBuilder.orderBy("createtime", false).query();

            if (topics != null && topics.size() > 0) {
                for (Topic topic : topics) {
                    List<TopicComment> totalComment = topic.getTotalComment();
                    if (totalComment == null) {
                        totalComment = new ArrayList<>();
                    }
                    totalComment.addAll(topic.dbComments);
                    topic.setTotalComment(totalComment);
                    // replynum and likenum reflect the merged list sizes, so 2 existing plus 3
                    // stored comments gives replynum 5.
                    topic.replynum = totalComment.size();
                    List<TopicLike> topicLikes = topic.plList;
                    if (topicLikes == null) {
                        topicLikes = new ArrayList<>();
                    }
                    topicLikes.addAll(topic.dbLikes);
                    topic.plList = topicLikes;
                    topic.likenum = topicLikes.size();
                    Type type = new TypeToken<List<TopicAttach>>() {
                    }.getType();
                    topic.cattList = GsonUtil.fromJson(topic.attachListJson, type);

                }
                info.items = topics;
                info.maxUpdateTime = queryLatestCreateTime(info.getIdArray());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DataParseError dataParseError) {
            dataParseError.printStackTrace();
        }

        return info;
    }

    /**
     * Keeps the class's topics whose createtime is among its 500 newest createtime values and
     * deletes the rest along with their comments and likes. Because matching is by createtime,
     * every topic that shares a kept time survives.
     */
    public void trimTopics(String classId, int count) {
        try {
            int maxAllow = 500;
            QueryBuilder<Topic, String> queryBuilder = database.queryBuilder(Topic.class);
            queryBuilder.where()
                    .eq("classid", classId);
            // This subquery yields the newest 500 createtime values of the class.
            queryBuilder.selectColumns("createtime").limit(maxAllow).orderBy("createtime", false);


            QueryBuilder<Topic, String> trimmedIds = database.queryBuilder(Topic.class);
            trimmedIds.selectColumns("id").where()
                    .notIn("createtime", queryBuilder)
                    .and()
                    .eq("classid", classId);
            // Child rows go first because the id subquery is evaluated at delete time; once the
            // topics were gone it would match nothing and their comments and likes would remain.
            deleteCommentsAndLikes(trimmedIds);

            DeleteBuilder<Topic, String> deleteBuilder = database.getDao(Topic.class).deleteBuilder();
            deleteBuilder.where()
                    .notIn("createtime", queryBuilder)
                    .and()
                    .eq("classid", classId);

            database.delete(Topic.class, deleteBuilder);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Deletes the comments and likes of the topics whose ids the query selects. */
    private void deleteCommentsAndLikes(QueryBuilder<Topic, String> topicIds) throws SQLException {
        DeleteBuilder<TopicComment, String> commentDeleteBuilder = database.getDao(TopicComment.class).deleteBuilder();
        commentDeleteBuilder.where().in("topic_id", topicIds);
        commentDeleteBuilder.delete();
        DeleteBuilder<TopicLike, String> likeDeleteBuilder = database.getDao(TopicLike.class).deleteBuilder();
        likeDeleteBuilder.where().in("topic_id", topicIds);
        likeDeleteBuilder.delete();
    }

    /**
     * Writes the topics first, then each topic's comments and likes with their topic link set so
     * the child rows carry the topic reference.
     */
    public void saveTopics(String classId, List<Topic> topics) {
        if (topics == null || topics.size() == 0) {
            return;
        }

        database.insertOrUpdate(Topic.class, topics);

        for (Topic topic : topics) {

            List<TopicComment> totalComments = topic.getTotalComment();
            if (totalComments != null) {
                for (TopicComment comment : totalComments) {
                    comment.topic = topic;
                }
            }

            database.insertOrUpdate(TopicComment.class, totalComments);

            if (topic.plList != null) {
                for (TopicLike like : topic.plList) {
                    like.topic = topic;
                }
            }
            database.insertOrUpdate(TopicLike.class, topic.plList);

        }
    }

    /**
     * Adds fresh comments and likes to topics already stored; statuses whose topic is not in the
     * database are skipped.
     */
    public void saveTopicStatuses(List<TopicStatus> statuses) {

        if (statuses == null || statuses.size() == 0) {
            return;
        }


        for (TopicStatus status : statuses) {
            Topic topic = queryTopicById(status.id);
            if (topic != null) {
                for (TopicComment item : status.commList) {
                    item.topic = topic;
                }
                database.insertOrUpdate(TopicComment.class, status.commList);

                for (TopicLike item : status.plList) {
                    item.topic = topic;
                }
                database.insertOrUpdate(TopicLike.class, status.plList);
            }
        }
    }

    /**
     * Returns true when the class had more than 500 topics and was trimmed.
     */
    public boolean trimExcess(String classId) {
        boolean trimmed = false;
        //判断该班讨论是否超过500条
        boolean isOverLimit = isOverLimit(classId);

        if (isOverLimit) {
            trimTopics(classId, 500);
            trimmed = true;
        }
        return trimmed;
    }

    public int insertComment(TopicComment comment) {
        return database.insert(TopicComment.class, comment);
    }

    public boolean isOverLimit(String classId) {
        boolean isOverLimit = true;

        QueryBuilder<Topic, String> queryBuilder = database.queryBuilder(Topic.class);
        try {
            long count = queryBuilder.where().eq("classid", classId)
                    .countOf();

            // For example, 501 topics gives true and 500 gives false; a failed query leaves the
            // default true, which makes trimExcess trim.
            isOverLimit = count > 500;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isOverLimit;
    }

    /**
     * Deletes every topic of the class, removing their comments and likes first through the id
     * subquery.
     */
    public void deleteByClass(String classId) {
        DeleteBuilder<Topic, String> deleteBuilder = database.getDao(Topic.class).deleteBuilder();
        try {
            QueryBuilder<Topic, String> classTopicIds = database.queryBuilder(Topic.class);
            classTopicIds.selectColumns("id").where().eq("classid", classId);
            deleteCommentsAndLikes(classTopicIds);

            deleteBuilder.where().eq("classid", classId);
            database.delete(Topic.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String queryLatestTime(String classId) {
        TopicInfo info = queryInfoByClass(classId);
        // Returns null when the class has no stored topics; otherwise takes bDate from
        // computeMemoryTime(true) on the first page.
        return info != null && info.hasContent() ? info.computeMemoryTime(true).bDate : null;
    }


    public TopicInfo queryInfoByClass(String classId) {
        // Returns only the newest page of 30 topics, with no user filter.
        return queryTopicInfoPage(false, classId, null);
    }

    public Topic queryFirstTopic(String classId) {
        TopicInfo info = queryInfoByClass(classId);
        // Returns the newest topic of the class, or null when none is stored.
        return info != null && info.hasContent() ? info.items.get(0) : null;
    }
}
