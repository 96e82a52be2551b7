/*
 * Lists stored messages of one type from MessageDao in pages of 10, loaded on a background task
 * into the messages group that backs SystemRecommendAdapter. A pull from the top restarts the list
 * and a pull from the bottom appends the next page. Each appended page is marked read and the
 * string "realod" is posted on EventBus. Tapping a row resolves its resource: if the sender is not
 * a local friend, the profile is fetched and saved first, then ResourceOpener is called with the
 * sender's register name. The returned description is cached and opened according to its format,
 * and a long press deletes a row after confirmation.
 */
package com.ralnodor.hdketang.activity.homework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseFragment;
import com.ralnodor.hdketang.adapter.SystemRecommendAdapter;
import com.ralnodor.hdketang.adapter.listener.MessageActionListener;
import com.ralnodor.hdketang.api.resource.ResourceOpener;
import com.ralnodor.hdketang.b.user.UserApi;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.MessageDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;
import com.ralnodor.hdketang.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

public class SystemRecommendFragment extends BaseFragment 
    implements PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Read from "message_type" in onCreate. With 0, initList creates no adapter and appendMessages
     * ignores loaded rows.
     */
    private int messageType;
    /**
     * Set as soon as a tap starts its requests, before any response arrives.
     */
    protected Message currentMessage;
    /**
     * Set by the LoadMessagesTask constructor and cleared once its results are handled.
     * loadMessages returns early while it is true.
     */
    private boolean loading = false;
    private ListView listView;
    private SystemRecommendAdapter adapter;
    private MessageDao messageDao;
    private PullToRefreshListView pullListView;
    /**
     * Last resource description returned for a tap. openMessage passes its res_list to the image
     * viewer.
     */
    private ResDescription resDescription;
    private RelativeLayout contentLayout;// 提示内容布局

    /**
     * Rows shown by the adapter. Their count is also the offset of the next page query.
     */
    private Group<Message> messages = new Group<Message>();
    
    public static SystemRecommendFragment newInstance(int type, String title) {
        SystemRecommendFragment fragment = new SystemRecommendFragment();

        Bundle args = new Bundle();
        args.putInt("message_type", type);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }
    
    /**
     * 老师推荐的内容下载：查询云资源媒体服务器获取下载路径
     */
    MessageActionListener itemListener = new MessageActionListener() {
		// Every bound row installs the list-wide long-click handler again. Each call replaces the
		// previous listener, so a single handler stays active.
		@Override
		public void onItemBound(Message message) {
			setupLongClickListener();
		}
		
		// The progress dialog shown first is dismissed here when the detail is missing, or later
		// in the response listener.
		@Override
		public void onItemClick(final Message message) {
			activity.showProgress(R.string.waiting);
			
			final Message.Detail detail = message.getDetail();
			if (detail == null) {
				activity.dismissProgress();
				return;
			}
			
			int sourceType = detail.getSourceType();
			// A source type of 0 on the detail falls back to the "sourceType" field of the
			// message's JSON content.
			if (sourceType == 0) {
				sourceType = Integer.valueOf(parseSourceType(message.getContent()));
			}
			
   		    // Shared by both request paths below. Only the first res_list entry supplies the
   		    // content URL, and the whole description is kept and cached before the message is
   		    // opened.
   		    final Response.Listener<ResDescription> listener = new Response.Listener<ResDescription>() {
				@Override
				public void onResponse(ResDescription response) {
					activity.dismissProgress(); // 取消等待状态UI
					if (response != null && response.hasContent()) { 
						VcomResourse resourse = response.res_list.get(0);
						detail.setContent_url(resourse.path);
						
						resDescription = response;
						cacheResource(response);
						openMessage(message);
						
					} else {
						activity.showAlert(R.string.tip, getString(R.string.load_res_faiulre_tip), null);
					}
				}
			};
			
			// Looks up the sender by the detail's student id, because the resource request needs
			// that friend's register name.
			Friend friend = new FriendDao().findFriendByName(getContext(), detail.getStudentId());
			if (friend == null) {
				// Copied into a final local so the anonymous listener below can read it.
				final int type = sourceType;
				// 如果是陌生人，则先本地保存好友记录，才能下载消息对应的内容
				LocalProcessor processor = new LocalProcessor() {
					// The fetched profile is saved to the local friend table through this
					// processor. Any insert failure is rethrown as DBError.
					@Override
					public void save2Local(Context context, Object item) throws DBError {
						saveFriend(context, (Friend) item);
					}
					
					public void saveFriend(Context context, Friend friend) throws DBError {
						try {
							FriendDao friendDao = new FriendDao();
							friendDao.insertFriend(getContext(), friend);
						} catch (Exception e) {
							throw new DBError(e);
						}
					}
				};
				
				// Once the profile arrives, requests the resource with the fetched friend's
				// register name, in the same way as the known-friend branch.
				Response.Listener<Friend> friendlistener = new Response.Listener<Friend>() {
					public void onResponse(Friend response) {
						ResourceOpener.requestResource(getContext(), type, 
								detail.getRcode(), response.getRegisterName(),
								listener, activity.getErrorListener());
					}
				};
				
				UserApi.fetchFriendProfile(getContext(), 
						detail.getStudentId(), friendlistener, activity.getErrorListener(), processor);
				
			} else {
				ResourceOpener.requestResource(getContext(), sourceType, 
					detail.getRcode(), friend.getRegisterName(),
					listener, activity.getErrorListener());
			}
			
			// Recorded immediately, while the requests above are still running asynchronously.
			currentMessage = message;
		}
	};

	/**
	 * Long-pressing a row asks for confirmation, then deletes the message by message_id from the
	 * database, drops it from messages and refreshes the adapter. The handler returns true to
	 * consume the long press.
	 */
	private boolean setupLongClickListener() {
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> parent, View view, 
	                int position, long id) {
	            final Message message = (Message) parent.getItemAtPosition(position);
	            new AlertDialog.Builder(activity)
	                    .setTitle("是否删除该记录？")
	                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface di, int which) {
	                            try {
	                                // The database delete runs first, so if it throws, the row
	                                // stays in the list.
	                                messageDao.deleteMessageById(activity, message.message_id);
	                                messages.remove(message);
	                                adapter.notifyDataSetChanged();
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                        }
	                    })
	                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface di, int which) {
	                        	
	                        }
	                    })
	                    .create().show();
	            return true;
	        }
	    });
	    return true;
	}
	
	
	/**
	 * Returns the "sourceType" field of a JSON content string as text, or "0" when the content is
	 * empty, lacks the key or is not valid JSON. For example, {"sourceType":"3"} gives "3".
	 */
	private String parseSourceType(String content){
		String sourceType = "0";
		if(!TextUtils.isEmpty(content)){
			try {
				JSONObject object = new JSONObject(content);
				if(object != null && object.has("sourceType")) {
					sourceType = object.optString("sourceType");
				}
			} catch (Exception e) {
				Logger.logError("parse teacher recommand content error!");
			}
		}
		return sourceType;
	}
	
	/**
	 * Asks the DAO to mark this type as read and then posts "realod" on EventBus. A failure in
	 * either step is only logged.
	 */
	private void reloadData() {
		try {
	    	messageDao.markReadByType(getContext(), messageType);// 标记为已读
	    	EventBus.getDefault().post("realod");
		} catch (Exception e) {
		    Logger.logException(e);
		}
	}
	
	private void initViews(View root) {
        root.findViewById(R.id.header_layout).setVisibility(View.GONE);
        contentLayout = (RelativeLayout) root.findViewById(R.id.rl_content);
        
        initList(root);
    }
	
	/**
	 * Dispatches on the lowercased detail format. Images show resDescription.res_list from index
	 * 0, video and audio play the content URL taken from the response, external and link formats
	 * go to their helpers, and anything else shows a toast.
	 */
	private void openMessage(Message message) {
		Message.Detail detail = message.getDetail();
		if (detail == null) return;
		
		try {
    		String format  = "";
			if (!TextUtils.isEmpty(detail.getFormat())) {
				format = detail.getFormat().toLowerCase();
			}
			
			if (ActivityHelper.isImageFormat(format)) {
				ActivityHelper.showImages(getContext(), 0, resDescription.res_list, 0);
			} else if (ActivityHelper.isVideoFormat(format) || ActivityHelper.isAudioFormat(format)) {
				ActivityHelper.playMedia(activity, detail.getContent_url());
			} else if (ActivityHelper.isExternalFormat(format)) {
				ActivityHelper.openExternal(activity);
			} else if (ActivityHelper.isLinkFormat(format)) {
				ActivityHelper.openLink(activity, message);
			} else {
				activity.showToast("暂不支持的格式");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logException(e);
		}
	}
	
	private void cacheResource(ResDescription description) {
		((UxinApplication) activity.getApplicationContext()).getCache().put("resourses", description);
	}
	
    private void appendMessages(List<Message> newMessages) {
        try {
            // With messageType 0 there is no adapter, so only the empty view is updated.
            if (messageType != 0) {
                int oldSize = messages.size();
                messages.addAll(newMessages);
                adapter.notifyDataSetChanged();
                // Scrolls to the first new row. For example, with 20 rows shown and 10 appended,
                // the selection moves to index 20.
                listView.setSelection(oldSize);
                // Each appended page marks the type as read again.
                reloadData();
            }
            updateEmptyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * The hint layout is visible whenever messages is empty.
     */
    private void updateEmptyView(){
        if(messages != null && messages.size() != 0) {
        	contentLayout.setVisibility(View.GONE);
        } else {
        	contentLayout.setVisibility(View.VISIBLE);
        }
    }
	
    private void initList(View root) {
        try {
            pullListView = (PullToRefreshListView) root.findViewById(R.id.msg_list);
            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
            pullListView.setOnRefreshListener(this);

            listView = pullListView.getRefreshableView();
            // Both pause flags are false, so images keep loading while the list scrolls or flings.
            ImageLoader ImageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader, false, false));

            if (messageType != 0) {
                adapter = new SystemRecommendAdapter(activity, itemListener);
                listView.setAdapter(adapter);
                adapter.setMessages(messages);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * A reset clears the rows before the query, so the query starts at offset 0; otherwise the
     * offset is the current row count. For example, with 25 rows loaded, a bottom pull queries
     * offset 25 with limit 10.
     */
    private void loadMessages(boolean reset) {
        if (loading) return;
        if (reset) {
            messages.clear();
        }
        new LoadMessagesTask().execute(messageType, messages.size(), 10);
    }
    
    private class LoadMessagesTask extends FixedAsyncTask {
        
        /**
         * Start offset of this query. onMessagesLoaded uses it to tell a first page from a later
         * one.
         */
        public Integer offset;
        /**
         * Setting loading in the constructor, on the calling thread, blocks a second loadMessages
         * call before the task has even started.
         */
        public LoadMessagesTask() {
            SystemRecommendFragment.this.loading = true;
        }
        
        /**
         * The parameters are type, offset and limit, in that order. A DAO exception is printed and
         * yields null.
         */
        protected List<Message> queryInBackground(Object... params) {
            offset = (Integer) params[1];
            List<Message> messages = null;
            try {
                messages = messageDao.queryMessagesByType((Integer) params[0], (Integer) params[1],
                        (Integer) params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return messages;
        }
        
        protected void onMessagesLoaded(List<Message> newMessages) {
            // Ends the pull animation and updates the empty view before checking the results, so
            // both happen even when nothing comes back.
            pullListView.onRefreshComplete();
            updateEmptyView();

            if (newMessages == null || newMessages.size() == 0) {
                // The toast appears only when an empty result came from offset 0. An empty later
                // page is silent.
                if(offset == 0) {
                    activity.showToast("没有更多数据了");
                }
            } else {
                appendMessages(newMessages);
            }

            // Cleared last, so loadMessages stays blocked until the results above are applied.
            loading = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryInBackground(params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            onMessagesLoaded((List<Message>) result);
        }
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
        
    }

    @Override
    public void refresh() {
        // refresh always reloads from the start, whereas reloadAll does so only once
        // BaseFragment's prepared flag is set.
        loadMessages(true);
    }

    @Override
    public void reloadAll() {
        if(prepared) {
            loadMessages(true);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageType = getArguments().getInt("message_type");
        messageDao = new MessageDao();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.act_xitongtuijian, container, false);
        initViews(root);
        
        return root;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A top pull clears the list and reloads the first page, and a bottom pull appends the
        // next 10 rows.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_START:
                loadMessages(true);
                break;
            case PULL_FROM_END:
                loadMessages(false);
                break;
            default:
                break;
        }
    }
    
}
