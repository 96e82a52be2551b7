/*
 * Backs a two-level expandable list for homework details: each group row is one submitted homework
 * entry (a MessageTheme) and its children are that entry's comments. getGroupView inflates a
 * teacher or student layout, then fills in the title, sender, text, attachments, action buttons
 * and status marks, in that order. Sender names, head images and the appraiser line are looked up
 * on an IO thread and applied on the main thread. A row may have been recycled for another entry
 * by the time a lookup finishes, so each view is tagged with its entry and stale results are
 * dropped. Clicks on buttons, attachments and comments go to the ItemActionListener set through
 * setOnActionListener.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Func1;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.listener.ItemActionListener;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.util.ViewFinder;
import com.ralnodor.hdketang.widget.FixedListView;
import com.ralnodor.hdketang.widget.NineGridlayout;
import com.ralnodor.hdketang.widget.comment.CommentBaseAdapter;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业详情adapter
 */
public class HomeworkThemeAdapter extends CommentBaseAdapter
{
    private Context context;

    private LayoutInflater inflater;

    /**
     * Group data: index i is group i, and each entry's commentList holds that group's children.
     */
    private List<MessageTheme> themes;

    /**
     * Read once in the constructor and never changed afterwards, so a recycled row always has the
     * layout that matches this role.
     */
    private boolean isTeacher = false;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Can stay null until setOnActionListener is called; bindClick and the attachment callbacks
     * call it without a null check, while the comment clicks check first.
     */
    private ItemActionListener clickListener;

    /**
     * Its sender_id names the appraiser that non-teachers see in the "excellent" line.
     */
    private HWContent homework;

    private FriendDao friendDao;

    private User currentUser;

    /**
     * Holds the tips view of the row being bound. getGroupView sets it just before
     * bindAttachments, which reads it during that same call.
     */
    private View fromPcTipsView;

    public HomeworkThemeAdapter(Context context, CommentExpandableListView listView, List<MessageTheme> themes,
            HWContent hw)
    {
        // The superclass receives the list view it serves.
        super(listView);

        this.context = context;
        this.themes = themes;
        this.homework = hw;
        currentUser = UserDbUtil.getCurrentUser(context);

        this.inflater = LayoutInflater.from(context);

        // Fixes the role for this adapter's whole life; it decides which group layout is inflated
        // and which actions are bound.
        isTeacher = UserDbUtil.getCurrentUser(context).isTeacher();
        friendDao = new FriendDao();
        imageLoader = ImageLoader.getInstance();
        displayOptions = DisplayOptions.defaultOptions();
    }

    /** 绑定标题 */
    private void bindTitle(View convertView, int groupPosition, MessageTheme theme)
    {
        // Only called for non-teachers. Group 0 gets the "my homework" heading and group 1 the
        // "good works" heading. Any later group hides the heading, so a recycled row does not keep
        // an old one.
        try
        {
            TextView btn_title = ViewFinder.findCachedView(convertView, R.id.tv_item_title);
            if (groupPosition == 0)
            {
                btn_title.setVisibility(View.VISIBLE);
                btn_title.setText(R.string.hw_my_homework);
            }
            else if(groupPosition == 1)
            {
                btn_title.setVisibility(View.VISIBLE);
                btn_title.setText(R.string.hw_good_works);
            }
            else
            {
                btn_title.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // Any exception while finding or setting the title is printed and the row is still
            // bound.
            e.printStackTrace();
        }
    }

    /** 绑定item点击事件 */
    private void bindClick(View convertView, final View view, final int groupPosition, final Object object)
    {
        // Sends the click to the listener with child position -1, which marks it as a group-level
        // action, together with the whole row view and the bound object (the entry, or an
        // attachment for a voice comment).
        convertView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickListener.onItemAction(v, view, groupPosition, -1, object);
            }
        });
    }

    /** 绑定是否new标识 */
    private void bindNewTag(View convertView, MessageTheme theme)
    {
        TextView tv_new = ViewFinder.findCachedView(convertView, R.id.tv_new);

        // An entry with is_marking 1 shows the marked background; any other value shows the
        // unmarked one. The mark is made visible either way.
        if (theme.is_marking == 1)
        {
            tv_new.setBackgroundResource(R.drawable.mark_yes);
        }
        else
        {
            tv_new.setBackgroundResource(R.drawable.mark_no);
        }

        tv_new.setVisibility(View.VISIBLE);

    }

    /** 绑定发送者信息 */
    private void bindSender(View convertView, final MessageTheme theme, int groupPosition)
    {
        final ImageView iv_sender = ViewFinder.findCachedView(convertView, R.id.iv_header);
        final TextView tv_sender = ViewFinder.findCachedView(convertView, R.id.tv_sender);
        // Tags the name view with the entry it is being bound for, so the async lookup below can
        // tell whether the row still shows that entry.
        tv_sender.setTag(R.id.tv_sender, theme);

        // The friend record for submitter_id is read on the IO scheduler and the result is applied
        // on the main thread.
        Observable.just(theme.submitter_id).subscribeOn(rx.schedulers.Schedulers.io()).map(new Func1<String, Friend>()
        {
            @Override
            public Friend call(String userId)
            {
                return friendDao.getFriendById(context, userId);
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Friend>()
        {
            @Override
            public void onCompleted()
            {
            }

            @Override
            public void onNext(Friend friend)
            {
                // The row was recycled for another entry before the lookup finished, so this
                // result is discarded and the newer binding is left alone.
                if (tv_sender.getTag(R.id.tv_sender) != theme)
                {
                    return;
                }
                String sender = friend.getRealName();
                String headImgUrl = AppConfig.getInstance().getImageAddress(friend.getHeader_image_url());
                imageLoader.displayImage(headImgUrl, iv_sender, displayOptions);

                // Uses the real name if there is one. Otherwise it falls back to the registration
                // name.
                if (!DateUtil2.isEmpty(sender))
                {
                    tv_sender.setText(sender);
                }
                else
                {
                    tv_sender.setText(friend.getRegisterName());
                }
            }

            @Override
            public void onError(Throwable e)
            {
                e.printStackTrace();
                // A failed lookup is only logged; the name and head image keep whatever the row
                // last showed.
                LogUtil.e("处理联系人信息出错");
            }
        });
    }

    /** 设置操作按钮图标及文字颜色 */
    private void setActionIcon(TextView textView, int iconRes, boolean normal)
    {

        // setCompoundDrawables uses the drawable's own bounds, so the bounds are first set to its
        // minimum size; with empty bounds the icon would not appear.
        Drawable pingyou_up = context.getResources().getDrawable(iconRes);
        pingyou_up.setBounds(0, 0, pingyou_up.getMinimumWidth(), pingyou_up.getMinimumHeight());
        textView.setCompoundDrawables(pingyou_up, null, null, null);
        // normal=true gives the active colour and false the disabled colour. Callers pass false
        // once an action has already been taken.
        if(normal)
        {
            textView.setTextColor(context.getResources().getColor(R.color.hw_action_normal));
        }
        else
        {
            textView.setTextColor(context.getResources().getColor(R.color.hw_action_disable));
        }
    }

    private boolean isFlagSet(Integer value)
    {
        // Null-safe test for a flag equal to exactly 1: null gives false, 0 gives false, 1 gives
        // true.
        return value != null && 1 == value;
    }

    /** 绑定操作 */
    private void bindActions(View convertView, final int groupPosition, final MessageTheme theme)
    {
        TextView btn_recommend = ViewFinder.findCachedView(convertView, R.id.tv_recommend);
        TextView btn_comment = ViewFinder.findCachedView(convertView, R.id.tv_comment);
        TextView tv_createtime = ViewFinder.findCachedView(convertView, R.id.tv_createtime);
        final TextView tv_piyue = ViewFinder.findCachedView(convertView, R.id.tv_piyue);
        final TextView tv_pingyou = ViewFinder.findCachedView(convertView, R.id.tv_pingyou);
        TextView tv_like_result = ViewFinder.findCachedView(convertView, R.id.tv_like_result);

        // Parsing and formatting with the same pattern turns create_at into the "yyyy-MM-dd HH:mm"
        // form shown on the row.
        tv_createtime.setText(DateUtil2.format(DateUtil2.parse(theme.create_at, "yyyy-MM-dd HH:mm"),
                "yyyy-MM-dd HH:mm"));

        this.bindClick(btn_recommend, convertView, groupPosition, theme);
        this.bindClick(btn_comment, convertView, groupPosition, theme);

        // The same tagging scheme as bindSender, so a late appraiser-name result is not written
        // into a recycled row.
        tv_pingyou.setTag(R.id.tv_pingyou, theme);
        Observable.just(theme).subscribeOn(rx.schedulers.Schedulers.io()).map(new Func1<MessageTheme, String>()
        {
            @Override
            public String call(MessageTheme messageTheme)
            {
                // Runs on the IO thread because getSubmitterName may read the friend database.
                return getSubmitterName(messageTheme);
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<String>()
        {
            @Override
            public void call(String submitter)
            {
                if (tv_pingyou.getTag(R.id.tv_pingyou) != theme)
                {
                    return;
                }
                // Only non-teacher rows change this line. For teachers the callback returns here
                // without changing tv_pingyou.
                if (!isTeacher)
                {
                    if (theme.is_excellent == 1)
                    {
                        tv_pingyou.setVisibility(View.VISIBLE);
                        tv_pingyou.setText(DateUtil2.buildNameText(context, submitter, "评定本次作业为“优秀”"));
                    }
                    else
                    {
                        tv_pingyou.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Joins the likers' names with "、" and then drops the trailing separator. Likes from A and
        // B build "A、B、", which becomes "A、B".
        if ((theme.likeList != null) && theme.likeList.size() > 0)
        {
            String like_name = "";
            tv_like_result.setVisibility(View.VISIBLE);
            for (ThemeLike l : theme.likeList)
            {
                like_name += l.true_name + "、";
            }
            like_name = like_name.substring(0, like_name.length() - 1);
            tv_like_result.setText(DateUtil2.buildNameText(context, like_name, "给本次作业点赞"));
        }
        else
        {
            tv_like_result.setVisibility(View.GONE);
        }

        // Teachers get mark and appraise buttons whose icon, colour and label follow the entry's
        // current flags. Students get a modify button and a recommend icon.
        if (this.isTeacher)
        {
            // 老师端动作绑定
            TextView btn_like = ViewFinder.findCachedView(convertView, R.id.tv_like);
            TextView btn_better = ViewFinder.findCachedView(convertView, R.id.tv_better);

            this.bindClick(btn_like, convertView, groupPosition, theme);
            this.bindClick(btn_better, convertView, groupPosition, theme);

            // The mark button is enabled only while is_marking is 0. A marked entry (1) shows the
            // pressed icon, the disabled colour and the "marked" label.
            btn_like.setEnabled(theme.is_marking == 0);
            if (theme.is_marking == 1)
            {
                setActionIcon(btn_like, R.drawable.readover_pressed, false);
                btn_like.setText("已批阅");
            }
            else
            {
                setActionIcon(btn_like, R.drawable.readover_normal, true);
                btn_like.setText("批阅");
            }

            // Uses isFlagSet, so an unset is_excellent counts as "not yet appraised" and the
            // button stays active.
            if (isFlagSet(theme.is_excellent))
            {
                setActionIcon(btn_better, R.drawable.appraise_pressed, false);
                btn_better.setText("已评优");
            }
            else
            {
                setActionIcon(btn_better, R.drawable.appraise_normal, true);
                btn_better.setText("评优");
            }
        }
        else
        {
            // 学生端动作绑定, 是否绑定改正按钮
            TextView btn_modify = ViewFinder.findCachedView(convertView, R.id.btn_modify);
            // The modify button shows only when the entry is not flagged is_come, is not marked,
            // and its sender_id is among the current user's related users. In every other case it
            // is hidden, so a recycled row does not keep a stale click target.
            if (!isFlagSet(theme.is_come) && !isFlagSet(theme.is_marking) && this.isSenderKnown(theme))
            {
                btn_modify.setVisibility(View.VISIBLE);
                this.bindClick(btn_modify, convertView, groupPosition, theme);
            }
            else
            {
                btn_modify.setVisibility(View.GONE);
            }

            // An empty id means the current user has not liked this entry, so the recommend icon
            // stays active. Any id switches it to the pressed, disabled look.
            String userLikeId = this.getUserLikeId(theme);
            if (!userLikeId.isEmpty())
            {
                setActionIcon(btn_recommend, R.drawable.recommend_pressed, false);
            }
            else
            {
                setActionIcon(btn_recommend, R.drawable.recommend_normal, true);
            }
        }
    }

    /** 绑定附件 */
    private void bindAttachments(View convertView, final MessageTheme theme)
    {
        final NineGridlayout gv_catlist = ViewFinder.findCachedView(convertView, R.id.gv_catlist);
        final FixedListView lv_voiceList = ViewFinder.findCachedView(convertView, R.id.lv_voice_list);

        // Both attachment views start hidden because a recycled row may still show the previous
        // entry's attachments. The callbacks below turn back on only the ones this entry needs.
        gv_catlist.setVisibility(View.GONE);
        lv_voiceList.setVisibility(View.GONE);

        final List<AttachDescription> attachments = theme.getAttach_list();
        if ((attachments != null) && (attachments.size() > 0))

        {
            // No scheduler is given, so this Observable runs synchronously on the calling thread
            // during subscribe. The UI calls inside it and in the Observer therefore happen while
            // the row is being bound.
            Observable.create(new Observable.OnSubscribe<List<AttachDescription>>()
            {
                @Override
                public void call(Subscriber<? super List<AttachDescription>> subscriber)
                {
                    List<AttachDescription> voices = new ArrayList<AttachDescription>();
                    List<AttachDescription> images = new ArrayList<AttachDescription>();
                    // Once set, the flag stays true for the rest of the loop.
                    boolean fileFlag = false;
                    for (AttachDescription attach : attachments)
                    {
                        // Type "1001" goes to the image list, "1002" to the voice list, and any
                        // other type only sets fileFlag.
                        if ("1001".equals(attach.type))
                        {
                            images.add(attach);
                        }
                        else if ("1002".equals(attach.type))
                        {
                            voices.add(attach);
                        }
                        else
                        {
                            fileFlag = true;
                        }

                        // 文件标签
                        if (fileFlag)
                        {
                            fromPcTipsView.setVisibility(View.VISIBLE);
                        }
                        else if (!images.isEmpty() && fileFlag)
                        {
                            fromPcTipsView.setVisibility(View.VISIBLE);
                        }
                        else if (!voices.isEmpty() && fileFlag)
                        {
                            fromPcTipsView.setVisibility(View.VISIBLE);
                        }
                        else if (!images.isEmpty() && !voices.isEmpty() && fileFlag)
                        {
                            fromPcTipsView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            fromPcTipsView.setVisibility(View.GONE);
                        }
                    }

                    // Emits the image list first and then the voice list, and emits both even when
                    // one is empty. onNext skips empty lists.
                    subscriber.onNext(images);
                    subscriber.onNext(voices);

                    subscriber.onCompleted();
                }

            }).subscribe(new Observer<List<AttachDescription>>()
            {
                @Override
                public void onCompleted()
                {
                }

                @Override
                public void onError(Throwable e)
                {
                }

                @Override
                public void onNext(List<AttachDescription> attachList)
                {
                   
                    // The list's kind is read from its first element. Both emitted lists are
                    // uniform by construction, so checking one element is enough.
                    if ((attachList != null) && (attachList.size() > 0))
                    {
                        String type = attachList.get(0).type;
                        if ("1001".equals(type))
                        {
                            gv_catlist.setVisibility(View.VISIBLE);
                            // Taps inside the image grid go to onAttachClick with the tapped view,
                            // its parent, the position and the item.
                            gv_catlist.setInternalClickLisener(new BaseListAdapter.OnInternalClickListener()
                            {
                                @Override
                                public void OnInternalClick(View v, View parentV, Integer position, Object values)
                                {
                                    clickListener.onAttachClick(v, parentV, position, values);
                                }
                            });
                            gv_catlist.setImagesData(attachList);
                        }
                        else if ("1002".equals(type))
                        {
                            lv_voiceList.setVisibility(View.VISIBLE);

                            // A new voice adapter is built on every bind. Taps on a voice item's
                            // ll_voice_layout go to onAttachClick.
                            AttachVoiceAdapter voiceAdapter = new AttachVoiceAdapter(context, attachList);
                            voiceAdapter.setOnInViewClickListener(R.id.ll_voice_layout,
                                    new BaseListAdapter.OnInternalClickListener()
                                    {

                                        @Override
                                        public void OnInternalClick(View v, View parentV, Integer position, Object values)
                                        {
                                            clickListener.onAttachClick(v, parentV, position, values);
                                        }
                                    });

                            lv_voiceList.setAdapter(voiceAdapter);
                        }
                    }
                }

            });
        }
        else
        {
            // With no attachments, the tips view is hidden here as well as both lists.
            gv_catlist.setVisibility(View.GONE);
            lv_voiceList.setVisibility(View.GONE);
            fromPcTipsView.setVisibility(View.GONE);
        }
    }

    /** 作业发送者是否在当前用户的关联用户中 */
    private boolean isSenderKnown(MessageTheme theme)
    {
        // Reads all related user ids from the database on every call and returns true at the first
        // id equal to the entry's sender_id. If the lookup throws, the exception is printed and
        // false is returned.
        try
        {
            FriendDao friendDao = new FriendDao();
            List<String> allRelatedUserIds = friendDao.getAllRelatedUserIds(UxinApplication.getContext(), currentUser);

            for (String id : allRelatedUserIds)
            {
                if (id.equals(theme.sender_id))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /** 获取教师名称 */
    private String getSubmitterName(MessageTheme theme)
    {
        // For a teacher the appraiser is the current user. Otherwise it is the sender of the
        // homework, whose real name is looked up by id.
        if (isTeacher)
        {
            return currentUser.getRealName();
        }
        else
        {
            return friendDao.getRealNameById(context, homework.sender_id);
        }
    }

    /** 该作业条目是否没有任何批阅、评优、点赞或评论 */
    private boolean hasNoInteractions(MessageTheme theme)
    {
        // True only when the entry is not marked, not rated excellent, and has no likes and no
        // comments. getGroupView hides the attach icon in that case.
        return (!isFlagSet(theme.is_marking)) 
                && (theme.is_excellent != 1)
                && (theme.likeList == null || theme.likeList.size() <= 0)
                && (theme.commentList == null || theme.commentList.size() <= 0);
    }

    /** 获取当前用户对该作业的点赞ID */
    public String getUserLikeId(MessageTheme theme)
    {
        // Returns the digid of the first like whose user_id equals the current user's id. It
        // returns an empty string, never null, when there are no likes or no match.
        String userId = currentUser.getUserId();
        if ((theme.likeList != null) && (theme.likeList.size() > 0))
        {
            for (ThemeLike like : theme.likeList)
            {
                if (userId.equals(like.user_id))
                {
                    return like.digid;
                }
            }
        }

        return "";
    }

    /** 设置点击事件监听器 */
    public void setOnActionListener(ItemActionListener itemActionListener)
    {
        this.clickListener = itemActionListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Returns null when there are no entries. Otherwise it returns the comment at
        // childPosition of that entry's commentList.
        return themes.isEmpty() ? null : themes.get(groupPosition).commentList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are positions, which is consistent with hasStableIds only while the data is not
        // reordered.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View itemView,
            ViewGroup parent)
    {
        final ThemeComment comment = (ThemeComment) getChild(groupPosition, childPosition);
        if (itemView == null)
        {
            itemView = inflater.inflate(R.layout.item_hw_comment, null);
        }

        TextView tv_content_name = ViewFinder.findCachedView(itemView, R.id.tv_name);
        TextView tv_voice_name = ViewFinder.findCachedView(itemView, R.id.tv_voice_name);
        TextView tv_content = ViewFinder.findCachedView(itemView, R.id.tv_content);
        LinearLayout ll_voice_contanter = ViewFinder.findCachedView(itemView, R.id.ll_voice_contanter);
        LinearLayout ll_voice_layout = ViewFinder.findCachedView(itemView, R.id.ll_voice_layout);
        LinearLayout hw_comment_item_layout = ViewFinder.findCachedView(itemView, R.id.hw_comment_layout);
        TextView voice_duration = ViewFinder.findCachedView(itemView, R.id.tv_voice_time);

        final String content;
        // Builds the comment's heading: "name:" for a plain comment, or "name回复reply:" when it
        // answers someone.
        if (DateUtil2.isEmpty(comment.reply_true_name))
        {
            content = comment.true_name + ":";
        }
        else
        {
            content = comment.true_name + "回复" + comment.reply_true_name + ":";
        }

        final View view = itemView;
        // A comment with non-empty text is shown as text. Otherwise it is treated as a voice
        // comment, and the heading goes into the voice row.
        if (comment.content != null && !comment.content.isEmpty())
        {
            tv_content_name.setVisibility(View.GONE);
            ll_voice_contanter.setVisibility(View.GONE);

            tv_content.setVisibility(View.VISIBLE);
            tv_content.setText(DateUtil2.buildNameText(context, content, comment.content));
            // A tap on the text reports the row and its group and child positions, and is ignored
            // while no listener is set.
            tv_content.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        clickListener.onCommentClick(view, groupPosition, childPosition);
                    }
                }
            });
        }
        else
        {
            tv_content_name.setVisibility(View.GONE);
            tv_content.setVisibility(View.GONE);

            ll_voice_contanter.setVisibility(View.VISIBLE);
            tv_voice_name.setText(content);
            // Only the first attachment of a voice comment is used. A missing duration shows as
            // "0''", and tapping the voice bar sends that attachment through bindClick with child
            // position -1.
            if ((comment != null) && (comment.getAttach_list() != null) && (comment.getAttach_list().size() > 0))
            {
                String duration = comment.getAttach_list().get(0).duration;
                voice_duration.setText((duration == null ? "0" : duration) + "''");
                this.bindClick(ll_voice_layout, view, groupPosition, comment.getAttach_list().get(0));
                hw_comment_item_layout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (clickListener != null)
                        {
                            clickListener.onCommentClick(view, groupPosition, childPosition);
                        }
                    }
                });
            }
        }

        return itemView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // An empty theme list reports no children. Otherwise the count is the size of that entry's
        // commentList.
        return themes.isEmpty() ? 0 : themes.get(groupPosition).commentList.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return themes.isEmpty() ? null : themes.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        // A null list is treated as empty, so the list view shows no groups.
        return themes != null ? themes.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        MessageTheme theme = (MessageTheme) getGroup(groupPosition);

        if (convertView == null)
        {
            // Teacher and student rows use different layouts. This is safe for recycling because
            // isTeacher never changes after construction.
            if (isTeacher)
            {
                convertView = inflater.inflate(R.layout.item_hw_zyq_t, null);
            }
            else
            {
                convertView = inflater.inflate(R.layout.item_hw_zyq_p, null);
            }
        }

        View lineV = ViewFinder.findCachedView(convertView, R.id.view_line);
        // The divider is hidden but still takes space on the first group. Every later group shows
        // it.
        lineV.setVisibility(groupPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        
        if(!isTeacher)
        {
            bindTitle(convertView, groupPosition, theme);
        }

        if (theme != null)
        {
            bindSender(convertView, theme, groupPosition);

            TextView tv_usedtime = ViewFinder.findCachedView(convertView, R.id.tv_usedtime);
            tv_usedtime.setText("作业用时：" + theme.cost_time + "分钟");

            TextView tv_content = ViewFinder.findCachedView(convertView, R.id.tv_content);
            if (!DateUtil2.isEmpty(theme.text))
            {
                tv_content.setText(theme.text);
                tv_content.setVisibility(View.VISIBLE);
            }
            else
            {
                tv_content.setVisibility(View.GONE);
            }
            // Must be set before bindAttachments, which shows or hides the tip through this field.
            fromPcTipsView = ViewFinder.findCachedView(convertView, R.id.id_tv_zyq_hw_fromPC_tips);
            bindAttachments(convertView, theme);

            // Bound after the attachments. It registers the button clicks and starts the async
            // appraiser-name lookup for this row.
            bindActions(convertView, groupPosition, theme);
            ImageView iv_hw_attach = ViewFinder.findCachedView(convertView, R.id.iv_hw_attach);
            if (hasNoInteractions(theme))
            {
                iv_hw_attach.setVisibility(View.GONE);
            }
            else
            {
                iv_hw_attach.setVisibility(View.VISIBLE);
            }

            // Applied last, so the mark background and visibility always match the entry being
            // bound.
            bindNewTag(convertView, theme);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Reports stable ids even though getGroupId and getChildId return plain positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

}
