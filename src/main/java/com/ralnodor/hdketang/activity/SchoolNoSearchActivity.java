/*
 * Lets the user look up school accounts: an empty keyword loads the server's recommended list, and
 * any other keyword runs a paged search whose pages are appended as the user pulls up at the end
 * of the list. Every request goes through SchoolSearchTask, which posts to one of two API URLs and
 * passes the response to applyResult. Only the most recently created task may update the screen,
 * which taskSeq tracks. The page field is shared by the tasks and the refresh callback: it grows
 * after each search page and becomes -1 once the last page is reached, which stops further
 * requests from onRefresh. Tapping a row opens either the account's message list or its detail
 * page, depending on whether it is already followed, and closes this screen.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.SchoolListAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.activity.base.ActivityHelper;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.constant.Constants;
import com.ralnodor.hdketang.contact.SchoolManager;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.StringUtil;
import com.ralnodor.hdketang.util.DialogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolNoSearchActivity extends BaseActivity implements
		OnRefreshListener<ListView> {
	private PullToRefreshListView pullListView;
	private ListView listView;
	protected SchoolListAdapter adapter;
	private List<SnSchool> schools = new ArrayList<SnSchool>();
	/**
	 * Next search page to request: it starts at 1, performSearch resets it to 1, applyResult
	 * advances it, and -1 is the end marker that onRefresh checks before loading more.
	 */
	private Integer page = 1;
	private String type;
	private TextView tipView;
	/**
	 * Keyword of the last request started; pull-to-refresh reuses it instead of re-reading the
	 * text box, so edits not yet submitted do not change what is paged.
	 */
	private String searchKeyword = "";
	/**
	 * Count of tasks created; each SchoolSearchTask takes the next value, and applyResult drops
	 * responses from any task that is not the newest.
	 */
	private int taskSeq = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_school_no_search);
		super.initBackButton();
		initSearchViews();
		tipView = (TextView) findViewById(R.id.tip);
		TextView title_tv = (TextView) findViewById(R.id.title);	
		title_tv.setText(getResources().getString(R.string.xuexiaohao));
		// type is only set when the extras carry it; otherwise it stays null.
		if (getIntent().getExtras() != null&&getIntent().getExtras().getString("type")!=null) {
			type = getIntent().getExtras().getString("type");
		}
		initListView();
		final EditText et = (EditText) findViewById(R.id.editTextSearch);
		// 默认进来获取推荐关注
		searchKeyword = et.getText().toString();
		// Whatever text the box holds at start becomes the keyword; when it is empty,
		// requestSchools picks the recommendation endpoint.
		new SchoolSearchTask(searchKeyword, true).execute(new String[0]);

	}

	/**
	 * 初始化搜索相关控件。
	 */
	private void initSearchViews() {
		final EditText et = (EditText) findViewById(R.id.editTextSearch);
		ImageButton clear = (ImageButton) findViewById(R.id.btnClrSearch);
		clear.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				tipView.setVisibility(View.GONE);
				et.setText("");
				// Reading back the cleared box gives an empty keyword, so the task loads the
				// recommended list rather than a search; page and schools are left as they were.
				searchKeyword = et.getText().toString();
				new SchoolSearchTask(searchKeyword,true).execute(new String[0]);
			}
		});

		Button search = (Button) findViewById(R.id.btnSearch);
		search.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				performSearch(et);
			}
		});
		et.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
					performSearch(et);
				}
				// Returning false leaves the editor action unconsumed, so the input method's
				// default handling still runs after the search starts.
				return false;
			}
		});
	}

	/**
	 * 执行查找。
	 * 
	 * @param et
	 */
	private void performSearch(final EditText et) {
		ActivityHelper.hideKeyboard(getContext(), et);
		tipView.setVisibility(View.GONE);
		//清空上一次查询列表数据
		schools.clear();
		//初始化page
		page = 1;
		hideKeyboard(et);
		searchKeyword = et.getText().toString();
		new SchoolSearchTask(searchKeyword, true).execute(new String[0]);
	}

	/**
	 * 显示键盘
	 * 
	 * @param editor
	 */
	public void showKeyboard(EditText editor) {
		try {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.showSoftInput((View) editor, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param editor
	 *            ：输入控件
	 */
	public void hideKeyboard(EditText editor) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editor.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	private void initListView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		// Pulling is only allowed at the bottom, so each onRefresh call means loading the next
		// page.
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullListView.setOnRefreshListener(this);
		listView = pullListView.getRefreshableView();
		// In always-scroll mode the list jumps to its last row whenever the data changes; the
		// scroll listener below turns this off while a refresh is running and back on afterwards.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		OnScrollListener sListener = new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (pullListView.isRefreshing()) {
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				} else {
					listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
			}
		};

		ImageLoader imageLoader = ImageLoader.getInstance();
		// With both flags false, image loading is not paused during scroll or fling, and each
		// scroll event is forwarded to sListener.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				false, false, sListener));

		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false lets the touch go on to the list's own scrolling and click
				// handling.
				return false;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SnSchool schoolNo = (SnSchool) parent
						.getItemAtPosition(position);
				//判断是否已经关注 
				//0未关注1已关注
				if(StringUtil.toInt((Object) schoolNo.getIsAttention())==1){

					Intent intent = new Intent(SchoolNoSearchActivity.this,
							SchoolNoMessageListActivity.class);
					intent.putExtra("snschool", schoolNo);
					startActivity(intent);
					finish();
					
				}else{
				
				Intent intent = new Intent(SchoolNoSearchActivity.this,
						SchoolNoDetailActivity.class);
				intent.putExtra("snschool", schoolNo);
				startActivity(intent);
				finish();
				}

			}

		});
		adapter = new SchoolListAdapter(this);
		listView.setAdapter(adapter);
		
	}



	/**
	 * One request plus its screen update. keyword and loadMore are fixed at construction, while
	 * page is read from the activity at the moment the request map is built.
	 */
	private class SchoolSearchTask extends FixedAsyncTask {

		private String keyword;
		private boolean loadMore;
		/**
		 * The field initializer runs when the task is constructed, so seq records the order of
		 * creation. For example, three quick searches get 1, 2 and 3, and the responses of tasks 1
		 * and 2 are discarded if they arrive after task 3 exists.
		 */
		private final int seq = ++taskSeq;
		
		public SchoolSearchTask(String keyword,boolean loadMore) {
			this.keyword = keyword;
			this.loadMore =loadMore;
		}

		protected ServerResponse requestSchools(String... params) {
		
			ServerResponse result = null;
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// A null keyword counts as empty. The recommendation request sends only the
				// encrypted user id, and the search request adds page and key.
				if(StringUtil.nullToEmpty(keyword).equals("")){
					map.put("userId",
							AppConfig
									.getInstance().encryptString(
											UserDbUtil.getCurrentUser(
													SchoolNoSearchActivity.this)
													.getUserId()));
					BaseApi urls = new BaseApi();
					String url = urls.getApiUrl(SchoolNoSearchActivity.this,
							R.string.url_schoolno_getRecommendSchoolNo);
					result = HttpRequester.getInstance().post(SchoolNoSearchActivity.this, url,
							map, Constants.REQUEST_TYPE);
				}else{
					map.put("userId",
							AppConfig
									.getInstance().encryptString(
											UserDbUtil.getCurrentUser(
													SchoolNoSearchActivity.this)
													.getUserId()));
					map.put("page", page);
					map.put("key", keyword);
					BaseApi urls = new BaseApi();
					String url = urls.getApiUrl(SchoolNoSearchActivity.this,
							R.string.url_schoolno_searchSchoolNo);
					result = HttpRequester.getInstance()
							.post(SchoolNoSearchActivity.this, url, map,
									Constants.REQUEST_TYPE);
				}
			
			} catch (Exception e) {
				// Any exception leaves result null for applyResult.
				e.printStackTrace();
			}
			return result;
		}

		protected void applyResult(ServerResponse result) {
			// A newer task exists, so this response is ignored entirely, including the progress
			// dialog and the refresh indicator, which the newer task will close.
			if (seq != taskSeq) {
				return;
			}
			try {
				// The dialog and refresh indicator are closed first, so this happens even when the
				// response is null or its JSON fails to parse and the rest drops into the catch
				// below.
				DialogHelper.getInstance().dismissProgress();
				pullListView.onRefreshComplete();
				if (result.getCode() == 1) {
					// 关键字为空时显示推荐列表

					if (StringUtil.nullToEmpty(keyword).equals("")) {
						
						List<SnSchool> messages = new ArrayList<SnSchool>();
						JSONObject data = new JSONObject(result.getData());

		
						
						JSONArray array = new JSONArray(data.getString("list"));
						// An empty recommendation list shows the tip and hides both list views and
						// the header; the empty list is still set on the adapter below.
						if(array.length()<=0){
							tipView.setText(R.string.school_no_norecommandtip);
							tipView.setVisibility(View.VISIBLE);
							pullListView.setVisibility(View.GONE);
							listView.setVisibility(View.GONE);
							((TextView)findViewById(R.id.tuijian_tip)).setVisibility(View.GONE);
						}else{
							tipView.setVisibility(View.GONE);
							((TextView)findViewById(R.id.tuijian_tip)).setVisibility(View.VISIBLE);
							pullListView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.VISIBLE);
						}
						messages = SchoolManager.getInstance().parseSchools(
									array);
							// Recommended rows replace the adapter contents directly and are not
							// stored in schools, so they never mix with search pages kept there.
							adapter.setSchools(messages);
							
							adapter.notifyDataSetChanged();
							pullListView.onRefreshComplete();
					} else {
						((TextView)findViewById(R.id.tuijian_tip)).setVisibility(View.GONE);
						JSONObject data = new JSONObject(result.getData());
						// 0不是最后一页1最后一页
						int isLastPage = data.optInt("isLastPage");

						JSONArray array = new JSONArray(data.getString("list"));
						// Only an empty first page counts as no result; an empty later page keeps
						// the rows already shown.
						if(page==1&&array.length()<=0){
							pullListView.setVisibility(View.GONE);
							listView.setVisibility(View.GONE);
							tipView.setVisibility(View.VISIBLE);
							tipView.setText(R.string.school_no_searchnoresulttip);
						}else{
							tipView.setVisibility(View.GONE);
							pullListView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.VISIBLE);
							List<SnSchool> messages = SchoolManager.getInstance().parseSchools(
									array);
							if (schools == null) {
								schools = messages;
								
							} else {
								// While page is the -1 end marker, the parsed rows are not
								// appended.
								if (page != -1) {
									schools.addAll(messages);
								}
							}
							adapter.setSchools(schools);
							adapter.notifyDataSetChanged();
							// Fresh searches pass loadMore as true and scroll back to the first
							// row; pages loaded by pull-to-refresh pass false and keep their
							// position.
							if(loadMore){
							pullListView.getRefreshableView().smoothScrollToPosition(0);
							}
						}
						
						// Trace: page 1 returns isLastPage 0, so page becomes 2. Page 2 returns
						// isLastPage 1, the toast shows and page becomes -1, after which onRefresh
						// refuses to load. A first page that already reports isLastPage 1 shows no
						// toast and still moves page to 2.
						if (isLastPage == 1&&page!=1) {
							Toast.makeText(SchoolNoSearchActivity.this, "已到最后一页",
									Toast.LENGTH_SHORT).show();
							page = -1;
						} else {
							page = page + 1;
						}
					}
				} else {
					// When the code is not 1, the data string itself becomes the toast text.
					Toast.makeText(SchoolNoSearchActivity.this,
							result.getData(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected Object doInBackground(Object[] parameters) {

			return requestSchools((String[]) parameters);
		}

		@Override
		protected void onPostExecute(Object result) {

			applyResult((ServerResponse) result);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}


	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		EditText et = (EditText) findViewById(R.id.editTextSearch);
		// At the end marker no request is sent.
		if(page!=-1){
		new SchoolSearchTask(searchKeyword,false).execute(new String[0]);
		}else{
			// The refresh indicator still has to be closed. RefreshCompleteTask does this from its
			// post-execute step, which runs after onRefresh has returned.
			Toast.makeText(SchoolNoSearchActivity.this, "已到最后一页", Toast.LENGTH_SHORT).show();
			//停止刷新
			new RefreshCompleteTask().execute(new String[0]);
		}
	
	}
	/**
	 * 当没有数据的时候停止更新的后台任务
	 *
	 */
	private class RefreshCompleteTask extends FixedAsyncTask {
		public RefreshCompleteTask() {
		}

		protected ServerResponse computeResult(String... params) {
			return null;
		}

		/**
		 * Closing the refresh here rather than inside onRefresh defers it until the refresh
		 * callback is over; the result is always null and unused.
		 */
		protected void completeRefresh(ServerResponse result) {
			try {

				pullListView.onRefreshComplete();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object[] parameters) {
			return computeResult((String[]) parameters);
		}

		@Override
		protected void onPostExecute(Object result) {
			completeRefresh((ServerResponse) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
