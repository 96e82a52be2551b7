/*
 * Shows a list of topics in an expandable list: each topic is a group row and its comments are the
 * child rows under it. getGroupView fills each topic row with the sender's avatar and name, the
 * content in full-width characters, two attachment grids, the time, like and comment counts, and a
 * delete action. Like, comment and delete clicks go out through the listener interfaces.
 * Attachment clicks are handled here: documents are downloaded, audio plays through one shared
 * AudioPlayer, and anything else opens the gallery. notifyDataSetChanged re-expands every group
 * and swallows group clicks, so the whole list stays open.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.listener.LikeCommentListener;
import com.ralnodor.hdketang.adapter.listener.TopicDeleteListener;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.entity.TopicComment;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.AttachTypeUtil;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.widget.FixedGridView;
import com.ralnodor.hdketang.widget.LinkClickSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseExpandableListAdapter {

    private List<Topic> topics;
    private Context context;
    private LayoutInflater inflater;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private LikeCommentListener likeListener;
    private TopicDeleteListener deleteListener;

    /**
     * Held so notifyDataSetChanged can expand every group after each data change.
     */
    private ExpandableListView listView;

    /**
     * A single player instance serves the audio attachments of every row.
     */
    private AudioPlayer voicePlayer;

    private String photoUrlPrefix;

    private String baseUrl;
    /**
     * Maps a topic's real name to a stored head-image path for the avatar.
     */
    private final FriendDao avatarHelper;

    /**
     * Compared with each topic's username to decide whether the delete action is shown.
     */
    private String currentUserName;

    /**
     * The current user and its domain must be non-null, because both are dereferenced here.
     * baseUrl is the domain's hdxx_url plus a trailing slash, so a url "X" becomes "X/", and audio
     * sources are appended to it.
     */
    public TopicAdapter(Context context, ExpandableListView listView, List<Topic> topics
            , LikeCommentListener likeListener, TopicDeleteListener deleteListener) {
        this.context = context;
        this.topics = topics;
        this.inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        displayOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head);
        User currentUser = UserDbUtil.getCurrentUser(context);
        photoUrlPrefix = currentUser.getDomain().getHdxx_url() + "/comments.photo?img=";
        this.baseUrl = UserDbUtil.getCurrentUser(context).getDomain().getHdxx_url() + "/";

        this.likeListener = likeListener;
        this.currentUserName = currentUser.getRegisterName();

        this.deleteListener = deleteListener;
        this.listView = listView;
        this.avatarHelper = new FriendDao();
        this.voicePlayer = new AudioPlayer(context);
    }

    /**
     * 打开图片
     */
    private void openAttachmentViewer(TopicAttachAdapter adapter, int position) {
        // The gallery receives the grid adapter's whole list and starts at the tapped position.
        ActivityHelper.showAttachmentGallery(context, 0, adapter.getList(), position);
    }

    /**
     * 绑定附件相关
     */
    private void bindAttachments(List<TopicAttach> cattList, FixedGridView gridView) {
        // A null or empty list hides the grid, so a recycled row does not keep showing the
        // previous topic's attachments.
        if (cattList != null && cattList.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            // A transparent selector removes the default highlight when a cell is pressed.
            gridView.setSelector(new ColorDrawable(0));
            // A new adapter is built on every bind; the click handler captures it so the gallery
            // gets this list.
            final TopicAttachAdapter adapter = new TopicAttachAdapter(context, cattList);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TopicAttach topicAttach = (TopicAttach) parent.getItemAtPosition(position);
                    if (AttachTypeUtil.isDocumentAttach(topicAttach)) {
                        String fileName = topicAttach.filename;
                        if (fileName == null) {
                            // With no filename, the name is built from the id and file type, e.g.
                            // id "77" and type "doc" give "77.doc".
                            fileName = topicAttach.id + "." + topicAttach.filetype;
                        } else {
                            String attachId = topicAttach.id;
                            // Only the last four characters of the id are kept: "A12345" gives
                            // "2345", while ids of four characters or fewer are used whole.
                            attachId = attachId.length() > 4 ? attachId.substring(attachId.length() - 4) : attachId;
                            // The id suffix goes before the last dot, so "report.pdf" becomes
                            // "report2345.pdf"; a name without a dot gets it as a prefix, so
                            // "readme" becomes "2345readme".
                            String fmt = fileName.contains(".")
                                    ? (fileName.substring(0, fileName.lastIndexOf(".")) + attachId + fileName.substring(fileName.lastIndexOf(".")))
                                    : (attachId + fileName);
                            fileName = fmt;
                        }
                        ActivityHelper.downloadFile(context, topicAttach.fileurl, fileName);
                    } else if (AttachTypeUtil.isAudioAttach(topicAttach)) {
                        // The button inside the tapped cell is handed to the player, together with
                        // the idle and animation icons set next.
                        ImageButton playButton = (ImageButton) view.findViewById(R.id.ib_voice_anim);
                        voicePlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
                        // The attachment source is a path relative to the server root held in
                        // baseUrl.
                        voicePlayer.play(baseUrl + topicAttach.getSource(), playButton);
                    } else {
                        openAttachmentViewer(adapter, position);
                    }
                }
            });
        } else {
            gridView.setVisibility(View.GONE);
        }

    }

    /**
     * Returns two lists: index 0 holds the audio attachments followed by the documents, and index
     * 1 holds everything else. getGroupView binds them to the voice grid and the main grid.
     */
    private List<List<TopicAttach>> splitAttachments(List<TopicAttach> taList) {
        List<List<TopicAttach>> total = new ArrayList<List<TopicAttach>>();

        try {
            List<TopicAttach> voiceList = new ArrayList<TopicAttach>();
            List<TopicAttach> docList = new ArrayList<TopicAttach>();
            List<TopicAttach> otherList = new ArrayList<TopicAttach>();

            // A null list is treated as empty, so the result is then two empty lists.
            for (TopicAttach ta : taList != null ? taList : new ArrayList<TopicAttach>()) {
                if (AttachTypeUtil.isAudioAttach(ta)) {
                    voiceList.add(ta);
                } else if (AttachTypeUtil.isDocumentAttach(ta)) {
                    docList.add(ta);
                } else {
                    otherList.add(ta);
                }
            }

            // Audio comes before documents, and each keeps its original order.
            voiceList.addAll(docList);
            total.add(voiceList);
            total.add(otherList);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * 半角转换为全角
     */
    public String toFullWidth(String input) {
        // A space (32) becomes the ideographic space 12288, and every other char below 127 is
        // shifted by 65248; for example 'A' (65) becomes 65313, the full-width A. Chars 127 and
        // above are left unchanged.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 32) {
                c[i] = (char) 12288;
            } else if (c[i] < 127) {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setDeleteListener(TopicDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Routes through the overridden notifyDataSetChanged, so the new topics come up expanded.
     */
    public void setTopics(List<Topic> topics) {
        this.topics = topics;

        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Topic t = (Topic) getGroup(groupPosition);
        // Children are the topic's getTotalComment entries, indexed directly by childPosition.
        return t.getTotalComment().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_comment, null);
        }

        View viewLine = ViewHolder.get(convertView, R.id.view_line);
        // The divider is shown only above a topic's first comment.
        if (childPosition == 0) {
            viewLine.setVisibility(View.VISIBLE);
        } else {
            viewLine.setVisibility(View.GONE);
        }

        final TopicComment tp = (TopicComment) getChild(groupPosition, childPosition);

        TextView tvComment = ViewHolder.get(convertView, R.id.tv_comment);
        // The comment entity renders its own text into the view, using the context.
        tp.buildComment(this.context, tvComment);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Topic t = (Topic) getGroup(groupPosition);

        // Assumes getTotalComment is non-null for every topic.
        return t.getTotalComment().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return topics.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null topic list yields zero groups instead of throwing.
        return topics == null ? 0 : topics.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bjq, null);
        }

        final Topic topic = (Topic) getGroup(groupPosition);

        TextView tvContent = ViewHolder.get(convertView, R.id.tv_content);
        ImageButton btnFloat = ViewHolder.get(convertView, R.id.btn_float);

        ImageView iv_header = ViewHolder.get(convertView, R.id.iv_header);
        TextView tv_sender = ViewHolder.get(convertView, R.id.tv_sender);

        FixedGridView gv_catlist_voice = ViewHolder.get(convertView, R.id.gv_catlist_voice);
        FixedGridView gv_catlist = ViewHolder.get(convertView, R.id.gv_catlist);

        TextView tv_createtime = ViewHolder.get(convertView, R.id.tv_createtime);
        TextView tv_like = ViewHolder.get(convertView, R.id.tv_like);
        TextView tv_del = ViewHolder.get(convertView, R.id.tv_del);

        View viewLine = ViewHolder.get(convertView, R.id.view_line);

        ImageButton dianzanpic = ViewHolder.get(convertView, R.id.dianzanpic);
        ImageButton pinglunpic = ViewHolder.get(convertView, R.id.pinglunpic);
        TextView dianzantip = ViewHolder.get(convertView, R.id.dianzantip);
        TextView pingluntip = ViewHolder.get(convertView, R.id.pingluntip);

        // If no head image is found, imageUrl stays null and the loader is given no URL, instead
        // of the bare backup address.
        String headPic = this.avatarHelper.getHeaderImageByRealName(topic.truename);
        String imageUrl = null;
        if (!TextUtils.isEmpty(headPic)) {
            imageUrl = AppConfig.getInstance().getBackupAddress() + headPic;
        }
        imageLoader.displayImage(imageUrl, iv_header, displayOptions);

        tv_sender.setText(topic.truename);

        if (!TextUtils.isEmpty(topic.content)) {
            // Tabs are stripped before the HTML is parsed.
            String content = topic.content.replaceAll("\t", "");
            tvContent.setVisibility(View.VISIBLE);

            Spanned html = Html.fromHtml(content);
            tvContent.setClickable(false);
            SpannableString ss = new SpannableString(html);
            ss.setSpan(
                    new LinkClickSpan(topic.content),
                    0, ss.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvContent.setText(toFullWidth(ss.toString()));
        } else {
            tvContent.setVisibility(View.GONE);

        }

        // Both grids are bound on every call, and each grid hides itself when its list is empty.
        List<List<TopicAttach>> alistV = splitAttachments(topic.cattList);
        bindAttachments(alistV.get(0), gv_catlist_voice);
        bindAttachments(alistV.get(1), gv_catlist);

        // createtime is parsed with the pattern yyyyMMddHHmmss and shown as yyyy-MM-dd HH:mm.
        tv_createtime.setText(DateUtils2.formatDateString(topic.createtime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm"));

        // Delete is offered only on the current user's own topics; the row is shown or hidden each
        // time, because recycled views may carry the other state.
        if (currentUserName.equals(topic.username)) {
            tv_del.setVisibility(View.VISIBLE);
            tv_del.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one installed later through
                    // setDeleteListener is still used.
                    if (deleteListener != null) {
                        deleteListener.onTopicDelete(topic, groupPosition);
                    }
                }
            });
        } else {
            tv_del.setVisibility(View.GONE);
        }

        // The whole row view is passed to the like and comment callbacks, not just the tapped
        // button.
        final View view = convertView;

        dianzanpic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                likeListener.onLike(view, topic, true);
            }
        });
        // The like and reply counts go through formatCount rather than being shown raw.
        dianzantip.setText(DateUtil2.formatCount((Object) topic.likenum));

        pinglunpic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                likeListener.onComment(view, v, topic, groupPosition);
            }
        });
        pingluntip.setText(DateUtil2.formatCount((Object) topic.replynum));


        // The line of users who liked is shown only when plList has entries.
        if (topic.plList != null && topic.plList.size() > 0) {
            tv_like.setVisibility(View.VISIBLE);
            topic.setLikeUsers(context, tv_like);
        } else {
            tv_like.setVisibility(View.GONE);
        }

        // The top divider is hidden for the first topic only.
        if (groupPosition == 0) {
            viewLine.setVisibility(View.GONE);
        } else {
            viewLine.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        for (int i = 0; i < getGroupCount(); i++) {
            listView.expandGroup(i);
        }

        // Groups stay expanded: swallow group clicks
        listView.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true consumes the click, so the list never collapses a group.
                return true;
            }
        });
    }
}
