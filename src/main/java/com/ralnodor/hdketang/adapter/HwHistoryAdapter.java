/*
 * Binds each HWContent to an item_hw_history row, with a teacher or a student layout fixed at
 * construction from the current user. bindView fills the subject header, send time, text and end
 * time, and splits the attachments into a picture grid and a voice grid. It then sets the status
 * text and the accept and reply buttons, and last the corner status icon. The small format and
 * build helpers produce the strings and colored spans it shows. Attachment clicks go to the
 * HomeworkItemListener. Accept, reply and content-area clicks also go there, carrying the row's
 * HWContent.
 */
package com.ralnodor.hdketang.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.callback.HomeworkItemListener;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.util.CourseSubjects;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.ViewFinder;
import com.ralnodor.hdketang.widget.FixedGridView;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 作业历史
 */
public class HwHistoryAdapter extends BaseListAdapter<HWContent> {


    private LayoutInflater inflater;
    private HomeworkItemListener listener;
    private FriendDao userDb;
    /**
     * Read once in the constructor from the current user's isTeacher. It picks the teacher or
     * student branches in bindView and in the helpers.
     */
    private boolean teacherMode = false;

    public HwHistoryAdapter(Context context, List<HWContent> list, HomeworkItemListener listener) {
        super(context, list);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.teacherMode = UserDbUtil.getCurrentUser(context).isTeacher();
        userDb = new FriendDao();
    }

    /**
     * 用时:n分n秒
     */
    private String formatUseTime(int use_time) {
        // Splits a count of seconds into minutes and seconds and leaves out any zero part. For
        // example 125 gives " 用时:2分5秒" and 60 gives " 用时:1分". 0, or any negative value, gives an
        // empty string because both parts are then at most zero.
        String timeString = " 用时:";
        try {
            int min = use_time / 60;
            int second = use_time % 60;
            if (min > 0) {
                timeString += min + "分";
            }

            if (second > 0) {
                timeString += second + "秒";
            }

            if (min <= 0 && second <= 0) {
                timeString = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeString;
    }

    /**
     * 已提交人数/总人数
     */
    private String formatSubmitStatus(HWContent hwContent) {

        // Types 18 and 16 divide by total_numInClass, and all other types by total_num. For
        // example 12 submitted of 40 gives 已提交:12/40.
        String submitStatus = "已提交:" + DateUtil2.toStr(hwContent.getSubmit_num());
        submitStatus += "/" + (hwContent.getMessage_type() == 18 ||
                hwContent.getMessage_type() == 16 ? DateUtil2.toStr(hwContent.getTotal_numInClass()) : DateUtil2.toStr(hwContent.getTotal_num()));
        return submitStatus;
    }

    /**
     * 格式化标题:试题n道
     */
    private String formatQuestionCount(String exerciseId) {
        String subject = "";
        try {
            // countIds only decides whether any text is produced. The number shown comes from
            // countQuestions, and a count of zero or an exception leaves an empty string.
            int count = DateUtil2.countIds(exerciseId);
            if (count > 0) {
                subject = "试题" + (DateUtil2.countQuestions(exerciseId)) + "道";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subject;
    }

    /**
     * Teachers see a marked or unmarked icon. Students see submitted or not submitted, and the
     * zy_expired image when submitted with is_correct of 2. The view is made visible on every
     * path.
     */
    private void updateStatusIcon(View contextView, HWContent hwContent) {
        TextView tv_new_pop = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_new_pop);
        if (teacherMode) {
            if (hwContent.isMarked()) {
                tv_new_pop.setBackgroundResource(R.drawable.mark_yes);
            } else {
                tv_new_pop.setBackgroundResource(R.drawable.mark_no);
            }
            tv_new_pop.setVisibility(View.VISIBLE);
        } else {
            if (hwContent.isSubmit()) {
                if (hwContent.is_correct == 2) {
                    tv_new_pop.setBackgroundResource(R.drawable.zy_expired);
                } else {
                    tv_new_pop.setBackgroundResource(R.drawable.submit_yes);
                }
            } else {
                tv_new_pop.setBackgroundResource(R.drawable.submit_no);
            }
            tv_new_pop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 已提交:x/x
     */
    private SpannableString buildSubmitSpan(HWContent hwContent) {

        // Sets index boundaries for three color runs. For 3 of 40 the text is 已提交:3/40: the label
        // at 0..4 is black, the count at 4..5 is #48a0dc, and /40 from 5 to the end is black.
        // Unlike formatSubmitStatus, this always uses total_num.
        int grayEndIndex = "已提交:".length();
        String gN = DateUtil2.toStr(hwContent.getSubmit_num());
        int blueEndIndex = grayEndIndex + gN.length();
        String submitStatus = "已提交:" + gN;
        submitStatus += "/" + DateUtil2.toStr(hwContent.getTotal_num());
        SpannableString ss = new SpannableString(submitStatus);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, grayEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#48a0dc")), grayEndIndex, blueEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), blueEndIndex, submitStatus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * 平均用时
     */
    private SpannableString buildAverageTimeSpan(HWContent hwContent) {
        SpannableString hwAverageSpan = null;
        try {
            int grayEndIndex = "平均用时:".length();
            String gN;
            // A cost_time of 0 is shown as 60; otherwise the stored number is shown. For 12 the
            // text is 平均用时:12分钟, with 0..5 black, 5..7 blue and 分钟 black. Null is returned only if
            // building the span throws.
            if (hwContent.getCost_time() == 0) {
                gN = "60";
            } else {
                gN = Integer.toString(hwContent.getCost_time());
            }

            int blueEndIndex = grayEndIndex + gN.length();
            String averageTime = "平均用时:" + gN + "分钟";
            hwAverageSpan = new SpannableString(averageTime);
            hwAverageSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, grayEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hwAverageSpan.setSpan(new ForegroundColorSpan(Color.BLUE), grayEndIndex, blueEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hwAverageSpan.setSpan(new ForegroundColorSpan(Color.BLACK), blueEndIndex, averageTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hwAverageSpan;
    }

    private String formatSendTime(HWContent hwContent) {
        String time = "";
        try {
            // Parsing and re-emitting the same pattern normalizes the text to yyyy-MM-dd HH:mm.
            // Students also get the sender's real name in front. Any exception leaves an empty
            // string.
            time = DateUtil2.formatDate(DateUtil2.parseDate(hwContent.create_at, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
            if (!teacherMode) {
                String teacherName = userDb.getRealNameById(mContext, hwContent.getSender_id());
                if (!DateUtil2.isEmpty(teacherName)) {
                    time = teacherName + " " + time;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }

        return time;
    }

    /**
     * 老师已批阅,已评优 平均用时
     */
    private String buildReviewText(HWContent homework) {

        StringBuilder reviewText = new StringBuilder();
        if (homework.isMarked()) {
            reviewText.append("老师已批阅\n");
        } else {
            reviewText.append("老师未批阅\n");
        }
        // The excellent note needs all three conditions: type 9, a non-null messageTheme and
        // is_excellent of 1.
        if (homework.getMessage_type() == 9
                && homework.messageTheme != null
                && DateUtil2.toInt(homework.messageTheme.is_excellent) == 1) {
            reviewText.append("已评优  ");
        }


        // StringBuilder.append converts the span with toString, so only its text, without the
        // colors, reaches the returned string.
        reviewText.append(buildAverageTimeSpan(homework));
        return reviewText.toString();
    }

    /**
     * 已收获1朵红花,2个赞
     */
    private SpannableString buildPraiseSpan(HWContent hwContent) {
        // Builds 已收获 followed by the flower part and the like part, each only when present.
        // Returns null when messageTheme is null or neither part is present. With a flower and 2
        // likes the text is 已收获1朵红花,2个赞: 0..3 black, "1" at 3..4 red, "朵红花," at 4..8 black, then
        // "2" at 8..9 and "个赞" at 9..11 both red. Without a flower, redEndIndex stays 0,
        // grayEndIndex2 equals 3 and the flower spans are skipped.
        SpannableString praiseSpan = null;
        if (hwContent.messageTheme != null) {
            int isRedFlower = hwContent.messageTheme.is_red_flower;
            int starQty = 0;
            if (hwContent.messageTheme.likeList != null) {
                starQty = hwContent.messageTheme.likeList.size();
            }
            if (isRedFlower == 1 || starQty > 0) {
                String tmpText = "";
                tmpText += "已收获";
                int grayEndIndex = tmpText.length();
                int redStartIndex, redEndIndex = 0;
                int starendIndex, blueEndIndex = 0;
                if (isRedFlower == 1) {
                    tmpText += "1";
                    redStartIndex = grayEndIndex;
                    redEndIndex = tmpText.length();
                    tmpText += "朵红花,";
                }
                int grayEndIndex2 = tmpText.length();// 第二个灰色字体结束索引
                if (starQty > 0) {
                    tmpText += starQty;
                    starendIndex = grayEndIndex2;
                    blueEndIndex = tmpText.length();
                    tmpText += "个赞";
                }

                praiseSpan = new SpannableString(tmpText);
                praiseSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, grayEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (redEndIndex > 0) {
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.RED), grayEndIndex, redEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.BLACK), redEndIndex, grayEndIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (blueEndIndex > 0) {
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.RED), grayEndIndex2, blueEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.RED), blueEndIndex, tmpText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return praiseSpan;
    }

    @SuppressLint("InflateParams")
    @Override
    public View bindView(int position, View contextView,
                         ViewGroup viewGroup) {
        final HWContent item = getItem(position);
        if (contextView == null) {
            contextView = inflater.inflate(R.layout.item_hw_history, null);
        }

        TextView tv_item_title = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_item_title);
        TextView tv_time = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_time);
        ImageView header_img = (ImageView) ViewFinder.findCachedView(contextView, R.id.tv_header);
        TextView content_tv = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_content);
        TextView tv_contentTip = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_contenttip);
        FixedGridView imagerow_gv = (FixedGridView) ViewFinder.findCachedView(contextView, R.id.gv_catlist);
        FixedGridView voicerow_gv = (FixedGridView) ViewFinder.findCachedView(contextView, R.id.gv_catlist_voice);
        TextView btn_accept = (TextView) ViewFinder.findCachedView(contextView, R.id.btn_accept);
        TextView btn_reply = (TextView) ViewFinder.findCachedView(contextView, R.id.btn_reply);
        TextView tv_status = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_statistics);
        TextView tv_averageTime = (TextView) ViewFinder.findCachedView(contextView, R.id.tv_average_time);
        TextView id_tv_hw_endTime = (TextView) ViewFinder.findCachedView(contextView, R.id.id_tv_hw_endTime);
        TextView fromPC_tips = (TextView) ViewFinder.findCachedView(contextView, R.id.id_tv_hw_fromPC_tips);
        RelativeLayout rl_content = (RelativeLayout) ViewFinder.findCachedView(contextView, R.id.rl_content);
        // Types 18 and 16 take an end time from send_info_json. They also show a question count
        // tip when group_id is neither empty nor the text "null". Other types hide both.
        if (item.getMessage_type() == 18 || item.getMessage_type() == 16) {
            ViewFinder.findCachedView(contextView, R.id.tv_statistics).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(contextView, R.id.tv_average_time).setVisibility(View.GONE);
            String endTime = item.send_info_json;
            if (!TextUtils.isEmpty(endTime)) {
                endTime = DateUtil2.formatDate(DateUtil2.parseDate(endTime, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
            }
            if (TextUtils.isEmpty(item.getGroup_id()) || item.getGroup_id().equals("null")) {
                tv_contentTip.setVisibility(View.GONE);
            } else {
                String questionCountString = formatQuestionCount(item.getGroup_id());
                tv_contentTip.setVisibility(View.VISIBLE);
                tv_contentTip.setText(questionCountString);
            }
            if (!TextUtils.isEmpty(endTime)) {
                id_tv_hw_endTime.setVisibility(View.VISIBLE);
                id_tv_hw_endTime.setText("作业有效期：" + endTime);
            } else {
                id_tv_hw_endTime.setVisibility(View.GONE);
            }
        } else {
            ViewFinder.findCachedView(contextView, R.id.tv_statistics).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(contextView, R.id.tv_average_time).setVisibility(View.GONE);
            tv_contentTip.setVisibility(View.GONE);
            id_tv_hw_endTime.setVisibility(View.GONE);
        }
        tv_time.setText(formatSendTime(item));
        // A non-positive resource id clears the image, so a recycled row does not keep the
        // previous subject's header.
        int headerResId = CourseSubjects.getSubjectColor(item.getSubject());
        if (headerResId > 0) {
            header_img.setImageResource(headerResId);
        } else {
            header_img.setImageDrawable(null);
        }
        String textStr = item.getText();
        if (!DateUtil2.isEmpty(textStr)) {
            content_tv.setVisibility(View.VISIBLE);
            content_tv.setText(textStr);
        } else {
            content_tv.setVisibility(View.GONE);
        }
        try {
            // Runs after the type branch above, so a non-null extension map decides the end-time
            // line on its own. A non-empty endTime that starts with a quote loses its first and
            // last characters ("123" becomes 123). It is then parsed as a long and formatted by
            // DateUtil, while an empty endTime hides the line. A parse failure is logged and
            // leaves the earlier state.
            Map<String, String> extendsMap = item.getExtensionList();
            if (extendsMap != null) {
                String endTime = extendsMap.get("endTime");
                if (!TextUtils.isEmpty(endTime)) {
                    if (endTime.startsWith("\"")) {
                        endTime = endTime.substring(1, endTime.length() - 1);
                    }
                    String endTimeText = "作业有效期：" + DateUtil.getCurDateOther(Long.parseLong(endTime));
                    id_tv_hw_endTime.setVisibility(View.VISIBLE);
                    id_tv_hw_endTime.setText(endTimeText);
                } else {
                    id_tv_hw_endTime.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(" HWHistoryAdapter--get endTime error!");
        }
        // With no attachments, both grids and the non-picture tip are hidden.
        List<AttachDescription> atts = item.getAttach_list();
        if (null != atts && atts.size() > 0) {
            final List<AttachDescription> picItems = new ArrayList<AttachDescription>();
            final List<AttachDescription> voiceItems = new ArrayList<AttachDescription>();
            boolean isFromPc = false;
            // Pictures and audio go to separate lists. Any other attachment sets isFromPc. The
            // tip's visibility is set on each pass, and isFromPc never turns back to false. After
            // the loop the tip is therefore visible exactly when at least one such attachment
            // exists.
            for (AttachDescription attachDescription : atts) {
                if (attachDescription.isPic()) {
                    picItems.add(attachDescription);
                } else if (attachDescription.isAudio()) {
                    voiceItems.add(attachDescription);
                } else {
                    isFromPc = true;
                }
                if (isFromPc) {
                    fromPC_tips.setVisibility(View.VISIBLE);
                } else if (!picItems.isEmpty() && isFromPc) {
                    fromPC_tips.setVisibility(View.VISIBLE);
                } else if (!voiceItems.isEmpty() && isFromPc) {
                    fromPC_tips.setVisibility(View.VISIBLE);
                } else if (!picItems.isEmpty() && !voiceItems.isEmpty() && isFromPc) {
                    fromPC_tips.setVisibility(View.VISIBLE);
                } else {
                    fromPC_tips.setVisibility(View.GONE);
                }
            }

            if (null != picItems && picItems.size() > 0) {
                imagerow_gv.setVisibility(View.VISIBLE);
                AttachmentAdapter attachmentAdapter = new AttachmentAdapter(mContext, picItems);
                attachmentAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, new BaseListAdapter.OnInternalClickListener() {

                    @Override
                    public void OnInternalClick(View contentView,
                                                View itemView, Integer position, Object values) {
                        // Tags the content view with the full picture list, so the listener sees
                        // every picture of this homework and not just the clicked one.
                        contentView.setTag(picItems);
                        listener.onAttachClick(contentView, itemView, position, values);
                    }
                });

                imagerow_gv.setAdapter(attachmentAdapter);
            } else {
                imagerow_gv.setVisibility(View.GONE);
            }

            if (null != voiceItems && voiceItems.size() > 0) {
                voicerow_gv.setVisibility(View.VISIBLE);
                // Voice clicks are forwarded unchanged, without the list tag.
                AttachVoiceAdapter voiceAdapter = new AttachVoiceAdapter(mContext, voiceItems);
                voiceAdapter.setOnInViewClickListener(R.id.ll_voice_layout, new BaseListAdapter.OnInternalClickListener() {

                    @Override
                    public void OnInternalClick(View contentView,
                                                View itemView, Integer position, Object values) {
                        listener.onAttachClick(contentView, itemView, position, values);
                    }
                });
                voicerow_gv.setAdapter(voiceAdapter);
            } else {
                voicerow_gv.setVisibility(View.GONE);
            }
        } else {
            imagerow_gv.setVisibility(View.GONE);
            voicerow_gv.setVisibility(View.GONE);
            fromPC_tips.setVisibility(View.GONE);
        }


        // Teachers always get the colored submit count. When submit_num reaches total_num, the
        // accept button is hidden and the average time is shown in its place.
        if (teacherMode) {
            tv_status.setText(buildSubmitSpan(item));
            btn_reply.setText(R.string.hw_goto_correct);
            //全部提交
            if (item.submit_num >= item.total_num) {
                btn_accept.setVisibility(View.GONE);
                tv_averageTime.setVisibility(View.VISIBLE);
                tv_averageTime.setText(buildAverageTimeSpan(item));
            } else {
                tv_averageTime.setVisibility(View.GONE);
                btn_accept.setVisibility(View.VISIBLE);
            }

        } else {

            if (item.getMessage_type() == 18
                    || item.getMessage_type() == 16) {
                btn_accept.setVisibility(View.GONE);
                String statusStr = "";
                // For types 18 and 16 a submitted student sees: expired if is_correct is 2,
                // otherwise the time used for type 18, otherwise the submit count. When is_submit
                // is 2 on type 18 the student sees expired. Any other case shows the submit count.
                if (item.is_submit == 1) {
                    if (item.is_correct == 2) {
                        statusStr += " 已过期";
                    } else if (item.getMessage_type() == 18) {
                        statusStr += formatUseTime(item.cost_time);
                    } else {
                        statusStr = formatSubmitStatus(item);
                    }
                } else if (item.is_submit == 2 && item.getMessage_type() == 18) {
                    statusStr = " 已过期";
                } else {

                    statusStr = formatSubmitStatus(item);
                }
                tv_status.setText(statusStr);
            }
            else {
                btn_accept.setVisibility(View.GONE);
                // Other types show the colored count while is_submit is 0, and the review text for
                // any other value.
                if (item.is_submit == 0) {
                    tv_averageTime.setVisibility(View.GONE);
                    tv_status.setText(buildSubmitSpan(item));
                } else {
                    tv_averageTime.setVisibility(View.GONE);
                    String typeAndAverageTime = buildReviewText(item);
                    tv_status.setText(typeAndAverageTime);
                }
            }
        }

        // 根据老师是否批改系作业，显示查看作业还是作答
        if (teacherMode) {
            // An is_correct of 1 switches reply to viewing. Otherwise reply stays on correcting
            // and is disabled while nobody has submitted. Accept is disabled once submit_num
            // equals total_num.
            if (item.getIs_correct() == 1) {
                btn_reply.setText(R.string.hw_goto_watch);
                btn_reply.setEnabled(true);
                btn_accept.setEnabled(true);
            } else {
                btn_reply.setText(R.string.hw_goto_correct);
                if (item.getSubmit_num() == 0) {
                    btn_reply.setEnabled(false);
                } else {
                    btn_reply.setEnabled(true);
                }
                if (item.getSubmit_num() != item.getTotal_num()) {
                    btn_accept.setEnabled(true);
                } else {
                    btn_accept.setEnabled(false);
                }

            }
        } else {
            // Students get the check text once isSubmit is true, and the submit text before that.
            if (item.isSubmit()) {
                btn_reply.setText(R.string.hw_check);
            } else {
                btn_reply.setText(R.string.hw_post);
            }
        }


        // Listeners are set on every bind, so each click reports the item at this position and not
        // the one a recycled row held before.
        btn_accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAcceptClick(item);
                }
            }
        });

        btn_reply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReplyClick(item);
                }
            }
        });

        // Tapping the content area does the same as the reply button.
        rl_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReplyClick(item);
                }
            }
        });

        updateStatusIcon(contextView, item);
        return contextView;
    }


}
