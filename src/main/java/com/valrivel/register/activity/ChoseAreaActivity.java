/*
 * Lets the user pick a registration area (a Domain) and stores it as the app's server
 * configuration. The list comes from the static SignInActivity.domains if it is already loaded.
 * Otherwise it comes from AccountApi.requestDomains behind a progress dialog, with a retry dialog
 * on failure. The domain saved earlier in DomainCache preselects the matching entry and fills the
 * title, and each tap replaces selectedDomain. The Next button requires a selection, copies its
 * two URLs into AppConfig, persists it through DomainCache and opens ChoseBusinessActivity.
 */
package com.valrivel.register.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.SignInActivity;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.constant.Permissions;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DialogHelper;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.LogUtil;
import com.valrivel.register.adapter.AreaAdapter;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.DomainCache;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class ChoseAreaActivity extends BaseActivity implements RightButtonBinder {
	private TextView titleView;
	private AreaAdapter areaAdapter;
	/**
	 * This is the same list instance the adapter receives in initViews, so showDomains appends to
	 * it and then only needs notifyDataSetChanged to refresh the grid.
	 */
	private List<Domain> domains;
	/**
	 * Starts as the domain saved in DomainCache, which may be null, and is replaced on each tap;
	 * the Next button refuses to continue while it is null.
	 */
	protected Domain selectedDomain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_register_chosearea);
		selectedDomain = DomainCache.getInstance().getDomain(ChoseAreaActivity.this);
		if(selectedDomain == null){
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(R.string.registerchoseareatip);
		}else{
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(selectedDomain.getAreaName());
		}
		// initViews must run before loadDomains: showDomains uses areaAdapter and the domains
		// list, both created in initViews, and cached domains are shown synchronously.
		initViews();
		loadDomains();
	}

	private void showDomains(List<Domain> domains) {
		if (domains != null) {
			// Entries are matched by area name and the first equal name wins. For example, a saved
			// "North" found at index 2 checks position 2, while no match keeps -1 and leaves the
			// adapter's checked position untouched.
			int chkedItem = -1;
			for (int i = 0; i < domains.size(); i++) {
				if (selectedDomain != null
						&& selectedDomain.getAreaName().equals(
								domains.get(i).getAreaName())) {
					chkedItem = i;
					break;
				}
			}
			if (chkedItem != -1) {
				areaAdapter.setCheckedPosition(chkedItem);
			}
			this.domains.addAll(domains);
			areaAdapter.notifyDataSetChanged();
		}
	}

	private void initViews() {
		initTitleBar();
		bindRightButton();
		titleView = (TextView) findViewById(R.id.title);
		GridView gridView = (GridView) findViewById(R.id.gridViewMember);
		areaAdapter = new AreaAdapter(this);
		domains = new ArrayList<Domain>();
		areaAdapter.setData(domains);
		gridView.setAdapter(areaAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item != null) {
					selectedDomain = (Domain) areaAdapter
							.getItem(position);
					titleView
							.setText(selectedDomain.getAreaName());
					areaAdapter.setCheckedPosition(position);
					areaAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void loadDomains() {
		// SignInActivity.domains is a static shared with the sign-in screen. After any successful
		// request fills it, later visits show the list without a network call.
		if (SignInActivity.domains != null) {
			showDomains(SignInActivity.domains);
		} else {
			DialogHelper.getInstance().showProgress(
					ChoseAreaActivity.this,
					"正在获取域名列表...");

			Response.Listener<List<Domain>> listener = new Response.Listener<List<Domain>>() {
				@Override
				public void onResponse(List<Domain> domains) {
					DialogHelper
							.getInstance().dismissProgress();
					// The result is stored before it is displayed, so a retry and later visits
					// reuse it.
					SignInActivity.domains = domains;
					showDomains(domains);
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DialogHelper
							.getInstance().dismissProgress();
					// Any failure while building the error toast or the retry dialog is only
					// printed, which leaves the screen without a list.
					try {
						String errorMsg = new ErrorMessageHelper()
								.getErrorMessage(ChoseAreaActivity.this.getContext(), error);
						ChoseAreaActivity.this.showToast(errorMsg);
						final Dialog dialog;
						dialog = DialogHelper
								.getInstance().createDialogWithAlpha(
										ChoseAreaActivity.this,
										R.layout.act_register_retrydialog,
										Gravity.CENTER, 1.0f);
						TextView showinfo = (TextView) dialog
								.findViewById(R.id.showinfo);
						showinfo.setText(errorMsg);
						Button lijidenglu = (Button) dialog
								.findViewById(R.id.lijidenglu);
						lijidenglu.setText(R.string.reget);
						lijidenglu
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// 重取域名，不进入系统
										loadDomains();
										dialog.dismiss();
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			AccountApi.requestDomains(ChoseAreaActivity.this.getContext(), listener,
					errorListener);
		}
	}

	private void requestScanPermission() {
		RxPermissions.getInstance(getContext()).request(Permissions.CAMERA_PERMISSIONS)
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean granted) {
						if (granted) {
							LogUtil.d("所有权限允许");
							ChoseAreaActivity.this.openActivity(ScanActivity.class);
						} else {
							LogUtil.e("部分权限拒绝");
							ChoseAreaActivity.this.showToast(R.string.permission_camara_refuse_for_regist);
						}
					}
				});
	}

	@Override
	public void bindRightButton() {
		Button rightButton = (Button) findViewById(R.id.btn_right);
		rightButton.setText(getString(R.string.next));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedDomain == null){
					ChoseAreaActivity.this.showToast(getString(R.string.registerchoseareaisnulltip));
					return;
				}else{
					// The chosen domain's api_url becomes AppConfig.backupHost and its lp_url
					// becomes AppConfig.primaryHost before the domain is saved, so the cached
					// domain and the global host settings agree.
					AppConfig.backupHost = selectedDomain.getApi_url();
					AppConfig.primaryHost = selectedDomain.getLp_url();
					titleView.setText(ChoseAreaActivity.this.getString(R.string.registercurareatip) + selectedDomain.getAreaName());
					selectedDomain.setApi_url(AppConfig.backupHost);
					selectedDomain.setLp_url(AppConfig.primaryHost);
					
					DomainCache.getInstance().saveDomain(ChoseAreaActivity.this, selectedDomain);
				}
				openActivity(ChoseBusinessActivity.class);
			}
		});
	}

}
