/*
 * Binds chat Message items to list rows. Each row is inflated from a left layout for incoming
 * messages (is_come == 1) or a right layout for the user's own messages, then filled according to
 * message_type: 1 text, 2 picture, 3 voice, 4 media. Sender names and avatars come from the
 * FriendDao first, then from an asynchronous AccountApi lookup and a FriendGroup cached in
 * preferences; own messages show the signed-in user's avatar and a send-state indicator. Clicks
 * and long clicks go through shared listener fields that read the Message back from the clicked
 * view's tag and forward it to the MessageActionListener, so a view only reports a message if
 * bindView tagged it.
 */
package com.ralnodor.hdketang.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.ForwardMsgDetail;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.constant.Level;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.FriendGroup;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.ListUtils;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.CustomImageView;
import com.ralnodor.hdketang.widget.LinkMovementHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

public class MessageAdapter extends BaseListAdapter<Message> 
{
    private ImageLoader imageLoader;
    /**
     * Avatar images use these options with the lxr_head drawable as placeholder, while
     * imageOptions serves thumbnails and recommendation pictures.
     */
    private DisplayImageOptions headOptions;
    private FriendDao database;
    private Context context;
    /**
     * Receives every user action; each shared listener below checks it for null first, so with a
     * null listener taps and long presses do nothing beyond consuming the long press.
     */
    private MessageActionListener listener;
    private DisplayImageOptions imageOptions;

    public MessageAdapter(Context context, List<Message> list, MessageActionListener listener, FriendDao database) {
        super(context, list);
        this.context = context;
        this.database = database;
        this.listener = listener;
        // The image loader is the library's global singleton, so all rows share one loader and its
        // caches.
        this.imageLoader = ImageLoader.getInstance();
        this.imageOptions = DisplayOptions.defaultOptions();
        this.headOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.lxr_head);
    }

    /**
     * One instance is shared by all rows. The clicked view's parent is searched for the play
     * button and the unread marker so both reach the callback; when that parent has no unread view
     * the callback receives null.
     */
    private OnClickListener videoClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                ImageButton button = (ImageButton) ((View) v.getParent()).findViewById(R.id.btn_vedio);
                View unreadView = ((View) v.getParent()).findViewById(R.id.unread);
                listener.onVideoClick(message, button, unreadView != null ? (ImageView) unreadView: null);
            }
        }
    };

    /**
     * The avatar is tagged only in the incoming, non-system branch of bindView.
     */
    private OnClickListener avatarClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                listener.onAvatarClick(message);
            }
        }
    };
    
    /**
     * Picture views are tagged only for message_type 2.
     */
    private OnClickListener picClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                listener.onPicClick(message);
            }
        }
    };
    
    /**
     * mediaImage is tagged only for message_type 4.
     */
    private OnClickListener mediaClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                listener.onMediaClick(message);
            }
        }
    };
    
    /**
     * Attached to voiceButton, which is tagged only for type 4 messages that have a non-empty
     * audio_path.
     */
    private OnClickListener voiceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                listener.onVoiceClick(message);
            }
        }
    };
    
    /**
     * Shared by contentLayout and contentText. Installing LinkMovementHelper before the callback
     * lets links in the text respond; returning true consumes the long press, so no ordinary click
     * fires afterwards.
     */
    private OnLongClickListener textLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                if(v instanceof TextView) {
                    ((TextView)v).setMovementMethod(LinkMovementHelper.getInstance());
                }
                Message message = (Message) v.getTag();
                listener.onTextLongClick(message, v);
            }
            return true;
        }
    };
    
    /**
     * Returns true even when listener is null, so a long press on the video button never falls
     * through to its click listener.
     */
    private OnLongClickListener videoLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                listener.onVideoLongClick(message, v);
            }
            return true;
        }
    };
    
    private OnLongClickListener picLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                listener.onPicLongClick(message, v);
            }
            return true;
        }
    };
    
    /**
     * Attached to mediaLayout, which is tagged only for type 4; unlike the other long-press
     * callbacks this one does not pass the view on.
     */
    private OnLongClickListener mediaLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                Message message = (Message) v.getTag();
                listener.onMediaLongClick(message);
            }
            return true;
        }
    };
    /**
     * convertView is not reused: a new row is inflated on every call, so each row gets a fresh
     * ViewHolder2 and starts from the layout's defaults. If an exception is thrown before
     * inflation, such as from getItem, convertView is returned unchanged; a later failure returns
     * the partly bound new row.
     */
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            final Message message = getItem(position);
            // An is_come of 1 marks a message received from someone else and selects the left
            // layout; any other value is treated as the user's own message.
            boolean isLeft = 1 == message.is_come;
            
            if (isLeft) {
                view = mInflater.inflate(R.layout.item_chat_left, null);
            } else {
                view = mInflater.inflate(R.layout.item_chat_right, null);
            }
            final ViewHolder2 holder = new ViewHolder2();
            holder.avatar = (CustomImageView) view.findViewById(R.id.iv_userhead);
            holder.unreadIcon = (ImageView) view.findViewById(R.id.unread);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            holder.sendFailIcon = (ImageView) view.findViewById(R.id.send_fail);
            holder.usernameText = (TextView) view.findViewById(R.id.tv_username_tip);
            holder.contentLayout=(RelativeLayout) view.findViewById(R.id.tv_chatcontentRL);
            holder.contentTipText=(TextView) view.findViewById(R.id.tv_chatcontent_tip);
            holder.recommendPic=(ImageView) view.findViewById(R.id.tuijian_pic_url);
            holder.contentText = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.timeText = (TextView) view.findViewById(R.id.tv_sendtime);
            
            holder.videoButton = (ImageButton) view.findViewById(R.id.btn_vedio);
            holder.picture = (ImageView) view.findViewById(R.id.iv_pic);
            holder.voiceLayout = (LinearLayout) view.findViewById(R.id.voice_layout);
            holder.mediaLayout = (LinearLayout) view.findViewById(R.id.media_layout);
            holder.mediaImage = (ImageView) view.findViewById(R.id.image);
            holder.descText = (TextView) view.findViewById(R.id.desc);
            holder.voiceButton = (Button) view.findViewById(R.id.vioce);
            holder.voiceTimeText = (TextView) view.findViewById(R.id.voice_time);
            
              // The holder is stored on the row but not read back here; the listeners rely on each
              // view's own tag instead.
              view.setTag(holder);
             holder.avatar.setOnClickListener(avatarClickListener);
             holder.picture.setOnClickListener(picClickListener);
             holder.videoButton.setOnClickListener(videoClickListener);
             holder.mediaImage.setOnClickListener(mediaClickListener);
             holder.voiceButton.setOnClickListener(voiceClickListener);
             
             // contentLayout is tagged for every type because text long-press is attached to it
             // unconditionally; it is hidden further down unless message_type is 1.
             holder.contentLayout.setTag(message);
             holder.contentLayout.setOnLongClickListener(textLongClickListener);
             holder.contentText.setOnLongClickListener(textLongClickListener);
             
             holder.picture.setOnLongClickListener(picLongClickListener);
             holder.videoButton.setOnLongClickListener(videoLongClickListener);
             holder.mediaLayout.setOnLongClickListener(mediaLongClickListener);
            
              // 设置时间
              holder.timeText.setText(DateUtil2.formatDate(DateUtil2.parseDate(message.getCreated_at(), "yyyy-MM-dd HH:mm"),
                      "yyyy-MM-dd HH:mm"));
              // Sender details are resolved only for incoming rows. Any exception in this branch
              // is printed and swallowed, so the status and body below are still bound.
              if (isLeft) {
                  try {
                    // A sender_id of "-1" marks a system message: avatar and time are hidden and
                    // the name label shows the system-message string resource.
                    if (DateUtil2.nullToEmpty(message.sender_id).equals("-1")) {
                        holder.avatar.setVisibility(View.GONE);
                        holder.timeText.setVisibility(View.GONE);
                        holder.contentText.setVisibility(View.VISIBLE);
                        holder.usernameText.setText(context.getString(R.string.xitongxiaoxitip));
                      }else{
                          holder.avatar.setVisibility(View.VISIBLE);
                          holder.usernameText.setVisibility(View.VISIBLE);
                          holder.contentText.setVisibility(View.VISIBLE);
                          holder.timeText.setVisibility(View.VISIBLE);
                          String name="";
                          holder.avatar.setTag(message);
                          // The local friend table is consulted first; a miss starts a network
                          // lookup while the row is drawn with what is known now.
                          Friend f = database.getFriendById( context,message.sender_id);
                          if(null == f){
                              //处理名字
                              Response.Listener listener = new Response.Listener() {
                                  public void setFriendName(Friend friend){
                                    String  name = "";
                                      if(friend.getType().equals(AppConfig.getInstance().getDefaultRole())){
                                    	  name = friend.getRealName();
                                      }else  {
                                    	  name = friend.getRealName();
                                      }
                                  holder.usernameText.setText(name);
                                 };
                                  @Override
                                  public void onResponse(Object response) {
                                      setFriendName((Friend) response);
                                  }
                              };
                              AccountApi.fetchUserInfo(context,message.sender_id,listener,null,null);
                          }
                          String headerImageUrl = null;
                          if(null != f){
							 headerImageUrl = f.getHeader_image_url();
							 name = f.getRealName(); 
                          }
                          // If the friend is missing or has no avatar URL, the group cached in
                          // preferences under group_id is scanned. The ternary keeps the previous
                          // value on a mismatch, so the last member whose user id matches wins:
                          // for members [A, B] with both matching, B's URL is used.
                          if(null == headerImageUrl){
	                            FriendGroup  friendGroup  = (FriendGroup) PrefUtil.readObject(context, message.group_id);  
	                            List<Friend> friends = friendGroup.getFriends();
	                            for (Friend myFriend:friends) {
	                                headerImageUrl = (myFriend.getUserId().equals(message.sender_id)) ? myFriend.getHeader_image_url():headerImageUrl; 
	                              }
                          }
                         
                          if (!TextUtils.isEmpty(headerImageUrl)) {
                          	// Avatar URLs are relative, so the backup address from AppConfig is
                          	// prepended.
                          	imageLoader.displayImage(AppConfig.getInstance().getBackupAddress()+headerImageUrl, holder.avatar, headOptions);
                          }
                          holder.usernameText.setVisibility(View.VISIBLE);
                          String sendName="";
                          // When the friend was not found, name is still empty here, so the label
                          // stays blank until the asynchronous lookup fills it. Both role branches
                          // use the real name.
                          if(f == null){
                        	  sendName = name;
                          }else if(f.getType().equals(AppConfig.getInstance().getDefaultRole())){
                        	  sendName = f.getRealName();
                          }else  {
                        	  sendName = f.getRealName();
                          }
                          holder.usernameText.setText(sendName);
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                 }
              }else{
            	  // Own messages hide the name label and load the signed-in user's avatar from the
            	  // user database; nothing is loaded if there is no user or no avatar URL.
            	  holder.usernameText.setVisibility(View.GONE);
            	  User user = UserDbUtil.getCurrentUser(context); 
            	  if (null!=user&&!TextUtils.isEmpty(user.getHeader_image_url())) {
      				imageLoader.displayImage(AppConfig.getInstance().getBackupAddress()+user.getHeader_image_url(), holder.avatar, headOptions);
      			}          
              }
              
                // Send status is shown only on own messages. The null checks guard against a
                // layout that lacks the progress or failure views.
                if (isLeft) {
                    
                } else {
                    // 显示自己消息状态
                    if (Level.LEVEL_0.equals(message.send_state)) {
                        // 发送中
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        if (holder.sendFailIcon != null) {
                            holder.sendFailIcon.setVisibility(View.GONE);
                        }
                    } else if (Level.LEVEL_1.equals(message.send_state)) {
                        // 发送成功
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        if (holder.sendFailIcon != null) {
                            holder.sendFailIcon.setVisibility(View.GONE);
                        }
                    } else if (Level.LEVEL_2.equals(message.send_state)) {
                        //发送失败
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        if (holder.sendFailIcon != null) {
                            holder.sendFailIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any send_state other than the three levels hides both indicators.
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        if (holder.sendFailIcon != null) {
                            holder.sendFailIcon.setVisibility(View.GONE);
                        }
                    }
                }
              

            // 如果是文本信息
            holder.contentTipText.setVisibility(View.GONE);
            // The tip, recommendation picture and content layout start hidden and are revealed
            // only by the text branch, so other types never show them.
            holder.recommendPic.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.GONE);
            // Other message_type values leave the body views as the layout defines them and fill
            // only the header and status.
            if (1 == message.message_type) {
            	holder.contentLayout.setVisibility(View.VISIBLE);
            	holder.contentText.setVisibility(View.VISIBLE);
            	holder.picture.setVisibility(View.GONE);
            	holder.voiceLayout.setVisibility(View.GONE);
            	holder.mediaLayout.setVisibility(View.GONE);
            	String content=message.content;
            	try {
                     // Only the first parsed detail is used. If parsing fails, the list is empty
                     // or detail is null, the exception is swallowed by the catch below and
                     // content stays message.content.
                     Message.Detail detail = message.parseDetailList().get(0);
					// A non-empty title marks a shared item: the text turns blue, tapping it goes
					// through forwardMessage, and the tip and recommendation image appear;
					// image_url is loaded as given, without the backup address prefix.
					if (null != detail
							&& !DateUtil2.nullToEmpty(detail.getTitle()).equals("")) {
						holder.contentText.setTextColor(Color.BLUE);
						content = detail.getTitle();
						view.getContext();
						holder.contentText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								forwardMessage(message);
							}
						});
						holder.contentTipText.setVisibility(View.VISIBLE);
						holder.recommendPic.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(detail.getImage_url())) {
							imageLoader.displayImage(detail.getImage_url(),
									holder.recommendPic, imageOptions);
						}
					} else if (!DateUtil2.nullToEmpty(detail.getSubject()).equals(
							"")) {
						// With no title but a subject, the text shows a forwarded-message notice
						// plus the subject, and tapping it opens ForwardMsgDetail with the whole
						// message as the serializable extra "forward_msg".
						content = "给您转发一条" + detail.getSubject();
						holder.contentText.setTextColor(Color.BLUE);
						holder.contentText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										ForwardMsgDetail.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("forward_msg", message);
								intent.putExtras(bundle);
								context.startActivity(intent);
							}
						});
						holder.contentTipText.setVisibility(View.GONE);
						holder.recommendPic.setVisibility(View.GONE);
					} else {
						// With neither title nor subject, the plain content is shown and no click
						// handler is set.
						content = message.content;
						holder.contentTipText.setVisibility(View.GONE);
						holder.recommendPic.setVisibility(View.GONE);
					}
            	}catch(Exception e){
            	}
            	holder.contentText.setText(content);
            	// This tag lets textLongClickListener pass the message when the text itself is
            	// long-pressed.
            	holder.contentText.setTag(message);
            } else if (2 == message.message_type) {
            	holder.contentText.setVisibility(View.GONE);
            	holder.voiceLayout.setVisibility(View.GONE);
            	holder.mediaLayout.setVisibility(View.GONE);
            	// The picture shows the thumbnail and is tagged so both picture listeners can
            	// report it.
            	holder.picture.setVisibility(View.VISIBLE);
            	displayThumbnail(message, holder.picture);            	
            	holder.picture.setTag(message);

            } else if (3 == message.message_type) {
            	holder.contentText.setVisibility(View.GONE);
            	holder.picture.setVisibility(View.GONE);
            	holder.mediaLayout.setVisibility(View.GONE);
            	holder.voiceLayout.setVisibility(View.VISIBLE);
            	// audio_length is shown as stored, with no formatting.
            	holder.voiceTimeText.setText(message.audio_length);
            	if(isLeft){
            		// For incoming voice messages a send_state of "0" shows the unread marker; any
            		// other value hides it.
            		if("0".equals(message.send_state)){
            			holder.unreadIcon.setVisibility(View.VISIBLE);
            		}else{
            			holder.unreadIcon.setVisibility(View.GONE);
            		}
            	}

                // videoButton feeds videoClickListener, which also passes on the unread view found
                // in the same parent.
                holder.videoButton.setTag(message);
                holder.voiceLayout.setTag(message);

            } else if (4 == message.message_type) {
            	holder.contentText.setVisibility(View.GONE);
            	holder.picture.setVisibility(View.GONE);
            	holder.voiceLayout.setVisibility(View.GONE);
            	holder.mediaLayout.setVisibility(View.VISIBLE);
            	
            	// Media messages reuse the thumbnail logic on mediaImage; the text content becomes
            	// the caption and a non-empty audio_path adds a voice button labelled with
            	// audio_length.
            	displayThumbnail(message, holder.mediaImage);         	
            	
                if (!TextUtils.isEmpty(message.content)) {
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.descText.setText(message.content);
                } else {
                    holder.descText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(message.audio_path)) {
                    holder.voiceButton.setVisibility(View.VISIBLE);
                    holder.voiceButton.setText(message.audio_length);
                    holder.voiceButton.setTag(message);
                } else {
                    holder.voiceButton.setVisibility(View.GONE);
                }

                holder.mediaImage.setTag(message);
                // mediaLayout's tag feeds mediaLongClickListener, mediaImage's feeds
                // mediaClickListener.
                holder.mediaLayout.setTag(message);
            } 
        }catch (Exception e) {
			e.printStackTrace();
		}

        return view;
    }
    // Opens the first detail of the message as a forwarded message (type 5).
    private void forwardMessage(final Message message) {
        // Only the clone's fields are changed, so the list item keeps its own type and detail. A
        // null or empty detail list starts nothing; exceptions from parsing, cloning or starting
        // the screen are printed and ignored.
        try {
            List<Message.Detail> details = message.parseDetailList();
            Message.Detail detail=null;
            try {
                if (ListUtils.isNotEmpty(details)) {
                    detail = details.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(null!=detail){
	            Message messageTmp = (Message) message.clone();
				messageTmp.message_type = 5;
				messageTmp.setDetail(detail);
				// mContext is the context held by BaseListAdapter, a different field from the
				// context set in the constructor.
				ActivityHelper.startMessageActivity(mContext, messageTmp);	
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("SdCardPath")
	private void displayThumbnail(Message message,ImageView imageView) {
    	String path = null;
    	String contentUrl = message.thumb_image_url;
    	if(!TextUtils.isEmpty(contentUrl)){
			path = contentUrl.startsWith("/cache")?AppConfig.getInstance().getBackupAddress()+contentUrl:"file://"+contentUrl;
	    	imageLoader.displayImage(path, imageView, imageOptions);
    	}

	}
    /**
     * Holds one row's views; a new holder is built for every row because rows are always inflated
     * anew.
     */
    static class ViewHolder2 {

        ImageView picture;
        CustomImageView avatar;
        ImageView unreadIcon;

        TextView usernameText;
        ProgressBar progressBar;
        ImageView sendFailIcon;
        TextView timeText;
        
        TextView descText;
        TextView voiceTimeText;
        TextView contentText;
        TextView contentTipText;
        RelativeLayout contentLayout;
        ImageButton videoButton;
        LinearLayout voiceLayout;
        LinearLayout mediaLayout;
        ImageView mediaImage;
        Button voiceButton;
        ImageView recommendPic;
    }

    /**
     * Each method is reached only through the shared listener fields, which pass the Message taken
     * from the clicked view's tag.
     */
    public interface MessageActionListener {

        public void onTextLongClick(Message message,View v);

        public void onVideoLongClick(Message message,View v);

        public void onVoiceClick(Message message);

        public void onAvatarClick(Message message);

        public void onPicClick(Message message);

        public void onPicLongClick(Message message,View v);

        /**
         * playButton is the video button found in the clicked view's parent; unreadView is null
         * when that parent has no unread view.
         */
        public void onVideoClick(Message message, ImageButton playButton, ImageView unreadView);

        public void onMediaClick(Message message);

        public void onMediaLongClick(Message message);
    }
}
