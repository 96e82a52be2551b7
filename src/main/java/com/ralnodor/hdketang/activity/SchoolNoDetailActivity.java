/*
 * Shows one school account passed in the "snschool" intent extra and lets the user follow it,
 * unfollow it, clear its stored messages, or open its history and detail web pages. initViews
 * reads the extra, fills the header and detail views, and wires every click handler. The popup
 * menu built by setupMoreMenu and the follow button both start SchoolNoAttentionTask, with type 0
 * or 1. The task shows a progress dialog, calls SchoolManager.setAttention in the background, then
 * reads the JSON reply to either open the message list or delete the local logs and close. The
 * school field is shared by all handlers and is set by initViews before any of them can run.
 */
package com.ralnodor.hdketang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.contact.SchoolManager;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.SendLogDao;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DialogHelper;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.PictureUtil;
import com.ralnodor.hdketang.util.PopupMenuHelper;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.http.ServerResponse;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 学校号详情页面
 */
public class SchoolNoDetailActivity extends BaseActivity {
    /**
     * Built together in setupMoreMenu; an entry's position in menuItems is the tag value that the
     * menu's click listener switches on.
     */
    PopupMenuHelper<String> popupMenu;
    List<String> menuItems;
    /**
     * Read from the "snschool" extra in initViews and used by every click handler and by the
     * attention task.
     */
    private SnSchool school;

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
                // The tag is the clicked entry's index. Index 0 deletes this school's rows from
                // snsendmessagelog and confirms with a toast. Index 1 starts an unfollow request.
                // Any other tag does nothing, and the menu is dismissed in every case.
                int id = (Integer) v.getTag();
                switch (id) {
                    case 0:
                    	AppDatabase.getInstance(SchoolNoDetailActivity.this).sqlExecSQL("delete from snsendmessagelog where schoolId="+ school.getSchoolId());
                    	Toast.makeText(SchoolNoDetailActivity.this, R.string.school_no_cleansuccesstip, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // Type 0 asks the server to drop the attention; on success handleResult
                        // also deletes this school's local logs and closes the page.
                        new SchoolNoAttentionTask(0).execute(new String[0]);
                        break;
                }
                popupMenu.dismiss();
            }

        });
    }
	/**
	 * Looks up every view by id, so it must run after setContentView.
	 */
	private void initViews() {
		if (getIntent().getExtras() != null) {
			school = (SnSchool) getIntent().getExtras().get("snschool");
		}

		ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);

		if (backBtn != null) {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// 更新标题
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(R.string.school_no_detail_titletip);

		((TextView) findViewById(R.id.school_no_name)).setText(school
				.getSchoolName());
		((TextView) findViewById(R.id.school_no_des)).setText("\t\t"
				+ school.getSchoolDes());

		// The logo path is resolved to a full URL. If PictureUtil does not accept that URL as an
		// image file, the placeholder drawable is set directly and no download is attempted.
		String imgUrl = new BaseApi().resolveImageUrl(SchoolNoDetailActivity.this,  school.getSchoolLogo());
		ImageView imageHead = (ImageView) findViewById(R.id.school_no_pic);;
		ImageLoader loader = ImageLoader.getInstance();
		DisplayImageOptions options = DisplayOptions
				.sampledOptionsForPlaceholder(R.drawable.xxh_ico);
		if (PictureUtil.isImageFile(imgUrl)) {
			loader.displayImage(imgUrl, imageHead, options);
		} else {
			// 显示默认头像
			imageHead.setImageResource(R.drawable.xxh_ico);
		}

		
		// The second right-hand header button becomes the "more" button and the first one is
		// hidden. setupMoreMenu must build popupMenu before the click listener below can show it.
		Button btn2 = (Button) findViewById(R.id.btn_right2);
        btn2.setText("");
        btn2.setVisibility(View.VISIBLE);// 显示此按钮
        btn2.setBackgroundResource(R.drawable.ico_more);  
        setupMoreMenu(btn2);
        Button btn = (Button) findViewById(R.id.btn_right);
        btn.setVisibility(View.GONE);
        //更多菜单
        findViewById(R.id.btn_right2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// The popup is anchored to the header layout, at the position supplied by the base
				// activity.
				popupMenu.show(findViewById(R.id.header_layout), getPopupPosition(), menuItems);
			}
		});
		findViewById(R.id.lookhistory_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(SchoolNoDetailActivity.this,
								CommonWebActivity.class);
						// The URL is the resolved base plus "?userId=<encrypted current user
						// id>&schoolId=<id>". For school id 12 it ends in "&schoolId=12". The web
						// page opens with the school name as its title.
						String url = new BaseApi().resolveUrl(SchoolNoDetailActivity.this, R.string.url_schoolno_showSchoolNoHistoryInfo)
								+ "?userId="
								+ AppConfig.getInstance().encryptString(
										UserDbUtil.getCurrentUser(
												SchoolNoDetailActivity.this)
												.getUserId());
						url = url + "&schoolId=" + school.getSchoolId();
						intent.putExtra("url", url);
						intent.putExtra("title", school.getSchoolName());
						startActivity(intent);
					}
				});
		findViewById(R.id.school_no_des).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(SchoolNoDetailActivity.this,
								CommonWebActivity.class);
						// Uses the same query shape as the history link, but against the
						// school-detail URL.
						String url = new BaseApi().resolveUrl(SchoolNoDetailActivity.this, R.string.url_schoolno_detail)
								+ "?userId="
								+ AppConfig.getInstance().encryptString(
										UserDbUtil.getCurrentUser(
												SchoolNoDetailActivity.this)
												.getUserId());
						url = url + "&schoolId=" + school.getSchoolId();
						intent.putExtra("url", url);
						intent.putExtra("title", school.getSchoolName());
						startActivity(intent);
					}
				});
		// Only an isAttention value that parses to 1 counts as followed; then the follow button is
		// hidden. Any other value shows the follow button and hides the button that enters the
		// message list.
		if (school != null && StringUtil.parseInt(school.getIsAttention()) == 1) {
			findViewById(R.id.guanzhu_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.guanzhu_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.jinruxuexiaohao_layout)
					.setVisibility(View.GONE);
		}
		findViewById(R.id.guanzhu_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Type 1 asks the server to set the attention.
						new SchoolNoAttentionTask(1).execute(new String[0]);
					}
				});
		findViewById(R.id.jinruxuexiaohao_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Passes the same school object on and finishes, so going back skips this
						// page.
						Intent intent = new Intent(SchoolNoDetailActivity.this,
								SchoolNoMessageListActivity.class);
						intent.putExtra("snschool", school);
						startActivity(intent);
						finish();
					}
				});

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_no_detail);       
        initViews();
    }

    /**
     * 关注/取消关注
     */
    private class SchoolNoAttentionTask extends FixedAsyncTask {
        /**
         * 1 follows and 0 unfollows. The value is passed straight to setAttention and also picks
         * the success branch in handleResult.
         */
        private Integer type;

        public SchoolNoAttentionTask(Integer type) {
            this.type = type;
        }

        /**
         * Runs on the background thread. Any exception is printed and becomes a null response,
         * which handleResult reports as a network failure.
         */
        protected ServerResponse requestAttention(String... uid) {
            ServerResponse resp = null;
            try {
                resp = SchoolManager.getInstance().setAttention(SchoolNoDetailActivity.this, school.getSchoolId(), type.intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resp;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestAttention((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((ServerResponse) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request starts; handleResult dismisses it.
            DialogHelper.getInstance().showProgress(SchoolNoDetailActivity.this,
            		getResources().getString(R.string.loadingtip));            
        }	

        /**
         * The dialog is dismissed first, so a null response or unparsable data still closes it.
         * A null response shows a failure message, and unparsable data is swallowed by the catch.
         */
        protected void handleResult(ServerResponse resp) {
            try {
                DialogHelper.getInstance().dismissProgress();
                if (resp == null) {
                    Toast.makeText(SchoolNoDetailActivity.this, "操作失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (resp.isSuccess()) {
                    JSONObject jsonObject = new JSONObject(resp.getData());
                    // A state of 0 in the reply body means the server refused. Its message is
                    // shown and nothing else changes; any other state takes the success path for
                    // the current type.
                    int state = StringUtil.parseInt(jsonObject.getString("state"));
                    if (state == 0) {
                        Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        if (type == 1) {
                            if (resp.isSuccess()) {
                                Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SchoolNoDetailActivity.this, SchoolNoMessageListActivity.class);
                                // The local copy is marked as followed before it is handed on, so
                                // the message list and any detail page opened from it see the
                                // followed state.
                                school.setIsAttention(1);
                                intent.putExtra("snschool", school);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                            }
                        }else {
	                        if (resp.isSuccess()) {
	                            Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
	                            //删除日志
	                            new SendLogDao().deleteLogsBySchool(SchoolNoDetailActivity.this, school.getSchoolId());
	                            finish();
	                        } else {
	                            Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
	
	                        }
                        }
                    }
                } else {
                    // When the response itself reports failure, its data string is shown as the
                    // message.
                    Toast.makeText(SchoolNoDetailActivity.this, resp.getData(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
