/*
 * Backs an expandable list of leave requests: each MessageTheme is a group row and the entries of
 * its commentList are its child rows. getGroupView fills a new or recycled group view by calling
 * helper binders in turn for the sender, the text with start and end times, the divider,
 * attachments, creation time, accept and refuse buttons, the action button, and the accept and
 * release details. Which controls appear depends on isTeacher, which is fixed from the user read
 * in the constructor: teachers get accept, refuse and reply, while other users get the release
 * button. Clicks are forwarded to the LeaveActionListener given to setLeaveActionListener.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.listener.LeaveActionListener;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.Logger;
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
import java.util.Map;

/**
 * 销假通知历程适配器
 */
public class LeaveHistoryAdapter extends CommentBaseAdapter {

	private LayoutInflater inflater;
	private final List<MessageTheme> themes;
	/**
	 * Receives reply, release, accept, refuse, comment and attachment clicks. It may stay null,
	 * because every click handler checks it first.
	 */
	private LeaveActionListener listener;
	/**
	 * Holds the comment list of whichever group getChildrenCount last queried. A group's divider
	 * is decided from that group's own comments instead.
	 */
	private List<ThemeComment> currentComments;
	private final ImageLoader imageLoader;
	private final DisplayImageOptions headerOptions;
	private final DisplayImageOptions contentOptions;
	private final Context context;
	private final FriendDao friendDatabase;
	private final User currentUser;
	private boolean isTeacher = false;

	public LeaveHistoryAdapter(Context context, CommentExpandableListView listView, List<MessageTheme> themes) {
		super(listView);
		this.context = context;
		this.themes = themes;
		this.imageLoader = ImageLoader.getInstance();
		headerOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head);
		contentOptions = DisplayOptions.defaultOptions();
		inflater = LayoutInflater.from(context);
		friendDatabase = new FriendDao();
		currentUser = UserDbUtil.getCurrentUser(this.context);
		// A current user must exist when the adapter is built. isTeacher is fixed here from that
		// user and decides, for every row, which buttons appear.
		isTeacher = currentUser.isTeacher();
	}

	/**
	 * 未阅/总数 的显示
	 */
	private SpannableString buildReplyStatusText(MessageTheme msg) {
		// The span bounds come from string lengths: bindex ends the label prefix and eindex ends
		// the unread count. For example, with 3 unread of 10, and toText giving "3" and "10", the
		// text is the 3-character prefix plus "3/10". Indices 0–3 are black, 3–4 blue, and 4 to
		// the end black.
		int bindex = 0;
		String state0 = "未阅:";
		bindex = state0.length();
		String str = DateUtil2.toText((Object) msg.no_read_num);
		int eindex = bindex + str.length();
		String state = state0 + str + "/" + DateUtil2.toText((Object) msg.getTotal_num());
		SpannableString styledString = new SpannableString(state);
		styledString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, bindex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledString.setSpan(new ForegroundColorSpan(Color.BLUE), bindex, eindex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledString.setSpan(new ForegroundColorSpan(Color.BLACK), eindex, state.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return styledString;
	}

	/**
	 * 回复和销假按钮的处理
	 */
	private void bindReplyButton(final View itemView, final int position, final MessageTheme theme) {
		TextView tvAction = (TextView) ViewFinder.findCachedView(itemView, R.id.btn_reply);
		// Teachers always get a reply button drawn in the normal colour. Its click passes on the
		// row view, the group position and the theme.
		if (isTeacher) {
			tvAction.setText("回复");
			tvAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onReplyClick(itemView, position, theme);
					}
				}
			});
			setIconButton(tvAction, R.drawable.hw_btn_pingl, true);
		} else {
			tvAction.setText("销假");
			boolean only = false;
			// For other users, the release button is enabled only when leave_status is 1 and
			// is_release is not 1. Status 1 with is_release 0 gives an enabled button, while
			// status 1 with is_release 1, or any other status, leaves it disabled. The click
			// listener is attached only when the status is 1.
			if (theme.leave_status != 0) {
				if (1 == theme.leave_status) {
					if (1 != theme.is_release) {
						only = true;
					} else {
						only = false;
					}
					tvAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onReleaseClick(theme);
							}
						}
					});
				}
			}
			// The enabled state and icon colour are set in every case, so a recycled row does not
			// keep the previous theme's state.
			tvAction.setEnabled(only);
			setIconButton(tvAction, R.drawable.selector_btn_leave_release, only);
		}
	}

	/**
	 * 是否接收和销假的回复信息
	 * 
	 * @param view
	 */
	private void bindAcceptRelease(View view, MessageTheme theme) {
		TextView tvAccpetContent = (TextView) ViewFinder.findCachedView(view, R.id.tv_accept_detail);
		TextView tvRealse = (TextView) ViewFinder.findCachedView(view, R.id.tv_realse_detail);
		SpannableStringBuilder builder = theme.getAcceptInfo();
		// Each detail line is shown only when the theme returns a builder for it. Otherwise it is
		// hidden, so a recycled row never shows stale text.
		if (builder != null) {
			tvAccpetContent.setVisibility(View.VISIBLE);
			tvAccpetContent.setText(builder);
		} else {
			tvAccpetContent.setVisibility(View.GONE);
		}
		builder = theme.getReleaseInfo();
		if (builder != null) {
			tvRealse.setVisibility(View.VISIBLE);
			tvRealse.setText(builder);
		} else {
			tvRealse.setVisibility(View.GONE);
		}

	}

	/**
	 * 头像和用户名
	 */
	private void bindSender(View view, String userId) {
		try {
			ImageView ivHeader = (ImageView) ViewFinder.findCachedView(view, R.id.iv_header);
			TextView tvName = (TextView) ViewFinder.findCachedView(view, R.id.tv_name);
			// The sender is looked up in the local friend table. A friend that is found supplies
			// the name and the header image URL.
			Friend fr = friendDatabase.getFriendById(context, userId);
			if (fr != null) {
				if (!TextUtils.isEmpty(fr.getRealName())) {
					tvName.setText(fr.getRealName());
				}
				String headerUrl = fr.getHeader_image_url();
				tvName.setText(fr.getRealName());
				imageLoader.displayImage(AppConfig.getInstance().getImageAddress(headerUrl), ivHeader, headerOptions);
			} else {
				tvName.setText("");
				// Cancelling any pending load stops an image requested earlier for this reused
				// ImageView from replacing the placeholder.
				imageLoader.cancelDisplayTask(ivHeader);
				ivHeader.setImageResource(R.drawable.lxr_head);
				// Among senders missing from the friend table, only the signed-in user falls back
				// to their own real name. Other unknown senders show a blank name.
				if (isCurrentUser(userId) && !TextUtils.isEmpty(currentUser.getRealName())) {
					tvName.setText(currentUser.getRealName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置icon
	 * 
	 * @param view
	 * @param icon
	 */
	private void setIconButton(TextView view, final int icon, boolean isEnabled) {
		Context context2 = UxinApplication.getContext();
		Drawable drawable = context2.getResources().getDrawable(icon);
		// setCompoundDrawables draws nothing for a drawable without bounds. The bounds are
		// therefore set to the drawable's minimum size before the icon is placed to the left of
		// the text.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		view.setCompoundDrawables(drawable, null, null, null);
		if (isEnabled) {
			view.setTextColor(context2.getResources().getColor(R.color.hw_action_normal));
		} else {
			view.setTextColor(context2.getResources().getColor(R.color.hw_action_disable));
		}
	}

	private boolean isCurrentUser(String senderId) {
		String currentuserId = currentUser.getUserId();
		// A null or empty sender id never matches the current user.
		if (!TextUtils.isEmpty(senderId) && senderId.equals(currentuserId)) {
			return true;
		}
		return false;
	}

	/**
	 * 格式化时间显示
	 * 
	 * @param msg
	 * @return
	 */
	private String formatCreateTime(MessageTheme msg) {
		String timeText = "";
		try {
			// Parsing and formatting with the same pattern normalises create_at. If parsing
			// throws, the row shows an empty time.
			timeText = DateUtil2.formatDate(DateUtil2.parseDate(msg.create_at, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeText;
	}

	public void setLeaveActionListener(LeaveActionListener listener) {
		this.listener = listener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		MessageTheme theme = themes.get(groupPosition);
		// Children are the group's commentList entries, so childPosition must lie within that
		// list.
		return theme.commentList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child position doubles as its id, which is unique only within one group.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_notice_comment, null);
		}
		View topView = ViewHolder.get(convertView, R.id.view_line);
		// Only the first comment of a group shows the top divider. Both branches set it because
		// views are recycled.
		if (childPosition == 0) {
			topView.setVisibility(View.VISIBLE);
		} else {
			topView.setVisibility(View.GONE);
		}

		final View clickView = convertView;
		ThemeComment comment = (ThemeComment) getChild(groupPosition, childPosition);
		TextView msgText = (TextView) ViewHolder.get(convertView, R.id.tv_comment);
		// A fresh listener is set on every bind, so it carries this row's positions rather than
		// those from the view's earlier use.
		msgText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCommentClick(clickView, groupPosition, childPosition);
				}
			}
		});
		comment.buildComment(context, msgText);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		MessageTheme theme = themes.get(groupPosition);
		// A null comment list counts as zero children.
		currentComments = theme.commentList;
		return currentComments != null ? currentComments.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return themes.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null theme list yields no groups.
		return themes != null ? themes.size() : 0;
	}

	/**
	 * 是否待审批（leave_status 为 0）
	 * 
	 * @param theme
	 * @return
	 */
	private boolean isPending(MessageTheme theme) {
		// Accept and refuse stay enabled only while a leave is pending.
		return theme.leave_status == 0;
	}

	/**
	 * 设置是否能接受和拒绝
	 */
	private void bindAcceptRefuseButtons(View itemView, final MessageTheme theme) {
		TextView btnAccept = (TextView) ViewFinder.findCachedView(itemView, R.id.btn_accept);
		TextView btnRefuse = (TextView) ViewFinder.findCachedView(itemView, R.id.btn_refuse);
		// Teachers see both buttons, enabled only for pending themes. Listeners are set either
		// way, since a disabled view does not run its click listener. Other users never see the
		// buttons.
		if (isTeacher) {
			btnAccept.setVisibility(View.VISIBLE);
			btnRefuse.setVisibility(View.VISIBLE);
			boolean isPending = isPending(theme);
			btnAccept.setEnabled(isPending);
			btnRefuse.setEnabled(isPending);
			btnAccept.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onAcceptClick(theme);
					}
				}
			});

			btnRefuse.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onRefuseClick(theme);
					}
				}
			});
		} else {
			btnAccept.setVisibility(View.GONE);
			btnRefuse.setVisibility(View.GONE);
		}
	}

	/**
	 * 阅读状态
	 * 
	 * @param itemView
	 */
	private void bindStatus(View itemView, MessageTheme theme) {
		// The unread/total line is filled in only for teachers.
		if (isTeacher) {
			TextView tvState = (TextView) ViewFinder.findCachedView(itemView, R.id.tv_statu);
			tvState.setVisibility(View.VISIBLE);
			tvState.setText(buildReplyStatusText(theme));
		}
	}

	/**
	 * 请假起止时间
	 * 
	 * @param theme
	 * @return
	 */
	private String buildLeaveTimeText(MessageTheme theme) {
		String timeText = "\n";
		try {
			// The start and end come from the theme's extension map under leavestarttime and
			// leaveendtime, in yyyyMMddHHmm form. They are rewritten as yyyy-MM-dd HH:mm.
			Map<String, String> map = theme.getExtensionList();
			String startTime = map.get("leavestarttime");
			String endTime = map.get("leaveendtime");
			// A value starting with a double quote has its first and last characters removed, so a
			// value written as "abc" including its quote marks becomes abc.
			if (startTime.startsWith("\"")) {
				startTime = startTime.substring(1, startTime.length() - 1);
			}
			if (endTime.startsWith("\"")) {
				endTime = endTime.substring(1, endTime.length() - 1);
			}
			if (map != null && map.size() > 0) {
				timeText = "\n开始时间：" + DateUtils2.convertFormat(startTime, "yyyyMMddHHmm", "yyyy-MM-dd HH:mm") + "\n";
				timeText += "结束时间：" + DateUtils2.convertFormat(endTime, "yyyyMMddHHmm", "yyyy-MM-dd HH:mm");
			} else {
				timeText = "\n";
			}

		} catch (Exception e) {
			// Any failure, such as a missing key, logs an error and returns the bare newline.
			Logger.logError("get leave time error!");
		}
		return timeText;

	}

	/**
	 * 语音图片等附件
	 * 
	 * @param converView
	 * @param theme
	 */
	private void bindAttachments(View converView, final MessageTheme theme) {
		NineGridlayout gvImage = (NineGridlayout) ViewFinder.findCachedView(converView, R.id.gv_catlist);
		FixedListView lvVoice = (FixedListView) ViewFinder.findCachedView(converView, R.id.lv_voice_list);
		List<AttachDescription> attach_list = theme.getAttach_list();
		// Attachments are split by type: "1001" entries go to the image grid and "1002" entries go
		// to the voice list. Any other type is not shown.
		if (attach_list != null && attach_list.size() > 0) {
			List<AttachDescription> voiceList = new ArrayList<AttachDescription>();
			List<AttachDescription> imageList = new ArrayList<AttachDescription>();
			for (AttachDescription at : attach_list) {
				if ("1001".equals(at.type)) {
					imageList.add(at);
				} else if ("1002".equals(at.type)) {
					voiceList.add(at);
				}
			}
			if (imageList.size() > 0) {
				gvImage.setVisibility(View.VISIBLE);
				// Grid and voice clicks both go to the listener's attachment callback, with the
				// clicked view, its parent, the position and the data.
				gvImage.setInternalClickLisener(new OnInternalClickListener() {
					@Override
					public void OnInternalClick(View view, View parentview, Integer position, Object data) {
						if (listener != null) {
							listener.onAttachClick(view, parentview, position, data);
						}
					}
				});
				gvImage.setImagesData(imageList);
			} else {
				gvImage.setVisibility(View.GONE);
			}

			if (voiceList.size() > 0) {
				lvVoice.setVisibility(View.VISIBLE);
				// A new voice adapter is built on every bind from this theme's voice entries.
				AttachVoiceAdapter adapter = new AttachVoiceAdapter(context, voiceList);
				adapter.setOnInViewClickListener(R.id.ll_voice_layout, new OnInternalClickListener() {
					@Override
					public void OnInternalClick(View view, View parentview, Integer position, Object data) {
						if (listener != null) {
							listener.onAttachClick(view, parentview, position, data);
						}
					}
				});
				lvVoice.setAdapter(adapter);
			} else {
				lvVoice.setVisibility(View.GONE);
			}

		} else {
			// With no attachments, both areas are hidden.
			gvImage.setVisibility(View.GONE);
			lvVoice.setVisibility(View.GONE);
		}

	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final MessageTheme theme = (MessageTheme) getGroup(groupPosition);
		if (convertView == null) {
			// item_leave_history_group is inflated only when no view is recycled. Every binder
			// below then overwrites the row's state.
			convertView = inflater.inflate(R.layout.item_leave_history_group, null);
		}
		bindSender(convertView, theme.sender_id);

		TextView textView = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_content);
		// buildLeaveTimeText starts with a newline, so joined with this one the times sit after a
		// blank line below the text. On failure, only the two newlines follow the text.
		textView.setText(theme.text + "\n" + buildLeaveTimeText(theme));
		View viewLine = ViewFinder.findCachedView(convertView, R.id.view_line);
		// Depends on this group's own comment list.
		if (theme.commentList == null || theme.commentList.size() == 0) {
			viewLine.setVisibility(View.GONE);
		} else {
			viewLine.setVisibility(View.VISIBLE);
		}
		bindAttachments(convertView, theme);
		TextView tvCreateTime = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_time);
		tvCreateTime.setText(formatCreateTime(theme));
		bindAcceptRefuseButtons(convertView, theme);
		bindReplyButton(convertView, groupPosition, theme);
		bindAcceptRelease(convertView, theme);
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
}
