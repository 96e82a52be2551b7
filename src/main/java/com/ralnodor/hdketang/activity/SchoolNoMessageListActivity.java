/*
 * Lists the locally stored messages of one school account, newest at the bottom, and lets the user
 * reload them or open the account's detail page. onCreate reads the "snschool" extra, sets up the
 * header, calls initViews to build the pull-to-refresh list and adapter, and starts the first
 * SchoolNoMessageLoadTask. That task reads snsendmessagelog rows for the school, marks them read,
 * and hands them to showMessages. showMessages fills the adapter and grows pageSize, so each later
 * load fetches more rows. A broadcast receiver, registered from onStart until onStop, reloads the
 * list when a "haveSchoolNoMessage" state arrives. The menu listener can clear the rows or
 * unfollow the school through SchoolNoAttentionChangeTask.
 */
package com.ralnodor.hdketang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.SchoolNoMessageAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.contact.SchoolManager;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.SendLogDao;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.util.ChatTabNotifier;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.PopupMenuHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.http.ServerResponse;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 学校号消息列表
 */
public class SchoolNoMessageListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
	/**
	 * Wraps listView. initViews assigns both, and showMessages relies on the wrapper, so initViews
	 * must run before any load task finishes.
	 */
	PullToRefreshListView pullToRefreshList;
	ListView listView;
	// 更多菜单
	PopupMenuHelper<String> popupMenu;
	List<String> menuItems;
	/**
	 * Created in initViews; showMessages replaces its message list on every non-empty load.
	 */
	private SchoolNoMessageAdapter adapter;
	private SnSchool school;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Any exception during setup is printed and stops the remaining steps. The first load
	        // starts only if every step before it succeeded.
	        try { 
	            setContentView(R.layout.act_schoolno_message_list);
                // The base title bar is set up before the header views below are changed.
                super.initTitleBar();
	            if (getIntent().getExtras() != null) {
	                school = (SnSchool) getIntent().getExtras().get("snschool");
	            }
	            //更新标题
	            TextView tv = (TextView) findViewById(R.id.title);
	            tv.setText(school.getSchoolName());           
		        Button btn2 = (Button) findViewById(R.id.btn_right2);
		        btn2.setText("");
		        btn2.setVisibility(View.VISIBLE);// 显示此按钮
		        btn2.setBackgroundResource(R.drawable.xuexiaohaowubeijing);  
		        setupMoreMenu(btn2);
		        Button btn = (Button) findViewById(R.id.btn_right);
		        btn.setVisibility(View.GONE);
	            //学校号详情
		        findViewById(R.id.btn_right2).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The second header button opens the detail page for the same school
						// object.
						Intent intent = new Intent(com.ralnodor.hdketang.activity.SchoolNoMessageListActivity.this, com.ralnodor.hdketang.activity.SchoolNoDetailActivity.class);
                        intent.putExtra("snschool", school);
                        startActivity(intent);				
					}
				});
	            initViews();
	            // First load, at the initial pageSize of 10.
	            new SchoolNoMessageLoadTask(true).execute(new String[0]);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	 //注册消息接收
	 private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads only for intents whose extras carry a "state" of "haveSchoolNoMessage";
				// all other broadcasts are ignored.
				if(intent.getExtras()!=null){
					String state= intent.getExtras().getString("state");
					if (state!=null&&state.equals("haveSchoolNoMessage"))  {
						new SchoolNoMessageLoadTask(true).execute(new String[0]);
					}
				}						
					
			}

	 };
	 @Override
	 protected void onStart() {
	        super.onStart();
	        try {
	        	// Registered in onStart and unregistered in onStop, so reloads from broadcasts
	        	// happen only while the page is visible. Exceptions from either call are printed.
	        	registerReceiver(refreshReceiver, new IntentFilter("com.meijiale.macyandlarry.activity.CHATLIST"));
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	 }
	 @Override
	 protected void onResume() {
	        super.onResume();
	 }
	 @Override
	 protected void onStop() {
	        super.onStop();
	        try {
	            unregisterReceiver(refreshReceiver);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	 }
	 @Override
	 protected void onDestroy() {
	        super.onDestroy();
	 }
	 /**
	     * 菜单更多
	     *
	     * @param moreBtn
	     */
	    private void setupMoreMenu(Button moreBtn) {
	        popupMenu = new PopupMenuHelper<String>();
	        menuItems = new ArrayList<String>();
	        menuItems.add("清空内容");
	        menuItems.add("不再关注");
	        popupMenu.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // The tag is the entry's index. Index 0 deletes the rows with SQL, shows a
	                // toast, and reloads, after which the list shows the empty tip. Index 1
	                // requests an unfollow with type 0. The menu is dismissed after either.
	                int id = (Integer) v.getTag();
	                switch (id) {
	                    case 0:
	                    	AppDatabase.getInstance(SchoolNoMessageListActivity.this).sqlExecSQL("delete from snsendmessagelog where schoolId=" + school.getSchoolId());
	                    	Toast.makeText(SchoolNoMessageListActivity.this, R.string.school_no_cleansuccesstip, Toast.LENGTH_LONG).show();
	                    	new SchoolNoMessageLoadTask(true).execute(new String[0]);
	                        break;
	                    case 1:
	                        new SchoolNoAttentionChangeTask(0).execute(new String[0]);
	                        break;
	                }
	                popupMenu.dismiss();
	            }

	        });
	    }  
	    /**
	     * Ends the pull-refresh indicator first, so the spinner also stops when nothing is found.
	     * A null or empty list hides the list and shows the tip text; otherwise the tip is hidden
	     * and the adapter gets the new rows.
	     */
	    private void showMessages(List<SnSendmessagelog> messages,boolean clear){	    	   
    	pullToRefreshList.onRefreshComplete();
        if(messages == null || messages.size() <= 0){
    	    pullToRefreshList.setVisibility(View.GONE);
    		TextView tv =(TextView)findViewById(R.id.tip);
    		if(tv != null){
    			tv.setVisibility(View.VISIBLE);
        		tv.setText(getString(R.string.school_no_messagetip));
    		}    			
    	}else{
    		((TextView)findViewById(R.id.tip)).setVisibility(View.GONE);
    	    pullToRefreshList.setVisibility(View.VISIBLE);
	        if (messages != null) {
	            adapter.setMessages(messages);
	            adapter.notifyDataSetChanged();
	            // Grows by 10 after each non-empty display. The first load is limited to 10 rows,
	            // the next reload (pull, broadcast or clear) to 20, then 30.
	            pageSize = pageSize + 10;        
	        }           
    	}  
	    }
	    /**
	     * Written by the background query and returned to onPostExecute. If the query throws, the
	     * value from the previous load is returned, which is null before any load has succeeded.
	     */
	    List<SnSendmessagelog> messages = null;
	    int pageSize = 10; 
	    protected class SchoolNoMessageLoadTask extends FixedAsyncTask {
	    	/**
	    	 * Set from the constructor argument and passed to showMessages.
	    	 */
	    	boolean refresh = false;
	    	public SchoolNoMessageLoadTask(boolean clear){
	    		this.refresh =clear;
	    	}
	        @Override
	        protected Object doInBackground(Object[] uid) {
	            return queryMessages((String[]) uid);
	        }

	        protected List<SnSendmessagelog> queryMessages(String... uid) {
	            try {
	    	        // Selects this school's rows, newest first by createTime, capped at pageSize,
	    	        // so it gets the latest N. Reversing them puts the oldest first, so the newest
	    	        // appear at the bottom. For example, with 35 stored rows and pageSize 20, the
	    	        // 20 newest are shown in time order.
	    	        QueryBuilder<SnSendmessagelog,String> query= AppDatabase.getInstance(SchoolNoMessageListActivity.this).getQueryBuilder(SnSendmessagelog.class);
	    	        query.where().eq("schoolId", school.getSchoolId());
	    	        query.orderBy("createTime", false);
	    	        query.limit((long) pageSize);
	    	        
					messages= AppDatabase.getInstance(SchoolNoMessageListActivity.this).queryList(SnSendmessagelog.class,query);
					Collections.reverse(messages);
					// 显示消息列表时设置为已读
					new SendLogDao().markReadBySchool(SchoolNoMessageListActivity.this, school.getSchoolId());
	            } catch (Exception e) {
					e.printStackTrace();
				}
	            
	            
	            return messages;
	        }

	        @Override
	        protected void onPostExecute(Object result) {
	            onMessagesLoaded((List) result);
	        }

	        /**
	         * Runs on the UI thread after every load, including empty ones, and then sends the
	         * chat notification.
	         */
	        protected void onMessagesLoaded(List<SnSendmessagelog> messages) {
	        	showMessages(messages,refresh);	
				// 显示通知栏
				ChatTabNotifier.getInstance().sendChatNotification(
						SchoolNoMessageListActivity.this);
	        }
	    }
	    private void initViews() {	    	
	        
	        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.msg_list);	        
	        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.msg_list);
	        // Only pulling from the top is enabled; a pull calls onRefresh.
	        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	        pullToRefreshList.setOnRefreshListener(this);
	        listView = pullToRefreshList.getRefreshableView();
	        // Always-scroll transcript mode keeps the list at its bottom when the adapter's data
	        // changes.
	        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);	        
	        AbsListView.OnScrollListener  listener = new AbsListView.OnScrollListener() {

	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	                Logger.logDebug("onScroll firstVisibleItem =" + firstVisibleItem + " visibleItemCount=" + visibleItemCount
	                        + " totalItemCount=" + totalItemCount);
	                // While a refresh is running, transcript mode is turned off so the list does
	                // not jump to the bottom. The next scroll event after the refresh turns it
	                // back on.
	                if(pullToRefreshList.isRefreshing()){
	                	listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	                }else{
	                	listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	                }
	            }
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	                Logger.logDebug("onScrollStateChanged scrollState =" + scrollState);
	                if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
	                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
	                        && view.getLastVisiblePosition() == view.getCount() - 1) {                	
	              
	                } }
	            };


			
			
	            ImageLoader loader = ImageLoader.getInstance();
			    //监听滚动
	            listView.setOnScrollListener(new PauseOnScrollListener(loader, false, false, listener));
				listView.setOnTouchListener(new View.OnTouchListener() {
				
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves touch events to the list's normal handling.
						return false;
					}
				});
	            listView.setOnScrollListener(new PauseOnScrollListener(loader, false, false, listener));
				listView.setOnTouchListener(new View.OnTouchListener() {
					private float touchStartX;
					private float touchStartY;
				
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

	        adapter = new SchoolNoMessageAdapter(this);
	        listView.setAdapter(adapter);

	    }

	   private class  SchoolNoAttentionChangeTask extends  FixedAsyncTask {
	        /**
	         * 1 follows and 0 unfollows; this page only sends 0, from the menu.
	         */
	        private Integer type;

	        public SchoolNoAttentionChangeTask(Integer type) {
	            this.type = type;
	        }

	        protected ServerResponse requestAttentionChange(String... uid) {
	            ServerResponse   resp = null;
	            try {
	                // Any exception becomes a null response. handleResult then fails on reading
	                // its data and shows the generic failure toast from its catch.
	                resp = SchoolManager.getInstance().setAttention(SchoolNoMessageListActivity.this, school.getSchoolId(), type.intValue());
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            return resp;
	        }

	        @Override
	        protected Object doInBackground(Object[] params) {
	            return requestAttentionChange((String[]) params);
	        }

	        @Override
	        protected void onPostExecute(Object result) {
	            handleResult((ServerResponse) result);
	        }

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // The progress text comes from a string resource; handleResult dismisses the
	            // dialog.
	            DialogHelper.getInstance().showProgress(SchoolNoMessageListActivity.this,
	            		getResources().getString(R.string.school_no_zhengzaiguanzhu));              
	        }

	        protected void handleResult(ServerResponse resp) {
	            try {
	                DialogHelper.getInstance().dismissProgress();
	                // Unlike the detail page, the data is parsed before success is checked, and no
	                // state field is read. A missing or non-JSON body therefore ends in the catch,
	                // which shows a generic failure toast after the dialog has been dismissed.
	                JSONObject jsonObject = new JSONObject(resp.getData());
                    if (type == 1) {
                        if (resp.isSuccess()) {
                            Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(SchoolNoMessageListActivity.this, SchoolNoMessageListActivity.class);
                            startActivity(intent);
                            SchoolNoMessageListActivity.this.finish();
                        } else {
                            Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (resp.isSuccess()) {
                            Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            // After a successful unfollow, the chat list is opened and this page
                            // is closed.
                            Intent intent = new Intent(SchoolNoMessageListActivity.this, ChatListActivity.class);
                            startActivity(intent);
                            SchoolNoMessageListActivity.this.finish();
                        } else {
                            Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
	            } catch (Exception e) {
	                e.printStackTrace();
	                Toast.makeText(SchoolNoMessageListActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
	            }
	        }	      
	    }
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {			
		            // Reloads at the current pageSize, so each pull brings in up to 10 more older
		            // messages above the ones already shown.
		            new SchoolNoMessageLoadTask(false).execute(new String[0]);	            
		}
	 
	

}
