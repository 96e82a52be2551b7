/*
 * Shows a grid of related people, each cell built in code with an avatar above a single-line name.
 * createCell builds each cell once with the fixed ids 1 and 2, and getView finds them again inside
 * the cell to fill in the name and start the avatar load. A tap on the cell opens that person's
 * profile. setFriends copies the given list into the adapter's own, and null gives an empty grid.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.FriendProfileActivity;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.widget.CustomImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录顶部“我的关系”网格（家长的孩子、学生的家长等）：每格显示头像和姓名，点击打开其资料。
 */
public class FriendRelationAdapter extends BaseAdapter {

	/**
	 * These ids are only looked up inside one cell, so small plain numbers are enough as long as
	 * they differ from each other.
	 */
	private static final int ID_AVATAR = 1;
	private static final int ID_NAME = 2;

	private final Context context;
	private final List<Friend> friends = new ArrayList<Friend>();
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions headerOptions;

	public FriendRelationAdapter(Context context) {
		this.context = context;
		// The options are built once and reused for every avatar load.
		this.headerOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.f_default_header);
	}

	public void setFriends(List<Friend> list) {
		friends.clear();
		if (list != null) {
			friends.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Friend getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createCell();
		}
		final Friend friend = getItem(position);
		ImageView avatar = (ImageView) convertView.findViewById(ID_AVATAR);
		TextView nameView = (TextView) convertView.findViewById(ID_NAME);
		String name = friend.getRealName();
		// An empty or null real name falls back to the registration name.
		if (TextUtils.isEmpty(name)) {
			name = friend.getRegisterName();
		}
		nameView.setText(name);
		String header = friend.getHeader_image_url();
		// AppConfig turns the stored header path into a full address before loading.
		imageLoader.displayImage(AppConfig.getInstance().getImageAddress(header), avatar, headerOptions);
		// The listener is set again on every bind and captures this friend, so a recycled cell
		// opens the person it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendProfileActivity.class);
				// The profile screen receives the user id under the extra key "person_id".
				intent.putExtra("person_id", friend.getUserId());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	private View createCell() {
		float density = context.getResources().getDisplayMetrics().density;
		// Unlike the dp helpers in the other adapters, these sizes are truncated without rounding:
		// at density 2.0 the avatar is 96 pixels and the padding 8.
		int size = (int) (48 * density);
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = (int) (4 * density);
		cell.setPadding(pad, pad, pad, pad);
		CustomImageView avatar = new CustomImageView(context);
		avatar.setId(ID_AVATAR);
		cell.addView(avatar, new LinearLayout.LayoutParams(size, size));
		TextView name = new TextView(context);
		name.setId(ID_NAME);
		name.setSingleLine(true);
		name.setGravity(Gravity.CENTER);
		cell.addView(name, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return cell;
	}
}
