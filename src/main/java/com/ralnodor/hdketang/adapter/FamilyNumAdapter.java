/*
 * Lists family phone numbers in a shared message-row layout, showing each entry's remark and its
 * number, or 未设置 when no number is set. The list passed to setFamilyNumList is kept rather than
 * copied, so the caller can edit entries in place and then just call notifyDataSetChanged;
 * getFamilyNumList hands back that same list. The row's message and call buttons are hidden on
 * every bind because this list only shows numbers.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.FamilyNumAllEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生卡亲情号列表（R.layout.item_message_static）：每行显示亲情号名称（备注）和号码，
 * 未设置的号码显示“未设置”。
 */
public class FamilyNumAdapter extends BaseAdapter {

	private final Context context;
	private List<FamilyNumAllEntity> familyNumList = new ArrayList<FamilyNumAllEntity>();

	public FamilyNumAdapter(Context context) {
		this.context = context;
	}

	/** 与调用方共用该列表；号码在原处更新后 notifyDataSetChanged 即可 */
	public void setFamilyNumList(List<FamilyNumAllEntity> list) {
		// Null becomes a new empty list, so getCount never sees null.
		this.familyNumList = list != null ? list : new ArrayList<FamilyNumAllEntity>();
		notifyDataSetChanged();
	}

	public List<FamilyNumAllEntity> getFamilyNumList() {
		return familyNumList;
	}

	@Override
	public int getCount() {
		return familyNumList.size();
	}

	@Override
	public FamilyNumAllEntity getItem(int position) {
		return familyNumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with no parent means the layout root's own layout parameters are not
			// applied.
			convertView = View.inflate(context, R.layout.item_message_static, null);
		}
		FamilyNumAllEntity entity = getItem(position);
		TextView nameView = (TextView) convertView.findViewById(R.id.textViewName);
		TextView mobileView = (TextView) convertView.findViewById(R.id.tv_mobile);
		nameView.setText(entity.getRemark());
		// Empty and null numbers both show 未设置.
		mobileView.setText(TextUtils.isEmpty(entity.getParent_mobile()) ? "未设置" : entity.getParent_mobile());
		ImageView header = (ImageView) convertView.findViewById(R.id.imageViewIdle);
		// Each lookup is null-checked, so the adapter still works if the layout lacks one of these
		// views.
		if (header != null) {
			header.setImageResource(R.drawable.lxr_phone);
		}
		View sendMsg = convertView.findViewById(R.id.iv_send_msg);
		if (sendMsg != null) {
			sendMsg.setVisibility(View.GONE);
		}
		View phone = convertView.findViewById(R.id.iv_phone);
		if (phone != null) {
			phone.setVisibility(View.GONE);
		}
		return convertView;
	}
}
