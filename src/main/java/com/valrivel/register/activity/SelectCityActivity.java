/*
 * Lets the user pick a city and then an area inside it, producing the area id that the school step
 * needs. onCreate reads the setting-mode flag. loadData then either skips ahead, when the cached
 * area id is already three levels deep, or asks RegisterApi for cities. cityListener fills the
 * left list and selects its first entry, which in turn asks for that city's areas for the right
 * list. submit turns the current city and area into one id, and goNext picks the next screen from
 * the mode and the account role; in setting mode onActivityResult passes the next screen's answer
 * back up.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.account.AccountManager;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.register.adapter.AreaListAdapter;
import com.valrivel.register.adapter.CityListAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市
 */
public class SelectCityActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/** 父级列表 */
	private ListView parentList;
	/** 子级列表 */
	private ListView childList;
	/** 城市列表构建器 */
	private CityListAdapter cityAdapter;
	/** 地区列表构建器 */
	private AreaListAdapter areaAdapter;
	/** 当前选中城市 */
	private City currentCity = new City();
	/** 选中的地区 */
	private Area selectedArea;
	/**
	 * The area whose isChecked flag was last set, kept so the next tap on the area list can clear
	 * it and leave only one area checked.
	 */
	private Area previousArea;
	/**
	 * Read from the "isFromSetting" intent extra in onCreate; when true, the next screen is
	 * started for a result and the account role is not used for routing.
	 */
	private boolean isFromSetting = false;

	/**
	 * The waiting indicator shown here stays up until the shortcut below, cityListener or
	 * areaListener hides it.
	 */
	protected void loadData() {
		// 获取地区信息
		showWaiting(R.string.waiting);

		final String areaId = getAreaId();
		// Levels are counted as dot-separated segments, so an id shaped like "11.22.33" gives
		// three and is already specific enough to skip the city and area choice.
		int level = areaId.split("\\.").length;
		if (level == 3) {
			hideWaiting();
			goNext(areaId);
			return;
		}
		// Cities below areaId are delivered to cityListener.
		RegisterApi.queryCities(getContext(), areaId, cityListener, getErrorListener());
	}

	/**
	 * Setting mode goes to SelectSchoolActivity for a result with request code 0, which
	 * onActivityResult later matches. Otherwise a teacher account, judged by AccountInfoCache and
	 * its jiaoyuka value, goes to ChoseStageActivity, and everyone else goes to
	 * SelectSchoolActivity, including when no account info is cached.
	 */
	private void goNext(String areaId) {
		if (isFromSetting) {
			Intent intent = new Intent(SelectCityActivity.this,
					SelectSchoolActivity.class);
			intent.putExtra("areaId", areaId);
			intent.putExtra("isFromSetting", isFromSetting);
			startActivityForResult(intent, 0);
		} else {
			AcountInfo2 acountInfo = AccountInfoCache.getInstance()
					.getAccountInfo(SelectCityActivity.this);
			if (acountInfo != null && acountInfo.isTeacher(acountInfo.getJiaoyuka())) {
				Bundle bundle = new Bundle();
				bundle.putString("areaId", areaId);
				openActivity(ChoseStageActivity.class, bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("areaId", areaId);
				openActivity(SelectSchoolActivity.class, bundle);
			}
		}
	}

	/**
	 * Prefers the area id of the cached Domain and falls back to the fid of the cached SSO area
	 * info. Any exception, or neither source having a value, yields an empty string, so callers
	 * can always split the result.
	 */
	private String getAreaId() {
		try {
			Domain domain = null;
			domain = new DomainCache().getDomain(getContext());
			if (domain != null) {
				return domain.getAreaId();
			} else {
				AccountManager accountManager = new AccountManager(
						SelectCityActivity.this);
				SSOAuthInfo ssoAuthInfo = accountManager.getCachedSsoAuthInfo();
				if (ssoAuthInfo != null && ssoAuthInfo.getAreaInfo() != null) {
					return ssoAuthInfo.getAreaInfo().fid;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		ImageButton img_btn_left = (ImageButton) findViewById(R.id.image_btn_left);
		Button btn_right = (Button) findViewById(R.id.btn_right);
		img_btn_left.setVisibility(View.VISIBLE);
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setText(R.string.next);
		img_btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(R.string.select_city);

		parentList = (ListView) findViewById(R.id.lv_parent);
		childList = (ListView) findViewById(R.id.lv_child);
		parentList.setOnItemClickListener(this);

	}

	/**
	 * Only a non-empty response changes the list. When the domain's area id has two levels, the
	 * left list shows just one city built from that domain instead of the response, so no other
	 * city can be picked. Its isNode "0" marks it as not a leaf, so submit will require an area.
	 */
	private Response.Listener<List<City>> cityListener = new Response.Listener<List<City>>() {

		@Override
		public void onResponse(List<City> response) {
			// 地区加载好后，显示第一个城市的子级地区列表
			hideWaiting();

			if (response != null && response.size() > 0) {

				User user = UserDbUtil.getCurrentUser(SelectCityActivity.this);
				if (user != null) {// 已登录
					Domain domain = user.getDomain();
					String areaCode = domain.getAreaId();
					int level = areaCode.split("\\.").length;
					if (level == 2) {
						City city = new City();
						city.areaCode = domain.getAreaCode();
						city.areaId = domain.getAreaId();
						city.areaname = domain.getAreaName();
						city.isNode = "0";

						List<City> list = new ArrayList<City>();
						list.add(city);
						cityAdapter = new CityListAdapter(getContext(), list, parentList);
						parentList.setAdapter(cityAdapter);
					} else {
						// 生成城市列表
						cityAdapter = new CityListAdapter(getContext(), response,
								parentList);
						parentList.setAdapter(cityAdapter);
					}
				} else {// 未登录

					// For a guest the level comes from getAreaId, and the single-city shortcut
					// also needs a cached Domain to build that city from.
					String areaId = getAreaId();
					int level = areaId.split("\\.").length;
					Domain domain = DomainCache.getInstance().getDomain(
							getContext());
					if (level == 2 && domain != null) {
						City city = new City();
						city.areaCode = domain.getAreaCode();
						city.areaId = domain.getAreaId();
						city.areaname = domain.getAreaName();
						city.isNode = "0";

						List<City> list = new ArrayList<City>();
						list.add(city);
						cityAdapter = new CityListAdapter(getContext(), list, parentList);
						parentList.setAdapter(cityAdapter);
					} else {
						// 生成城市列表
						cityAdapter = new CityListAdapter(getContext(), response,
								parentList);
						parentList.setAdapter(cityAdapter);
					}
				}
				// Selecting the first city immediately starts the area query, so areas appear
				// without a tap.
				selectCity(0);
			}
		}
	};

	/**
	 * 选择城市
	 * 
	 * @param index 城市在列表中的位置
	 */
	private void selectCity(int index) {
		// Clearing selectedArea and previousArea means an area picked under the previous city
		// cannot be submitted with the new one. The old area list stays visible until areaListener
		// replaces its adapter.
		cityAdapter.setSelectedPosition(index);
		cityAdapter.notifyDataSetInvalidated();
		currentCity = cityAdapter.getItem(index);
		selectedArea = null;
		previousArea = null;

		// 获取选中级对应的地区
		RegisterApi.queryAreas(getContext(), currentCity.areaId, areaListener,
				getErrorListener());
	}

	/** 地区信息 */
	private Response.Listener<List<Area>> areaListener = new Response.Listener<List<Area>>() {

		@Override
		public void onResponse(List<Area> response) {
			hideWaiting();

			// Each non-empty response gets a fresh adapter; an empty or null response leaves the
			// right list as it was. The child list's click listener is attached only here, once
			// areas exist.
			if (response != null && response.size() > 0) {
				areaAdapter = new AreaListAdapter(getContext(), response);
				childList.setAdapter(areaAdapter);
				childList.setOnItemClickListener(SelectCityActivity.this);
			}
		}
	};

	/** 提交 */
	private void submit() {
		// A city whose isNode is "1" is a leaf and is submitted by its own id; otherwise an area
		// from the right list must be checked. For a leaf city with id X, X is submitted even with
		// no area checked.
		if (currentCity != null && !TextUtils.isEmpty(currentCity.areaId)) {
			String finialAreaId = "";
			// 如果当前城市已经是叶节点，则将该id用于提交
			if (currentCity.isNode.equals("1")) {
				finialAreaId = currentCity.areaId;
			} else {
				// 判断是否选中地区
				if (selectedArea == null
						|| TextUtils.isEmpty(selectedArea.areaId)) {
					showToast("请选择地区");
					return;
				}
				finialAreaId = selectedArea.areaId;
			}
			// 保存选中的城市和地区
			PrefUtil.putObject(getContext(), "regist_city", currentCity);
			// For a leaf city selectedArea may be null and is still written under "regist_area".
			PrefUtil.putObject(getContext(), "regist_area", selectedArea);
			// Registration mode routes through goNext, which may choose ChoseStageActivity for
			// teachers. Setting mode goes straight to SelectSchoolActivity for a result.
			if (!isFromSetting) {
				goNext(finialAreaId);
			} else {
				Intent intent = new Intent(SelectCityActivity.this,
						SelectSchoolActivity.class);
				intent.putExtra("areaId", finialAreaId);
				intent.putExtra("isFromSetting", isFromSetting);
				startActivityForResult(intent, 0);
			}

		} else {
			showToast("请选择地区");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.image_btn_left:
			finish();
			break;
		case R.id.btn_right:
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加进activity栈
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_select_city);

		// isFromSetting must be known before loadData runs, because its three-level shortcut calls
		// goNext immediately.
		if (getIntent().getExtras() != null) {
			isFromSetting = getIntent().getExtras().getBoolean("isFromSetting",
					false);
		}

		initViews();
		loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only replies to request 0 that carry data are handled. A "selected" reply, or any reply
		// in setting mode, is passed to this screen's own caller under the same key with result
		// code 0, and this screen closes. An unselected reply in registration mode keeps it open
		// for another choice.
		if (requestCode == 0 && data != null) {
			Bundle b = data.getExtras();
			boolean selected = b.getBoolean("selected", false);
			if (selected || isFromSetting == true) {
				Intent rData = getIntent();
				rData.putExtra("selected", selected);
				setResult(0, rData);
				finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int viewId = parent.getId();
		switch (viewId) {
		case R.id.lv_parent:
			selectCity(position);
			break;
		case R.id.lv_child:
			// Single choice is kept by hand: the previously checked area is unchecked before the
			// tapped one is checked, and notifyDataSetChanged redraws both.
			if (previousArea != null) {
				previousArea.isChecked = false;
			}
			selectedArea = (Area) parent.getItemAtPosition(position);
			selectedArea.isChecked = true;
			areaAdapter.notifyDataSetChanged();
			previousArea = selectedArea;
			break;
		}
	}
}
