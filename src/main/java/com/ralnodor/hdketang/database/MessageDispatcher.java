/*
 * Sorts a batch of downloaded messages by message_type into leave requests (8), notices (10),
 * homework (9), online homework (18) and previews (16). Type 6 system messages are handled by
 * flagging stored homework as reminded. collectMessages parses the messages and fills a
 * MessageBundle. handleMessages then saves each non-empty list, broadcasts a chat-tab tip for
 * leave requests, shows teacher notifications and records AppNewState entries. Both methods look
 * up the current user first, and a theme or homework item sent by that user is stored as already
 * read.
 */
package com.ralnodor.hdketang.database;

import android.content.Intent;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.AppNewState;
import com.ralnodor.hdketang.entity.ContentDetail;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.parser.HWContentParser;
import com.ralnodor.hdketang.parser.HomeworkContentParser;
import com.ralnodor.hdketang.parser.StudentHomeworkParser;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.NotificationHelper;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DataParseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageDispatcher {

    /**
     * Records an AppNewState row with code 1 through AppNewStateDao; handleMessages calls this
     * once per non-empty category, not once per message.
     */
    private void pushNewState(int type, int id) {
        AppNewState newState = new AppNewState();
        newState.setId(id);
        newState.setType(type);
        newState.setCode(1);
        new AppNewStateDao(UxinApplication.getContext()).save(newState);
    }

    /**
     * Builds one parsed object per message and groups them; types other than 6, 8, 9, 10, 16 and
     * 18 are skipped. A DataParseError or runtime exception from any parser is printed and
     * rethrown, so one unparsable message fails the whole batch, while errors in type 6 handling
     * are caught per message. user.getUserId() is evaluated outside isSameId's try, so if
     * getCurrentUser returns null, types 8, 9 and 10 throw.
     */
    public MessageBundle collectMessages(List<Message> messages) throws DataParseError {
        MessageBundle bundle = new MessageBundle();
        try {
            User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
            List<HWContent> homeworkList = new ArrayList<>();
            List<HWContent> onlineHomeworkList = new ArrayList<>();
            List<HWContent> previewHomeworkList = new ArrayList<>();
            List<MessageTheme> leaveThemes = new ArrayList<>();
            List<MessageTheme> noticeThemes = new ArrayList<>();

            for (Message message : messages) {

                // Leave request: the parsed HWContent only supplies text and attachments; the rest
                // of the theme is copied from the message envelope.
                if (message.getMessage_type() == 8) {
                    HWContent tmpHW = new HWContentParser()
                            .parseHWContent(message.getContent());

                    MessageTheme lt = new MessageTheme();
                    lt.message_type = 8;
                    lt.id = message.message_id;
                    lt.text = tmpHW.text;
                    lt.setAttach_list(tmpHW.getAttach_list());
                    lt.create_at = message.created_at;
                    lt.sender_id = message.sender_id;
                    lt.subject = message.subject;
                    lt.receivers = message.receivers;
                    lt.receiver_id = message.receiver_id;
                    // The leave period travels as a serialized map in extension_field; when the
                    // message has no ContentDetail the map stays empty but is still serialized.
                    Map<String, Object> extmap = new HashMap<String, Object>();
                    ContentDetail details = message.getContentDetail();
                    if (details != null) {
                        extmap.put("leavestarttime", details.leavestarttime);
                        extmap.put("leaveendtime", details.leaveendtime);
                    }
                    lt.extension_field = DateUtil2.mapToString(extmap);

                    // A leave request the current user sent themselves is pre-marked as read so it
                    // does not count as new.
                    if (isSameId(message.sender_id, user.getUserId())) {
                        lt.is_read = 1;
                    }

                    leaveThemes.add(lt);
                } else if (message.getMessage_type() == 10) {
                    HWContent tmpHW = new HWContentParser()
                            .parseHWContent(message.getContent());

                    MessageTheme lt = new MessageTheme();
                    lt.message_type = 10;
                    lt.id = message.message_id;
                    lt.text = tmpHW.text;
                    lt.setAttach_list(tmpHW.getAttach_list());
                    lt.create_at = message.created_at;
                    lt.sender_id = message.sender_id;
                    lt.subject = message.subject;
                    lt.receivers = message.receivers;
                    lt.receiver_id = message.receiver_id;

                    if (isSameId(message.sender_id, user.getUserId())) {
                        lt.is_read = 1;
                    }
                    noticeThemes.add(lt);
                } else if (message.getMessage_type() == 9) {
                    HWContent tmpHW = new HWContentParser()
                            .parseHWContent(message.getContent());
                    tmpHW.message_type = message.getMessage_type();
                    tmpHW.setMessage_id(message.getMessage_id());
                    tmpHW.setCreate_at(message.getCreated_at());
                    tmpHW.setSender_id(message.getSender_id());
                    tmpHW.receiver_id = message.receiver_id;
                    tmpHW.subject = message.subject;
                    tmpHW.receivers = message.receivers;

                    if (isSameId(message.sender_id, user.getUserId())) {
                        tmpHW.is_read = 1;
                    }

                    homeworkList.add(tmpHW);
                } else if (message.getMessage_type() == 18) {
                    HWContent tmpHW = new HomeworkContentParser()
                            .parseHomeworkContent(message.getContent());
                    tmpHW.message_type = 18;
                    tmpHW.setMessage_id(message.getMessage_id());
                    tmpHW.setCreate_at(message.getCreated_at());
                    tmpHW.setSender_id(message.getSender_id());
                    tmpHW.receiver_id = message.receiver_id;
                    tmpHW.receivers = message.receivers;

                    onlineHomeworkList.add(tmpHW);
                } else if (message.getMessage_type() == 16) {
                    HWContent tmpHW = new StudentHomeworkParser()
                            .parseStudentHomework(message.getContent());
                    tmpHW.message_type = 16;
                    tmpHW.setMessage_id(message.getMessage_id());
                    tmpHW.setCreate_at(message.getCreated_at());
                    tmpHW.setSender_id(message.getSender_id());
                    tmpHW.receiver_id = message.receiver_id;
                    tmpHW.receivers = message.receivers;

                    previewHomeworkList.add(tmpHW);
                } else if (message.getMessage_type() == 6) {// 系统消息处理作业催交
                    try {
                        JSONObject jsonObjectMessage = new JSONObject(message.getContent());
                        if (jsonObjectMessage.has("json_text")) {
                            JSONObject jsonObject = new JSONObject(jsonObjectMessage.getString("json_text"));
                            if (jsonObject.has("sub_type") && jsonObject.getInt("sub_type") == 9 && jsonObject.has("remindid")) {
                                String homeWorkId = jsonObject.getString("remindid");
                                HWContent hwContent = new HwContentRepository().getByMessageId(homeWorkId);
                                if (hwContent != null) {
                                    hwContent.is_cuijiao = 1;
                                    AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, hwContent);
                                }
                            }
                        } else {
                            if (jsonObjectMessage.has("sub_type") && jsonObjectMessage.getInt("sub_type") == 9 && jsonObjectMessage.has("remindid")) {
                                String homeWorkId = jsonObjectMessage.getString("remindid");
                                HWContent hwContent = new HwContentRepository().getByMessageId(homeWorkId);
                                if (hwContent != null) {
                                    hwContent.is_cuijiao = 1;
                                    AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, hwContent);
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The setters replace the bundle's default empty lists, so each getter returns a
            // non-null list, possibly empty.
            bundle.setLeaveThemes(leaveThemes);
            bundle.setNoticeThemes(noticeThemes);
            bundle.setHomeworkList(homeworkList);
            bundle.setOnlineHomeworkList(onlineHomeworkList);
            bundle.setPreviewHomeworkList(previewHomeworkList);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return bundle;
    }

    /**
     * Holds the five categorized lists produced by collectMessages. As a non-static inner class it
     * can only be created through a MessageDispatcher instance.
     */
    public class MessageBundle {
        List<HWContent> homeworkList = new ArrayList<>();//作业列表
        List<HWContent> onlineHomeworkList = new ArrayList<>();//在线作业列表
        List<HWContent> previewHomeworkList = new ArrayList<>();//预习列表
        List<MessageTheme> leaveThemes = new ArrayList<>();//请假列表
        List<MessageTheme> noticeThemes = new ArrayList<>();//通知列表

        public List<HWContent> getHomeworkList() {
            return homeworkList;
        }

        public void setHomeworkList(List<HWContent> homeworkList) {
            this.homeworkList = homeworkList;
        }

        public List<HWContent> getOnlineHomeworkList() {
            return onlineHomeworkList;
        }

        public void setOnlineHomeworkList(List<HWContent> onlineHomeworkList) {
            this.onlineHomeworkList = onlineHomeworkList;
        }

        public List<HWContent> getPreviewHomeworkList() {
            return previewHomeworkList;
        }

        public void setPreviewHomeworkList(List<HWContent> previewHomeworkList) {
            this.previewHomeworkList = previewHomeworkList;
        }

        public List<MessageTheme> getLeaveThemes() {
            return leaveThemes;
        }

        public void setLeaveThemes(List<MessageTheme> leaveThemes) {
            this.leaveThemes = leaveThemes;
        }

        public List<MessageTheme> getNoticeThemes() {
            return noticeThemes;
        }

        public void setNoticeThemes(List<MessageTheme> noticeThemes) {
            this.noticeThemes = noticeThemes;
        }
    }

    /**
     * Compares the two ids after passing both through DateUtil2.normalize; any exception while
     * doing so counts as a mismatch, so the item stays unread.
     */
    private boolean isSameId(String senderId, String userId) {
        try {
            return DateUtil2.normalize(senderId).equals(DateUtil2.normalize(userId));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 广播聊天业务标签的新消息提示
     *
     * @param type 消息类型
     * @param num  新消息条数
     */
    public void sendChatTabTip(int type, int num) {
        // Failures in building or sending the broadcast are only logged, so callers never see an
        // exception from here.
        try {
            Intent intent = new Intent("show_chat_business_tabtip");
            intent.putExtra("type", type);//消息类型
            intent.putExtra("num", num);//新消息条数
            UxinApplication.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists the categories of one batch in a fixed order: leave requests, notices, homework,
     * online homework, previews. It returns false when the batch fails to parse or when saving
     * leave requests fails, and later categories are then not processed. After each category dbRet
     * is set to true again, so save results for the other four categories do not reach the caller.
     * isSupportDynamic only controls whether those four are written; their new-state records are
     * pushed either way.
     */
    public boolean handleMessages(List<Message> messages, boolean isSupportDynamic) {
        boolean dbRet = false;

        User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());

        try {

            MessageBundle bundle = this.collectMessages(messages);
            if (bundle.getLeaveThemes().size() > 0) {
                // 写入数据库
                dbRet = new MessageThemeDao().submitThemes(bundle.getLeaveThemes());
                if (!dbRet) {
                    return false;
                }
                // Leave requests always raise the chat-tab tip with the count of themes saved,
                // e.g. three type 8 messages give num 3.
                sendChatTabTip(8, bundle.getLeaveThemes().size());

                // Teachers also get one system notification per type 8 message in the input list.
                if (user.isTeacher()) {
                    for (Message message : messages) {
                        if (8 == message.getMessage_type()) {
                            //发送教师消息通知
                            new NotificationHelper().showNotification(UxinApplication.getContext(), message);
                        }
                    }
                }
            }
            dbRet = true;

            if (bundle.getNoticeThemes().size() > 0) {
                if (isSupportDynamic) {
                    //写入数据库
                    dbRet = new MessageThemeDao().submitThemes(bundle.getNoticeThemes());
                }

                // Each theme overwrites isFromTeacher, so only the last theme's sender decides:
                // with a theme from another user followed by one from the teacher, no new-state
                // record is pushed.
                boolean isFromTeacher = false;
                if (user.isTeacher()) {// 如果是教师相关账号
                    for (MessageTheme mt : bundle.getNoticeThemes()) {
                        if (user.getUserId() != null) {
                            // 消息发送者是本人时，不产生新状态ID
                            isFromTeacher = user.getUserId().equals(mt.sender_id);
                        }
                    }
                }

                // The notice new-state record is created unless that deciding sender is the
                // current user.
                if (!isFromTeacher) {
                    //产生新状态ID
                    pushNewState(10, AppNewState.TYPE_NOTICE);
                }
            }
            dbRet = true;

            if (bundle.getHomeworkList().size() > 0) {
                if (isSupportDynamic) {
                    //写入数据库
                    dbRet = new HwContentRepository().saveOrUpdateList(bundle.getHomeworkList());
                }

                // Same sender check as for notices, applied to homework items; again only the last
                // item's sender counts.
                boolean isFromTeacher = false;
                if (user.isTeacher()) {// 如果是教师相关账号
                    for (HWContent hwc : bundle.getHomeworkList()) {
                        if (user.getUserId() != null) {
                            isFromTeacher = user.getUserId().equals(hwc.sender_id);
                        }
                    }
                }

                if (!isFromTeacher) {
                    pushNewState(9, AppNewState.TYPE_HOMEWORK);
                }
            }
            dbRet = true;

            // Online homework and previews push a new-state record whenever their list is
            // non-empty, with no sender check.
            if (bundle.getOnlineHomeworkList().size() > 0) {
                if (isSupportDynamic) {
                    dbRet = new HwContentRepository().saveOrUpdateList(bundle.getOnlineHomeworkList());
                }

                pushNewState(18, AppNewState.TYPE_ONLINE_HOMEWORK);
            }
            dbRet = true;

            if (bundle.getPreviewHomeworkList().size() > 0) {
                if (isSupportDynamic) {
                    dbRet = new HwContentRepository().saveOrUpdateList(bundle.getPreviewHomeworkList());
                }

                pushNewState(16, AppNewState.TYPE_PREVIEW_HOMEWORK);
            }
            dbRet = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbRet;
    }

}
