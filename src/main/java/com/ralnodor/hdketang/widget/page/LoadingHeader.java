/*
 * Header row for the list showing a user's name, a class name and an avatar. The avatar is loaded
 * through Universal Image Loader with sampled options and a placeholder drawable. The refresh view
 * adds this row as the list's header and measures its height.
 */
package com.ralnodor.hdketang.widget.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 自定义header属性
 * 
 * @ClassName: LoadingHeader
 * 
 */
public class LoadingHeader {


	protected View rootView;

	private TextView nameText;
	private TextView classText;
	private ImageView avatarView;

	private View.OnClickListener clickListener;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public LoadingHeader(Context context) {
		rootView = LayoutInflater.from(context).inflate(R.layout.header, null);
		nameText = (TextView) rootView.findViewById(R.id.tv_user_name);
		classText = (TextView) rootView.findViewById(R.id.tv_class);
		avatarView = (ImageView) rootView.findViewById(R.id.iv_my_header);
		imageLoader = ImageLoader.getInstance();
		displayOptions = DisplayOptions.sampledOptionsForPlaceholder(R.drawable.bjq_default_header);
	}

	/**
	 * 获取当前的Header
	 * 
	 * @return Header 的 View
	 */
	public View getView() {
		return rootView;
	}

	public void setAvatarClickListener(View.OnClickListener listener) {
		clickListener = listener;
		avatarView.setOnClickListener(clickListener);
	}

	public void loadAvatar(String uri) {
		// Loads asynchronously into avatarView, showing the placeholder until the image arrives.
		imageLoader.displayImage(uri, avatarView, displayOptions);
	}
	
	/**
	 * Only the name is shown; userId is not read. setClassName likewise does not read classId.
	 */
	public void setUserName(String userId, String userName) {
		nameText.setText(userName);
	}
	
	public void setClassName(String classId, String className) {
		classText.setText(className);
	}
	
	
}
