package com.ralnodor.hdketang.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.NavigatePagerAdapter;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.indicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class NavigateActivity extends BaseFragmentActivity {
	private ViewPager viewPager;
	private NavigatePagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;
	private List<Integer> pageIds = new ArrayList<Integer>();
	private boolean isSetting;
	private String userType;
	
	/**
	 * Converts dp to pixels for this screen; at density 2.0, 10 gives 20.
	 */
	private int dpToPx(int i) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, getActivityContext().getResources()
				.getDisplayMetrics());
	}
	
	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// Without extras, isSetting is false, userType is null and no page ids are added.
		if(getIntent().getExtras()!=null){
			isSetting = getIntent().getExtras().getBoolean("isSetting",false);
			userType = getIntent().getExtras().getString("type");
			loadPageIds();
		}
		
		pagerAdapter = new NavigatePagerAdapter(this, isSetting, userType);

		// ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setAdapter(pagerAdapter);
		
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setFillColor(getResources().getColor(R.color.dot_pressed));
		pageIndicator.setPageColor(getResources().getColor(R.color.transparent));

		// Runs after the indicator is attached, so it follows the final page set.
		pagerAdapter.reset();
		viewPager.removeAllViews();
		pagerAdapter.setPageIds(pageIds);
	}

	private void loadPageIds() {

		User currentUser = UserDbUtil.getCurrentUser(getApplicationContext());
		if (currentUser != null) {
			// Both branches add pages 0, 1 and 2; without a current user the list stays empty.
			if (currentUser.isTeacher()) {
				pageIds.add(Integer.valueOf(0));
				pageIds.add(Integer.valueOf(1));
				pageIds.add(Integer.valueOf(2));
			} else {
				pageIds.add(Integer.valueOf(0));
				
				pageIds.add(Integer.valueOf(1));
				pageIds.add(Integer.valueOf(2));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.act_navigate);
		initViews();

	}
	
	/**
	 * 返回true为老师身份
	 */
	private boolean isTeacherType(){
		// Compares the "type" extra with the default role; a missing type gives false.
		if(AppConfig.getInstance().getDefaultRole().equals(userType)){
			return true;
		}else{			
			return false;
		}
	}

}
