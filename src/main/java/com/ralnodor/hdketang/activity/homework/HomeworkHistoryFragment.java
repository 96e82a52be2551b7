/*
 * Shows a pull-to-refresh list of homework items for the message type given in the arguments, with
 * loading and empty layouts. Loading is handed to HwContentPresenter, built with this fragment as
 * its view. The presenter fills the shared circleList, and the view callbacks below stop the
 * refresh animation, redraw the adapter or report errors. Tapping an item opens a view or submit
 * screen and remembers it in currentContent, so the next resume refreshes only that item rather
 * than the whole list. A broadcast or a pull from the top clears the list and reloads the first
 * page.
 */
package com.ralnodor.hdketang.activity.homework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.UXinPublicWebActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.activity.base.BaseFragment;
import com.ralnodor.hdketang.adapter.HwHistoryAdapter;
import com.ralnodor.hdketang.adapter.callback.HomeworkItemListener;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.homework.content.mvp.HomeworkModel;
import com.ralnodor.hdketang.homework.content.mvp.HwContentPresenter;
import com.ralnodor.hdketang.homework.content.mvp.HwContentView;
import com.ralnodor.hdketang.history.status.HWStatusView;
import com.ralnodor.hdketang.util.AudioPlayer;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HomeworkHistoryFragment extends BaseFragment 
    implements PullToRefreshBase.OnRefreshListener<ListView>, HwContentView, HWStatusView {

    /**
     * Read from the "message_type" argument in onCreate, then passed to the model and to every
     * presenter load so that only this type is listed.
     */
    private int messageType;
    /**
     * Subscription of the load in progress. reloadList refuses to start another while it is still
     * subscribed, so overlapping pulls are dropped rather than queued.
     */
    private Subscription loadTask;
    private ListView listView;
    private TextView emptyText;
    private HwContentPresenter presenter;
    private PullToRefreshListView pullListView;
    private HwHistoryAdapter adapter;
    private AudioPlayer audioPlayer;
    private User user;
    private RelativeLayout emptyLayout;// 提示内容布局
    private RelativeLayout loadingLayout;// 加载提示布局

    /**
     * Backing store shared by the adapter, through its items list, and by the presenter loads.
     * Changes reach the screen only after notifyDataSetChanged.
     */
    private CircleListWapper<HWContent> circleList = new CircleListWapper<HWContent>();
    /**
     * Item last opened from the list. Non-null with a message_id means the next reloadIfNeeded
     * refreshes just that item. Null means a full reload. Non-null without a message_id means
     * nothing is reloaded.
     */
    private HWContent currentContent = null;
    
    /**
     * Stores the type and title in the arguments bundle. onCreate reads "message_type" back, so
     * instances must be created here or given the same key.
     */
    public static HomeworkHistoryFragment newInstance(int type, String title) {
        HomeworkHistoryFragment fragment = new HomeworkHistoryFragment();

        Bundle args = new Bundle();
        args.putInt("message_type", type);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }
    
    @Override
    public void hideLoading() {
        // loadingLayout is assigned only in initViews, so calls that arrive before the view exists
        // do nothing.
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }
    
    
    private void initViews(View root) {
        try {
        	pullListView = (PullToRefreshListView) root.findViewById(R.id.msg_list);
            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
            pullListView.setOnRefreshListener(this);

            listView = pullListView.getRefreshableView();
            // The adapter outlives view recreation and keeps pointing at circleList.items, so a
            // recreated list shows the rows already loaded.
            if (adapter == null) {
                adapter = new HwHistoryAdapter(activity, circleList.items, itemListener);
            }
            listView.setAdapter(adapter);
            
            emptyLayout = (RelativeLayout) root.findViewById(R.id.rl_content);
            loadingLayout = (RelativeLayout) root.findViewById(R.id.rl_loading);
            emptyText = (TextView) root.findViewById(R.id.tv_content);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 局部刷新列表
     */
    private void reloadList(boolean down, boolean clear) {
    	try {
			// An active subscription means a load is still running. Returning here keeps two loads
			// from writing into circleList at the same time.
			if (loadTask != null && !loadTask.isUnsubscribed()) {
				Logger.logError("刷新任务正在进行，不再刷新");
				return;
			}
			// Empties the rows and tells the adapter at once, so the list goes blank before the
			// first page arrives.
			if (clear && circleList.items != null) {
				circleList.items.clear();
				adapter.notifyDataSetChanged();
			}
			if (presenter != null) {
				// clear selects a fresh first-page load. Otherwise the presenter loads older data
				// after what circleList already holds.
				if (clear) {
					loadTask = presenter.loadFirstPage(down, circleList, messageType);
				} else {
					loadTask = presenter.loadOldData(down, circleList, messageType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 更新提示view
     */
    private void updateEmptyView(){
        try {
        	if(circleList != null && circleList.items.size() == 0) {
        		emptyLayout.setVisibility(View.VISIBLE);
        		
        	} else {
        		emptyLayout.setVisibility(View.GONE);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Any "homework.reloadBroadcast" intent clears the list and reloads the first page. The
     * receiver is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	reloadList(true, true);
        }
    };
    
    private HomeworkItemListener itemListener = new HomeworkItemListener() {
		
		@Override
		public void onItemClick(HWContent content) {
			// Submitted items open the circle screen and the others open the submit screen. Both
			// receive the item under the "message" extra.
			if (content.isSubmit()) {
                Intent intent = new Intent(activity, HWCircleActivity.class);
        	    intent.putExtra("title", "查看作业");
                intent.putExtra("message", content);
                startActivity(intent);
			} else {
				Intent intent = new Intent(activity, HWSubmitActivity.class);
		    	intent.putExtra("title", "提交作业");
		        intent.putExtra("message", content);
		        startActivity(intent);
			}
			
			// Remembered so that onResume refreshes only this item's status when the user comes
			// back.
			currentContent = content;
		}
		
		@Override
		public void onItemSelected(HWContent content) {
			
		}
		
		@Override
		public void onAttachmentClick(View row, View view, Integer select, Object object) {
			// The object is cast to AttachDescription before the switch, even for the image case,
			// which does not use it.
			AttachDescription description = (AttachDescription) object;
        	switch (view.getId()) { 
	            case R.id.ib_send_notice_audio: {
	                ImageButton btn = (ImageButton) view;
	                audioPlayer.play(description.source_url, btn);
	                break;
	            }
        	
        	    case R.id.iv_send_notice_img: {
        	    	// Images come from the row's tag, starting at index select. A fresh HWContent
        	    	// keeps the return from the viewer off the full-reload branch, since it is
        	    	// non-null.
        	    	ActivityHelper.showImages(getContext(), 0, row.getTag(), select);
        	    	currentContent = new HWContent();
	                break;
	            }
        	
        	    case R.id.ll_voice_layout: {
        	    	ImageButton btn = (ImageButton) view.findViewById(R.id.ib_voice_anim);
	                // Swaps the player's icons before playing, so the animation runs on the inner
	                // ib_voice_anim button.
	                audioPlayer.setIconResIds(R.drawable.sound_con3, R.drawable.animation_voice);
	                audioPlayer.play(description.source_url, btn);
	                break;
	            }

        	    default:
        	        break;
            }
		}
	};
    
	/**
     * 刷新所有状态
     */
    private synchronized void reloadIfNeeded() {
        // prepared is inherited from BaseFragment. Until it is set, nothing is reloaded.
        if (prepared) {
        	if (currentContent != null && !TextUtils.isEmpty(currentContent.message_id)) {
        		List<HWContent> items = new ArrayList<HWContent>();
        		items.add(currentContent);
        		
        		// Items whose getMessage_type() is 18 go through refreshBatchItems and all others
        		// through updateStatus. Both receive a one-item list holding currentContent.
        		if (currentContent.getMessage_type() == 18) { 
            		presenter.refreshBatchItems(circleList, items); 
            	} else {
        		    presenter.updateStatus(circleList, items, true);
            	}
        		
        	} else if (currentContent == null) {
        		reloadList(true, true);
        	}
        }
    }

    /**
     * 刷新完成回调
     */
    @Override
    public void showEmptyView(boolean hasNewData) {
    	try {
    		pullListView.onRefreshComplete();

         	// The end-of-load toast appears only when new data is reported and the list is not
         	// empty.
         	if (hasNewData && circleList != null && circleList.items.size() > 0) {
         		activity.showToast(getResources().getString(R.string.hw_load_end));
         	}
         	adapter.notifyDataSetChanged();
         	updateEmptyView();
         	
    	} catch (Exception e) {
    		e.printStackTrace();
         }
    }

    @Override
    public void refresh() {
        reloadIfNeeded();
    }

    @Override
    public void reloadAll() {
        // Clearing the remembered item forces reloadIfNeeded down the full-reload branch.
        currentContent = null;
        reloadIfNeeded();
    }
    
    @Override
    public void onUpdateSucceeded() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataChanged() {
        reloadIfNeeded();
        EventBus.getDefault().post("realod");
    }
    
    /**
     * 显示提示信息
     */
    @Override
    public void onLoadError(VolleyError error) {
    	String message = error.getMessage();
    	// A Volley error may carry no message. In that case only the refresh animation is stopped.
    	if (!TextUtils.isEmpty(message)) {
    		activity.showToast(message);
    	}
    	if (pullListView != null) {
            pullListView.onRefreshComplete();
        }
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
        // Delivery to onEvent follows visibility: the fragment registers when shown and
        // unregisters when hidden, and hiding also stops any audio.
        if (visible) {
            EventBus.getDefault().register(this);
            if (presenter != null) {
                presenter.handleRemove(messageType);
            }
        } else {
            EventBus.getDefault().unregister(this);
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageType = getArguments().getInt("message_type");
        presenter = new HwContentPresenter(new HomeworkModel(activity, messageType), this);
        user = UserDbUtil.getCurrentUser(activity);
        audioPlayer = new AudioPlayer(activity);

        activity.registerReceiver(reloadReceiver, new IntentFilter("homework.reloadBroadcast"));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.act_hw_history, container, false);
        // The layout's header and hint bar are hidden here, and the list and status views are
        // wired in initViews.
        root.findViewById(R.id.header_layout).setVisibility(View.GONE);
        root.findViewById(R.id.ll_header_hint).setVisibility(View.GONE);
        
        initViews(root);
        return root;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(reloadReceiver);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Each resume either refreshes the remembered item or reloads all of them, as described on
        // currentContent.
        reloadIfNeeded();
    }
    
    public void onEvent(MessageEvent event) {
        // Events that arrive while the fragment is not resumed are ignored. On success with data a
        // web page opens with event.data; otherwise a non-empty message is shown as a toast.
        if(isResumed()) {
            activity.dismissProgress();

            if(event.success && event.data != null) {
                activity.openActivity(UXinPublicWebActivity.class, event.data);
            } else if(!TextUtils.isEmpty(event.message)) {
                activity.showToast(event.message);
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A top pull clears the list and loads the first page, while a bottom pull keeps the rows
        // and loads older ones. Both pass false as down, whereas the broadcast and reloadIfNeeded
        // pass true.
        switch (refreshView.getCurrentMode()) {
		    case PULL_FROM_START:
		    	reloadList(false, true);
		    	break;
		    	
		    case PULL_FROM_END:
		    	reloadList(false, false);
	            break;

		    default:
		        break;
        }
    }
}
