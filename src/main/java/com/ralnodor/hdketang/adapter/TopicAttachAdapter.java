/*
 * Shows a post's attachments in a grid of cells built in code. AttachTypeUtil classifies each
 * attachment. Audio gets a voice button, images get their thumbnail or file through the image
 * loader, and anything else gets a generic icon with a file name. Relative URLs are resolved
 * against a base taken once, in the constructor, from the current user's domain. If the user or
 * domain is missing, or the lookup throws, the base stays empty and URLs are used as stored.
 */
package com.ralnodor.hdketang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AttachTypeUtil;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.ralnodor.hdketang.widget.NineGridlayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级圈动态的附件网格。图片显示缩略图；语音显示播放图标（R.id.ib_voice_anim，点击时由调用方播放）；
 * 文档显示文件名。相对地址按当前用户的互动学习域名补全。
 */
public class TopicAttachAdapter extends BaseAdapter {

	/**
	 * Ids unique within one cell. The voice button uses R.id.ib_voice_anim instead, so callers can
	 * find it in a cell.
	 */
	private static final int ID_IMAGE = 1;
	private static final int ID_NAME = 2;

	private final Context context;
	/**
	 * The same list instance getList returns; the caller's edits show after notifyDataSetChanged.
	 */
	private final List<TopicAttach> list;
	private final String baseUrl;

	public TopicAttachAdapter(Context context, List<TopicAttach> list) {
		this.context = context;
		this.list = list != null ? list : new ArrayList<TopicAttach>();
		// When set, the base always ends with "/". resolveUrl relies on that to avoid a double
		// slash.
		String base = "";
		try {
			User user = UserDbUtil.getCurrentUser(context);
			if (user != null && user.getDomain() != null && user.getDomain().getHdxx_url() != null) {
				base = user.getDomain().getHdxx_url() + "/";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.baseUrl = base;
	}

	public List<TopicAttach> getList() {
		return list;
	}

	/** 补全地址：已是完整地址（含协议）时原样返回 */
	static String resolveUrl(String baseUrl, String url) {
		// Null or empty input gives null.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// Anything containing "://" is treated as complete and returned as is.
		if (url.contains("://")) {
			return url;
		}
		// Example: base "X/" with "/img/a.jpg" gives "X/img/a.jpg", as does "img/a.jpg". With an
		// empty base, "/img/a.jpg" is returned unchanged.
		if (url.startsWith("/") && baseUrl.endsWith("/")) {
			return baseUrl + url.substring(1);
		}
		return baseUrl + url;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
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
		TopicAttach attach = list.get(position);
		ImageView image = (ImageView) convertView.findViewById(ID_IMAGE);
		ImageButton voice = (ImageButton) convertView.findViewById(R.id.ib_voice_anim);
		TextView name = (TextView) convertView.findViewById(ID_NAME);

		// Audio is checked first, so an attachment matching both tests is shown as audio.
		if (AttachTypeUtil.isAudioAttach(attach)) {
			image.setVisibility(View.GONE);
			voice.setVisibility(View.VISIBLE);
			voice.setImageResource(R.drawable.sound_con3);
			name.setVisibility(View.GONE);
		} else if (AttachTypeUtil.isImageAttach(attach)) {
			image.setVisibility(View.VISIBLE);
			voice.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			// The thumbnail is preferred and the full file is the fallback.
			String url = !TextUtils.isEmpty(attach.thumb) ? attach.thumb : attach.fileurl;
			ImageLoader.getInstance().displayImage(resolveUrl(baseUrl, url), image,
					DisplayOptions.optionsForPlaceholder(R.drawable.download_image_icon));
		} else {
			image.setVisibility(View.VISIBLE);
			// Cancelling first stops an image load left from a recycled cell from replacing the
			// generic icon.
			ImageLoader.getInstance().cancelDisplayTask(image);
			image.setImageResource(R.drawable.download_image_icon);
			voice.setVisibility(View.GONE);
			name.setVisibility(View.VISIBLE);
			// When the file name is empty, id and type are joined, for example id 42 and type
			// "doc" give "42.doc".
			name.setText(!TextUtils.isEmpty(attach.filename) ? attach.filename
					: attach.id + "." + attach.filetype);
		}
		return convertView;
	}

	private View createCell() {
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		// 3 dp of padding on every side, scaled by density and truncated to whole pixels.
		int pad = (int) (3 * context.getResources().getDisplayMetrics().density);
		cell.setPadding(pad, pad, pad, pad);

		FrameLayout frame = new FrameLayout(context);
		NineGridlayout.SquareImageView image = new NineGridlayout.SquareImageView(context);
		image.setId(ID_IMAGE);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		frame.addView(image, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		ImageButton voice = new ImageButton(context);
		voice.setId(R.id.ib_voice_anim);
		// Transparent background, so only the voice icon shows over the cell.
		voice.setBackgroundResource(android.R.color.transparent);
		// 点击交给网格的 OnItemClickListener
		voice.setClickable(false);
		voice.setFocusable(false);
		frame.addView(voice, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		cell.addView(frame, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView name = new TextView(context);
		name.setId(ID_NAME);
		name.setSingleLine(true);
		name.setGravity(Gravity.CENTER);
		cell.addView(name, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return cell;
	}
}
