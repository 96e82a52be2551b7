/*
 * Shows group members in a grid whose cells are built in code: an avatar with a delete badge above
 * a single-line name. Cells whose userId is one of the two sentinel ids show plus or minus buttons
 * instead of a person. Every other cell shows a real name, or the register name when that is
 * empty, and loads its avatar through the image loader. getView reads the edit-mode flag on each
 * bind, so a change shows only after the grid rebinds its cells.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.widget.CustomImageView;

/**
 * 群成员网格：每格显示头像和姓名。userId 为 "add" / "del" 的占位项显示加人 / 减人按钮。
 * 删除模式下，除第一个（群主）和占位项外，每个成员的头像上显示删除标记。
 * 与调用方共用成员列表，列表在原处更新后 notifyDataSetChanged 即可。
 */
public class MemberAdapter extends BaseAdapter {

	/**
	 * Sentinel user ids that turn a list entry into a button cell instead of a member.
	 */
	private static final String ADD_ID = "add";
	private static final String DEL_ID = "del";

	/**
	 * View ids given to the parts of cells built in createCell, so getView can find them again in
	 * recycled cells. They only need to be unique within one cell.
	 */
	private static final int ID_AVATAR = 1;
	private static final int ID_BADGE = 2;
	private static final int ID_NAME = 3;

	private final Context context;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions headerOptions;
	/**
	 * The caller's list, used in place and possibly null; getCount treats null as empty.
	 */
	private Group<Friend> members;
	private boolean editMode;

	public MemberAdapter(Context context) {
		this.context = context;
		this.headerOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.f_default_header);
	}

	/**
	 * Notifies the grid so that every cell rebinds to the new list.
	 */
	public void setMembers(Group<Friend> members) {
		this.members = members;
		notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Only stores the flag and does not notify. Badges change the next time cells are bound, so
	 * the caller must call notifyDataSetChanged for the change to show.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/** 第 position 格在删除模式下是否显示删除标记 */
	private boolean showsDeleteMark(int position) {
		// Position 0 never gets a mark, and out-of-range positions return false instead of
		// throwing. Example in edit mode with [first, A, B, add, del]: positions 1 and 2 are
		// marked, while 0, 3 and 4 are not.
		if (!editMode || position <= 0 || position >= getCount()) {
			return false;
		}
		String id = members.get(position).getUserId();
		return !ADD_ID.equals(id) && !DEL_ID.equals(id);
	}

	@Override
	public int getCount() {
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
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
		ImageView avatar = (ImageView) convertView.findViewById(ID_AVATAR);
		ImageView badge = (ImageView) convertView.findViewById(ID_BADGE);
		TextView nameView = (TextView) convertView.findViewById(ID_NAME);

		Friend member = members.get(position);
		String userId = member.getUserId();
		// Cancelling the pending load for a recycled cell keeps an earlier member's avatar from
		// arriving later and replacing the button icon. The del branch does the same.
		if (ADD_ID.equals(userId)) {
			imageLoader.cancelDisplayTask(avatar);
			avatar.setImageResource(R.drawable.member_zoomin_normal);
			nameView.setText("");
		} else if (DEL_ID.equals(userId)) {
			imageLoader.cancelDisplayTask(avatar);
			avatar.setImageResource(R.drawable.member_zoomout_normal);
			nameView.setText("");
		} else {
			// Falls back to the register name when the real name is null or empty.
			String name = member.getRealName();
			if (TextUtils.isEmpty(name)) {
				name = member.getRegisterName();
			}
			nameView.setText(name);
			String header = member.getHeader_image_url();
			// The stored header value goes through AppConfig.getImageAddress before loading.
			// headerOptions supplies the default-header placeholder.
			imageLoader.displayImage(AppConfig.getInstance().getImageAddress(header), avatar, headerOptions);
		}
		// Visibility is set on every bind, so a recycled cell never keeps a mark left over from
		// its previous position.
		badge.setVisibility(showsDeleteMark(position) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private View createCell() {
		// Sizes are given in dp and scaled by density, and the cast truncates. For example,
		// density 2.0 gives a 104 px avatar and 8 px padding, and density 1.5 gives 78 px and 6
		// px.
		float density = context.getResources().getDisplayMetrics().density;
		int size = (int) (52 * density);
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = (int) (4 * density);
		cell.setPadding(pad, pad, pad, pad);

		FrameLayout frame = new FrameLayout(context);
		CustomImageView avatar = new CustomImageView(context);
		avatar.setId(ID_AVATAR);
		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		frame.addView(avatar, new FrameLayout.LayoutParams(size, size));
		ImageView badge = new ImageView(context);
		badge.setId(ID_BADGE);
		badge.setImageResource(R.drawable.ic_delete);
		// The badge sits over the avatar's top-right corner inside the same FrameLayout.
		frame.addView(badge, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
		cell.addView(frame);

		TextView name = new TextView(context);
		name.setId(ID_NAME);
		name.setSingleLine(true);
		name.setGravity(Gravity.CENTER);
		cell.addView(name, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return cell;
	}
}
