/*
 * Shows a list of image resources as swipeable pages, with a back button and a title in the title
 * bar. onCreate sets the layout, the title bar and the pager with its FragmentTabAdapter before
 * loadCachedResources runs, because that step reads a ResDescription from the application cache
 * under the key "resourses" and passes its res_list to the adapter. When there is no cached entry,
 * or its hasContent() is false, only a warning toast appears and the pager stays empty.
 */
package com.ralnodor.hdketang.activity.messages;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.adapter.FragmentTabAdapter;
import com.ralnodor.hdketang.activity.base.BaseFragmentActivity;
import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.entity.VcomResourse;

import java.util.List;

public class GifActivity extends BaseFragmentActivity {

	private ViewPager pager;
	private FragmentTabAdapter adapter;

	/**
	 * Clears the adapter's fragments and the pager's child views before adding the new list, so
	 * pages from an earlier call are not kept, then moves to the first page.
	 */
	private void showResources(List<VcomResourse> images) {
		adapter.clearFragments();
		pager.removeAllViews();
		adapter.addResources(images);
		int position = 0;
		pager.setCurrentItem(position);
	}

	private void initTitleBar() {
		final ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("查看图片");
	}

	private void loadCachedResources() {
		Object data = ((UxinApplication) getApplicationContext()).getCache()
				.get("resourses");
		if (data != null) {
			ResDescription res = (ResDescription) data;
			if (res != null && res.hasContent()) {
				showResources(res.res_list);
			} else {
				showToast(R.string.warning_no_resource);
			}
		} else {
			showToast(R.string.warning_no_resource);
		}
	}

	private void initViewPager() {
		pager = (ViewPager) findViewById(R.id.view_pager);
		adapter = new FragmentTabAdapter(this);
		pager.setOffscreenPageLimit(0);
		pager.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gif);
		initTitleBar();
		initViewPager();
		loadCachedResources();
	}
}
