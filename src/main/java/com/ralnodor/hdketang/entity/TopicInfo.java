/*
 * TopicInfo holds one page of topics with its paging values: start, limit, total and has_more. It
 * turns the page's ids into an array or a comma-joined string, and it merges fresh comment and
 * like lists from TopicStatus entries into the matching topics. computeMemoryTime hands this
 * object and a flag to BjqRequestTime and returns what its invoke gives.
 */
package com.ralnodor.hdketang.entity;

import android.text.TextUtils;

import java.util.List;

public class TopicInfo {

    public String classId;

    public String countSql;

    public boolean has_more;

    public List<Topic> items;

    public int limit;

    public String maxUpdateTime;

    public String querySql;

    public int start;

    public int total;

    /**
     * True when items is null or empty, the exact opposite of hasContent.
     */
    public boolean checkEnd() {
        return !hasContent();
    }

    public BjqRequestTime computeMemoryTime(boolean filterLike) {
        return new BjqRequestTime(this, filterLike).invoke();
    }

    /**
     * Returns null when items is null and the ids in list order otherwise. If an item is null, the
     * catch returns the array filled up to that point, with nulls after it.
     */
    public String[] getIdArray() {
        String[] ids = null;
        try {
            if (items != null) {
                ids = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    ids[i] = items.get(i).id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Joins ids with commas, for example items "a" and "b" give "a,b". A null or empty items gives
     * "".
     */
    public String getIdList() {
        String params = "";
        try {
            if (items != null) {
                StringBuilder builder = new StringBuilder();
                for (Topic topic : items) {
                    builder.append(topic.id).append(",");
                }
                params = builder.toString();
                // Every id is followed by a comma, so this cuts the single trailing one; with no
                // items the string is empty and is left alone.
                if (!TextUtils.isEmpty(params) && params.lastIndexOf(",") != -1) {
                    params = params.substring(0, params.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    public boolean hasContent() {
        return items != null && !items.isEmpty();
    }

    /**
     * For each status, the first topic with the same id takes a copy of its comments and likes.
     * Comments replace the topic's totalComments contents and set replynum to their count; likes
     * replace plList and likenum. A null or empty list from the status leaves that part of the
     * topic unchanged. Returns true only if something was replaced.
     */
    public boolean updateStatus(List<TopicStatus> list) {
        boolean isModify = false;
        if (list != null && hasContent()) {
            int listSize = list.size();
            int itemsSize = items.size();
            Topic topic;
            TopicStatus topicStatus;
            for (int i = 0; i < listSize; i++) {
                topicStatus = list.get(i);
                for (int j = 0; j < itemsSize; j++) {
                    topic = items.get(j);
                    if (topic.id.equals(topicStatus.id)) {

                        if (topicStatus.commList != null && topicStatus.commList.size() > 0) {
                            isModify = true;
                            topic.replynum = 0;
                            // Clears the list held by the topic in place, so any list passed in
                            // earlier through setTotalComment changes as well.
                            topic.getTotalComment().clear();
                            topic.replynum = topicStatus.commList.size();

                            topic.getTotalComment().addAll(topicStatus.commList);
                        }
                        if (topicStatus.plList != null && topicStatus.plList.size() > 0) {
                            isModify = true;
                            topic.likenum = 0;
                            topic.plList.clear();
                            topic.likenum = topicStatus.plList.size();
                            topic.plList.addAll(topicStatus.plList);
                        }
                        // Stops at the first matching topic, so a duplicate id later in items is
                        // not updated.
                        break;
                    }
                }
            }
        }
        return isModify;
    }

}
