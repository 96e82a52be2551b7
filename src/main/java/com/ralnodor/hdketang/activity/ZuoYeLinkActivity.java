/*
 * A pull-to-refresh list of homework entry links taken from ZuoYeLinkProvider. Tapping a link is
 * routed by its left icon resource id to online or offline homework history, login, or teacher
 * recommendations. A reload runs LoadDataTask, which sorts content with ContentSorter in the
 * background and then rebuilds the list. A reload is triggered at creation, by a pull, by loadData
 * and by the "homework.reloadBroadcast" broadcast. The activity listens on EventBus only between
 * onResume and onPause, opening a web page for successful MessageEvents and updating the UPnP
 * server state for PCEventEntity events.
 */
package com.ralnodor.hdketang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.homework.HWHistoryActivity;
import com.ralnodor.hdketang.adapter2.HomeworkLinkAdapter;
import com.ralnodor.hdketang.entity.PCEventEntity;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.entity.ZuoYeLink;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.module.event.MessageEvent;
import com.ralnodor.hdketang.homework2.ContentSorter;
import com.ralnodor.hdketang.homework2.ZuoYeLinkProvider;
import com.ralnodor.hdketang.service.socket.PushMessageHelper;
import com.ralnodor.hdketang.util.UpnpManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.http.ServerResponse;

import de.greenrobot.event.EventBus;

public class ZuoYeLinkActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Replaced by a new instance on every initListView call, which happens again after each
	 * reload.
	 */
	private HomeworkLinkAdapter adapter; // 作业选项的Adapter
	private User currentUser;

	private PullToRefreshListView listView;

	/**
	 * Runs once from initViews and again at the end of every LoadDataTask, so the listeners and a
	 * freshly loaded adapter are reinstalled each time.
	 */
	private void initListView() {
		listView = (PullToRefreshListView) this.findViewById(R.id.zuoye_list);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(this);

		ListView lsView = listView.getRefreshableView();
		ImageLoader imageLoader = ImageLoader.getInstance();
		lsView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, null));
        //增加点击事件
		lsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ZuoYeLink zuoyeTab = (ZuoYeLink) parent.getItemAtPosition(position);
				// Entries are identified by parsing getLeftPicResId into an int and comparing it
				// with drawable ids. A link whose icon matches none of the four does nothing when
				// tapped.
				if (StringUtil.parseInt(zuoyeTab.getLeftPicResId()) == R.drawable.s_work_wszy) { // "网上作业"

					Bundle bundle = new Bundle();
					bundle.putInt("message_type", 18); // 加载网上作业
					bundle.putString("title", "网上作业");
					ZuoYeLinkActivity.this.openActivity(HWHistoryActivity.class, bundle);
				} else if (StringUtil.parseInt(zuoyeTab.getLeftPicResId()) == R.drawable.s_work_lxzy) { // "离线作业"
					Bundle bundle = new Bundle();
					bundle.putInt("message_type", 9); // 加载离线作业
					bundle.putString("title", "离线作业");
					ZuoYeLinkActivity.this.openActivity(HWHistoryActivity.class, bundle);
				} else if (StringUtil.parseInt(zuoyeTab.getLeftPicResId()) == R.drawable.s_work_dx) { // "登陆"
                    // 4129 is the request code given to AccountManager for this login.
                    AccountManager accountManager = new AccountManager(ZuoYeLinkActivity.this.getActivityContext(), 4129); //设置登陆的请求标志符
                    accountManager.login();
				}else if (StringUtil.parseInt(zuoyeTab.getLeftPicResId()) == R.drawable.s_work_tj) { // "教师荐课"
                    Intent intent = new Intent(ZuoYeLinkActivity.this, TeacherRecommand.class);
                    intent.putExtra("message_type", 11);
    				ZuoYeLinkActivity.this.startActivity(intent);

                }
			}
		});

		adapter = new HomeworkLinkAdapter(this);
		adapter.setLinks(ZuoYeLinkProvider.getInstance().getZuoYeLinks());

		lsView.setAdapter(adapter);
	}

	private void initViews() {
		TextView tv = (TextView) this.findViewById(R.id.title);
		tv.setText(this.getResources().getString(R.string.zuoye));
		super.initTitleBar();

		initListView();

		// Starts the first background load as soon as the list exists.
		new LoadDataTask().execute(new String[0]);
	}

	@Override
	protected void loadData() {
		new LoadDataTask().execute(new String[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_zuoye_link);
		initViews();
		// Registered here and unregistered in onDestroy, so reload broadcasts are handled for the
		// whole life of the activity, even while it is paused.
		registerReceiver(reloadReceiver, new IntentFilter("homework.reloadBroadcast"));
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(reloadReceiver);
	};

	/**
	 * EventBus delivers posted events here while the activity is registered between onResume and
	 * onPause. Only the two event types tested below are handled.
	 */
	public void onEvent(Object event) {
		if (event instanceof MessageEvent) {
			MessageEvent le = (MessageEvent) event;
			// The loading indicator is dismissed for every MessageEvent, whether it succeeded or
			// not.
			this.dismissLoading();

			if (le.success && le.data != null) {
				// The event's own Bundle gets mType 4121 added before it is passed to
				// UXinPublicWebActivity.
				le.data.putInt("mType", 4121);
				this.openActivity(UXinPublicWebActivity.class, le.data);
			} else {
				if (!TextUtils.isEmpty(le.message)) {
					this.showToast(le.message);
				}
			}
		} else if (event instanceof PCEventEntity) {
			PCEventEntity pcEvent = (PCEventEntity) event;
			switch (pcEvent.getType()) {
			case 3:
				// Type 3 events carry a String; the server is only marked inactive if that string
				// equals the currently selected server.
				if (((String) pcEvent.getData()).equals(UpnpManager.getInstance().getSelectedServer())) {
					UpnpManager.getInstance().setServerActive(false);

				}
				break;
			case 5:
				// Type 5 marks the server inactive only when the code is nonzero.
				if (pcEvent.getCode() != 0) {
					UpnpManager.getInstance().setServerActive(false);

				}
				break;
			case 8:
				// Type 8 stops UPnP altogether.
				UpnpManager.getInstance().stopUpnp();
				break;
			default:
				break;
			}
		}

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so events posted while the activity is in the
        // background are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadDataTask().execute(new String[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Asks for pending push messages every time the screen comes back to the front.
        PushMessageHelper.getInstance().sendZhuDongGetMessage(this);
		// The adapter is null only before initListView has run.
		if (adapter != null)
			adapter.notifyDataSetChanged();

		// Registering here and unregistering in onPause keeps the EventBus registrations balanced.
		EventBus.getDefault().register(this);
	}

	private class LoadDataTask extends FixedAsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected ServerResponse fetchData(String... params) {

			try{
				ContentSorter sorter = new ContentSorter();
				// Sorting errors are caught and only printed, so a failed sort still lets the list
				// rebuild in onPostExecute.
				sorter.sortContents(0, "", false);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Returns null in every case.
			return null;
		}

		protected void updateList(ServerResponse response) {
			try {
				// Rebuilds the list from the provider after sorting, and then onRefreshComplete
				// hides the pull indicator.
				initListView();
				listView.onRefreshComplete();


			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Each execute call passes new String[0], so the varargs array is itself a String[]
			// and this cast holds.
			return fetchData((String[]) params);
		}

		@Override
		protected void onPostExecute(Object response) {
			updateList((ServerResponse) response);
		}
	}

	
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Triggers the same reload as a pull on the list.
			new LoadDataTask().execute(new String[0]);
		}
		
	};
}
