/*
 * Feeds an expandable list where each group is a MessageTheme and its children are the
 * ThemeComment entries in that theme's commentList. getGroupView fills a group row in a fixed
 * order: sender name and avatar, text, a divider shown only when comments exist, images and audio
 * split out of the attachments, creation time, a read-count label, a role-dependent action button,
 * the reply button, and a hidden detail button. The current user is read once in the constructor,
 * so the role checks behind the action button stay fixed for the adapter's lifetime. Taps on
 * buttons, attachments and comments go to the ThemeActionListener set through setListener, which
 * may be null; each callback checks for that first.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.listener.ThemeActionListener;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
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
import com.valrivel.common.adapter.BaseListAdapter.OnInternalClickListener;
import com.valrivel.common.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息历史适配器，带有评论功能
 */
public class ThemeCommentAdapter extends CommentBaseAdapter {
	/**
	 * Backing list supplied by the caller; group positions index it directly, and getGroupCount
	 * reports zero when it is null.
	 */
	private final List<MessageTheme> themes;
	private final Context context;
	/* 图片加载 */
	private final ImageLoader imageLoader;
	private final DisplayImageOptions defaultHeaderOptions;
	private final DisplayImageOptions avatarOptions;

	private LayoutInflater inflater;
	/* 二级评论 */
	private List<ThemeComment> childComments;
	private ThemeActionListener listener;
	private final FriendDao friendDao;
	/**
	 * Loaded in the constructor, which calls isTeacher on it at once, so a current user must exist
	 * when the adapter is built.
	 */
	private final User currentUser;
	/*当前用户是否是教师*/
	private boolean isTeacher = false;
	

	public ThemeCommentAdapter(Context context,
			CommentExpandableListView listView, List<MessageTheme> themes) {
		super(listView);
		this.context = context;
		this.themes = themes;
		this.imageLoader = ImageLoader.getInstance();
		this.defaultHeaderOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.f_default_header);
		this.avatarOptions = DisplayOptions.defaultOptions();
		inflater = LayoutInflater.from(context);
		friendDao = new FriendDao();
		currentUser = UserDbUtil.getCurrentUser(this.context);
		isTeacher = currentUser.isTeacher();
	}

	/**
	 * 计算已读数量的显示内容
	 */
	private String handleReadNum(MessageTheme message) {
		// Example: no_read_num 3 and a total of 10 give "已阅:3/10"; the first number comes from
		// no_read_num, the second from getTotal_num.
		int start = "已阅:".length();
		String current = DateUtil2.toText(message.no_read_num);
		start += current.length();
		String content = "已阅:" + current + "/" +
				DateUtil2.toText(message.getTotal_num());
		return content;
	}

	/**
	 * 回复按钮
	 */
	private void bindReplyButton(final View convertView,
			final int groupPosition, final MessageTheme theme) {
		// A new listener is set on every bind, replacing the one from a recycled row, so the
		// callback always receives this row's position and theme.
		final TextView btnReply = ViewFinder.findCachedView(convertView,
				R.id.btn_reply);
		// 回复按钮
		btnReply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onReply(convertView, groupPosition, theme);
				}
			}
		});
	}

	/**
	 * 隐藏详情按钮
	 */
	private void hideDetailButton(final View convertView,
			final MessageTheme message) {
		final TextView detailButton = ViewFinder.findCachedView(convertView,
				R.id.tv_realse_detail);
		detailButton.setVisibility(View.GONE);
	}

	/**
	 * 获取用户信息，然后绑定用户头像和名称
	 */
	private void bindSenderInfo(View convertView, String senderId) {
		try {
			// 找到头像
			ImageView headImage = ViewFinder.findCachedView(convertView,
					R.id.iv_header);
			// 名字
			TextView userNameView = ViewFinder.findCachedView(convertView,
					R.id.tv_name);
			Friend dbfriend = friendDao.getFriendById(context, senderId);
			// A cached sender gets their name and avatar, with the avatar URL being the backup
			// address plus header_image_url. With no cache entry, only the current user's own name
			// is filled in. Other senders show a blank name and the default avatar.
			userNameView.setText("");
			// Cancelling first stops an avatar load started for the row's previous sender from
			// landing after the reset below; the default header stays until a cached sender's
			// image loads.
			imageLoader.cancelDisplayTask(headImage);
			headImage.setImageResource(R.drawable.f_default_header);
			if (null != dbfriend) {
				if (!TextUtils.isEmpty(dbfriend.getRealName())) {
					userNameView.setText(dbfriend.getRealName());
				}
				String headerUrl = dbfriend.getHeader_image_url();
				// The URL is the backup address with the friend's header_image_url appended
				// directly, with no separator added here.
				imageLoader.displayImage(
						(AppConfig.getInstance().getBackupAddress())
								+ headerUrl, headImage,defaultHeaderOptions);
			} else
			/* 如果是当前用户自己，则直接显示 */
			if (isCurrentUser(senderId)) {
				if (!TextUtils.isEmpty(currentUser.getRealName())) {
					userNameView.setText(currentUser.getRealName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setActionButtonStyle(TextView textView, int imgRes,
			boolean enable) {
		// Resources come from the application context, not from the adapter's own context.
		Context context = UxinApplication.getContext();
		Resources res = context.getResources();
		Drawable drawable = res.getDrawable(imgRes);
		// setCompoundDrawables uses the drawable's bounds as they are, so they must be set here;
		// without them the icon has empty bounds and does not appear.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		textView.setCompoundDrawables(drawable, null, null, null);
		// Only the text color reflects the enable flag; the caller sets the view's enabled state
		// separately.
		if (enable) {
			textView.setTextColor(res.getColor(R.color.hw_action_normal));
		} else {
			textView.setTextColor(res.getColor(R.color.hw_action_disable));
		}
	}

	/**
	 * 判断消息是否是当前用户发出的
	 */
	private boolean isCurrentUser(String senderId) {
		String currentUserId = currentUser.getUserId();
		// A null or empty sender id never counts as the current user.
		return (!TextUtils.isEmpty(senderId) && senderId.equals(currentUserId));
	}
	
	private String formatCreateTime(MessageTheme message) {
		String time = "";
		try {
			String rawTime = message.create_at;
			// Parses and re-formats with the same pattern; if either step throws, the empty string
			// is returned.
			time = DateUtil2.formatDate(DateUtil2.parseDate(rawTime, "yyyy-MM-dd HH:mm"),
					"yyyy-MM-dd HH:mm");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	private void bindAcceptButton(final View convertView,final MessageTheme message) {
		TextView btnRead = ViewFinder.findCachedView(convertView,
				R.id.btn_accept);
		// Branches are tried in order: the teacher's own message, then any parent or teacher, then
		// a student, then everyone else.
		boolean isOwn = isCurrentUser(message.sender_id);
		/*老师处理自己的消息*/
		if (isTeacher&&isOwn) {
			/* 是否处理完 */
			if (message.is_all_post_read == 1) {
				// Only an is_all_post_read value of 1 counts as all read; any other value shows
				// the remind action.
				btnRead.setText(R.string.all_read);
				// Disabling the button also stops a click listener left over from a recycled row,
				// since a disabled view receives no clicks.
				btnRead.setEnabled(false);
				setActionButtonStyle(btnRead, R.drawable.selector_btn_notice_read, false);
			} else {
				btnRead.setEnabled(true);
				// 提醒接口
				btnRead.setText(R.string.btn_remind);
				btnRead.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							/* 提醒事件 */
							listener.onRemind(message);
						}
					}
				});
				setActionButtonStyle(btnRead, R.drawable.selector_btn_remind, true);
			}

		} else if (currentUser.isParent() || currentUser.isTeacher()) {
			// 已阅接口
			btnRead.setText(R.string.btn_has_read);
			/* 是否已经有过已阅操作 */
			if (message.is_post_read == 1) {
				// Only an is_post_read value of 1 means already marked read; the button then stays
				// disabled with the read icon greyed.
				btnRead.setEnabled(false);
				setActionButtonStyle(btnRead, R.drawable.selector_btn_notice_read, false);
			} else {
				btnRead.setEnabled(true);
				setActionButtonStyle(btnRead, R.drawable.selector_btn_notice_read, true);
				// 已阅按钮
				btnRead.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onMarkRead(message);
						}
					}
				});
			}
		}else if(currentUser.isStudent()){
			// The user is fixed at construction, so a student who is neither parent nor teacher
			// sees the button hidden on every row.
			btnRead.setVisibility(View.GONE);
		}else{
			btnRead.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 绑定已读未读
	 */
	private void bindStatus(final View convertView, final MessageTheme message) {
		boolean isOwn = isCurrentUser(message.sender_id);
		TextView viewReadStatus = ViewFinder.findCachedView(convertView,
				R.id.tv_statu);
		// The label is shown on every group row, whether or not the current user sent the message.
		viewReadStatus.setVisibility(View.VISIBLE);
		viewReadStatus.setText(handleReadNum(message));

	}
	/**
	 * 绑定附件
	 */
	private void bindAttachments(View convertView, MessageTheme message) {

		NineGridlayout imageGv = ViewFinder.findCachedView(convertView, R.id.gv_catlist);
		FixedListView audioLv = ViewFinder.findCachedView(convertView, R.id.lv_voice_list);
		List<AttachDescription> attachs = message.getAttach_list();
		// Attachments are split by type: "1001" entries go to the nine-grid image layout, "1002"
		// entries go to the audio list, and any other type is not shown.
		if (attachs != null && attachs.size() > 0) {
			List<AttachDescription> audios = new ArrayList<AttachDescription>();
			List<AttachDescription> images = new ArrayList<AttachDescription>();
			for (AttachDescription attach : attachs) {
				if ("1001".equals(attach.type)) {
					images.add(attach);
				} else if ("1002".equals(attach.type)) {
					audios.add(attach);
				}
			}
			if (images.size() > 0) {
				imageGv.setVisibility(View.VISIBLE);
				// The click listener is reassigned on every bind, so a recycled row forwards taps
				// through the current callback.
				imageGv.setInternalClickLisener(new OnInternalClickListener() {
					@Override
					public void OnInternalClick(View parentV, View v, Integer position, Object values) {
						if (listener != null) {
							listener.onAttachClick(parentV, v, position, values);
						}
					}
				});
				imageGv.setImagesData(images);
			} else {
				imageGv.setVisibility(View.GONE);
			}
			if (audios.size() > 0) {
				audioLv.setVisibility(View.VISIBLE);
				// A fresh audio adapter is built on every bind; only taps on the voice layout id
				// are forwarded.
				AttachVoiceAdapter audioAdapter = new AttachVoiceAdapter(context, audios);
				audioAdapter.setOnInViewClickListener(R.id.ll_voice_layout, new OnInternalClickListener() {
					@Override
					public void OnInternalClick(View parentV, View v, Integer position, Object values) {
						if (listener != null) {
							listener.onAttachClick(parentV, v, position, values);
						}
					}
				});
				audioLv.setAdapter(audioAdapter);
			} else {
				audioLv.setVisibility(View.GONE);
			}
		} else {
			// A null or empty attachment list hides both views, so a recycled row never keeps the
			// previous theme's media.
			imageGv.setVisibility(View.GONE);
			audioLv.setVisibility(View.GONE);
		}
	}

	public void setListener(ThemeActionListener listener) {
		this.listener = listener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// This would throw if the theme's commentList were null, but getChildrenCount reports zero
		// in that case.
		return themes.get(groupPosition).commentList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child and group ids are simply their positions within the current data.
		return childPosition;
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_notice_comment, null);
		}
		// Only the first comment under a theme shows the divider line, which separates the comment
		// block from the group row.
		View viewline=ViewHolder.get(convertView,R.id.view_line);
		// 第一条评论显示分隔线
		if(childPosition==0){
			viewline.setVisibility(View.VISIBLE);
		}else{
			viewline.setVisibility(View.GONE);
		}
		ThemeComment comment = (ThemeComment) getChild(groupPosition,
				childPosition);
		// 评论文本
		TextView txtV = ViewHolder.get(convertView, R.id.tv_comment);
		// A final copy of the row view, passed to onCommentClick together with the group and child
		// positions.
		final View rowView = convertView;
		txtV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCommentClick(rowView, groupPosition, childPosition);
				}
			}
		});
		// The comment object fills the text view itself.
		comment.buildComment(context, txtV);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Also stores the list in childComments, which therefore holds only the most recently
		// queried group's comments.
		childComments = themes.get(groupPosition).commentList;
		return (childComments != null) ? childComments.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return themes.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return (themes != null) ? themes.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The group is read before any view is inflated; a recycled view is fully re-bound by the
		// steps below.
		MessageTheme theme = (MessageTheme) getGroup(groupPosition);
		if (convertView == null) {
			convertView = this.inflater.inflate(
					R.layout.item_notice_history_group, null);
		}
		// 消息发送者信息、头像
		bindSenderInfo(convertView, theme.sender_id);
		TextView contentTextView = ViewFinder.findCachedView(convertView,
				R.id.tv_content);
		/* 显示消息内容 */
		if (!TextUtils.isEmpty(theme.text)) {
			contentTextView.setVisibility(View.VISIBLE);
			contentTextView.setText(theme.text);
		} else {
			contentTextView.setVisibility(View.GONE);
		}
		View viewLine = ViewFinder.findCachedView(convertView, R.id.view);
		// This depends on the comments of this theme.
		List<ThemeComment> themeComments = theme.commentList;
		// A null or empty comment list hides the divider, so a group with no children ends without
		// one.
		if (null == themeComments || themeComments.size() == 0) {
			viewLine.setVisibility(View.GONE);
		} else {
			viewLine.setVisibility(View.VISIBLE);
		}
		bindAttachments(convertView, theme);
		TextView timeView = ViewFinder.findCachedView(convertView, R.id.tv_time);
		String time = formatCreateTime(theme);
		timeView.setText(time);
		bindStatus(convertView, theme);
		// Runs after bindStatus; the button's look and action depend on the current user's role
		// and the message's read flags.
		bindAcceptButton(convertView, theme);
		bindReplyButton(convertView, groupPosition, theme);
		hideDetailButton(convertView, theme);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
