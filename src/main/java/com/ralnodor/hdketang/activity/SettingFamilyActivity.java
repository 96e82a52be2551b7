/*
 * Lists the family-number slots for the logged-in card. initViews builds placeholder slots, three
 * for card type 2 and five otherwise. Each onResume fetches the numbers with the login account as
 * the code and fills the slots by order. Tapping a slot opens FamilyModifyActivity with its
 * position and the whole list; coming back resumes the activity, which fetches the numbers again.
 */
package com.ralnodor.hdketang.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.adapter.FamilyNumAdapter;
import com.ralnodor.hdketang.activity.base.BaseActivity;
import com.ralnodor.hdketang.api.ErrorMessageHelper;
import com.ralnodor.hdketang.api.card.CardInfoApi;
import com.ralnodor.hdketang.entity.FamilyCodeAllResult;
import com.ralnodor.hdketang.entity.FamilyNumAllEntity;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/***
 * 亲情号设置
 * 
 */
public class SettingFamilyActivity extends BaseActivity {

	private ListView listView;
	private FamilyNumAdapter adapter;

	private User user;
	/**
	 * Read from UserCache.getLoginAccount in onCreate; loadFamilyInfo refuses to send a request
	 * when it is empty.
	 */
	private String familyCode;

	/**
	 * Shared with the adapter. Slot i holds the number whose server order is i+1.
	 */
	private List<FamilyNumAllEntity> familyNumList = new ArrayList<FamilyNumAllEntity>();

	@SuppressLint("NewApi")
	private void initViews() {

		((TextView) this.findViewById(R.id.title))
				.setText(R.string.title_set_family);

		ImageButton btn = (ImageButton) this.findViewById(R.id.image_btn_left);
		if (btn != null) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		listView = (ListView) findViewById(R.id.list_view);
		adapter = new FamilyNumAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(SettingFamilyActivity.this,
						FamilyModifyActivity.class);
				// The tapped position and the adapter's list, cast to Serializable, go to the edit
				// screen.
				intent.putExtra("pos", arg2);
				intent.putExtra("parents", (Serializable) adapter.getFamilyNumList());
				startActivity(intent);
			}
		});

		// Example: card type 2 yields a list of size 3, so a server entry with order 4 or 5 is
		// dropped later.
		int cardType = UserCache.getCardType();
		familyNumList.add(new FamilyNumAllEntity("0", "", "亲情号一"));
		familyNumList.add(new FamilyNumAllEntity("0", "", "亲情号二"));
		familyNumList.add(new FamilyNumAllEntity("0", "", "亲情号三"));
		if (cardType != 2) {
			familyNumList.add(new FamilyNumAllEntity("0", "", "亲情号四"));
			familyNumList.add(new FamilyNumAllEntity("0", "", "亲情号五"));
		}
		adapter.setFamilyNumList(familyNumList);
	}



	/**
	 * 获取亲情号信息
	 */
	private void loadFamilyInfo() {
		// An empty code gives a toast and sends no request, so the slots keep their placeholders.
		if(TextUtils.isEmpty(familyCode)) {
			showToast(R.string.scm_errorinfo_param);
			return;
		}
		Listener<FamilyCodeAllResult> listener = new Listener<FamilyCodeAllResult>() {

			@Override
			public void onResponse(FamilyCodeAllResult data) {
				// A failed result leaves the slots unchanged. A successful one first empties every
				// slot, so a number the server no longer has stops showing.
				if(data.isSuccess()) {
					for(FamilyNumAllEntity slot:familyNumList){
						slot.setOrder(0);
						slot.setParent_mobile("");
					}
					if(data.getData()!=null&&data.getData().size()>0){
						List<FamilyNumAllEntity> familys = data.getData();
						for(FamilyNumAllEntity temp:familys){
							int order = temp.getOrder();
							// Accepts orders 1 to size. With five slots, order 5 fills index 4,
							// while 0 or 6 is skipped. When two entries share an order, the later
							// one wins.
							if(order>0&&order<familyNumList.size()+1){
								familyNumList.get(order-1).setOrder(order);
								familyNumList.get(order-1).setParent_mobile(temp.getParent_mobile());
								familyNumList.get(order-1).setRemark(temp.getRemark());
							}
						}
					}
					adapter.notifyDataSetChanged();
				} 
			}
		};
		// Errors are only logged; the list keeps its last values.
		ErrorListener errorLister = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logError("getFamilyInfo error: " + new ErrorMessageHelper().getErrorMessage(SettingFamilyActivity.this, error));
			}
		};
		CardInfoApi.getFamilyNumbers(this, familyCode , listener, errorLister);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_family);
		// familyCode must be set before onResume calls loadFamilyInfo.
		user = UserDbUtil.getCurrentUser(this);
		familyCode = UserCache.getLoginAccount();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched on every resume, so edits made in FamilyModifyActivity appear on return.
		loadFamilyInfo();
	}
}
