/*
 * Shows up to nine image attachments as a vertical stack of horizontal rows of square thumbnails.
 * setImagesData copies at most MAX_COUNT items and calls layoutImages. layoutImages clears the
 * views, picks a column count, builds the rows and asks createCell for each thumbnail. createCell
 * loads the image through ImageLoader using imageUri and forwards clicks to the listener. With no
 * images the whole view is hidden.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DisplayOptions;
import com.valrivel.common.adapter.BaseListAdapter.OnInternalClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格图片：最多显示 9 张图片的缩略图。1 张时单独放大显示，4 张时排成 2×2，其它按每行 3 张排列。
 * <p>
 * 每个格子的 id 为 R.id.iv_send_notice_img，tag 为全部图片的列表；点击时回调
 * {@code OnInternalClick(本控件, 被点击的格子, 图片序号, 该图片的 AttachDescription)}。
 */
public class NineGridlayout extends LinearLayout {

	public static final int MAX_COUNT = 9;

	private final List<AttachDescription> images = new ArrayList<AttachDescription>();
	private OnInternalClickListener clickListener;
	/**
	 * Spacing between rows and between cells: 4dp converted to pixels.
	 */
	private int gap;

	public NineGridlayout(Context context) {
		super(context);
		init();
	}

	public NineGridlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	}

	public void setInternalClickLisener(OnInternalClickListener listener) {
		this.clickListener = listener;
	}

	/** 设置要显示的图片（超过 9 张时只显示前 9 张） */
	public void setImagesData(List<AttachDescription> list) {
		images.clear();
		if (list != null) {
			for (int i = 0; i < list.size() && i < MAX_COUNT; i++) {
				images.add(list.get(i));
			}
		}
		layoutImages();
	}

	/**
	 * 图片附件的显示地址：优先缩略图；/cache 开头的服务器相对路径补全，其它本地路径加 file:// 前缀。
	 */
	public static String imageUri(AttachDescription attach) {
		if (attach == null) {
			return null;
		}
		// Uses the thumbnail address first and falls back to the source address. Returns null when
		// the attachment is null or both addresses are empty.
		String url = attach.thumb_url;
		if (TextUtils.isEmpty(url)) {
			url = attach.source_url;
		}
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// 服务器上的相对路径（/cache 开头）补全为完整地址，其它绝对路径为本地文件
		if (url.startsWith("/cache")) {
			return AppConfig.getInstance().getBackupAddress() + url;
		}
		if (url.startsWith("/")) {
			return "file://" + url;
		}
		return url;
	}

	/** 每行的列数：1 张为 1 列，4 张为 2 列，其它为 3 列 */
	private static int columnsFor(int count) {
		if (count <= 1) {
			return 1;
		}
		if (count == 4) {
			return 2;
		}
		return 3;
	}

	private void layoutImages() {
		removeAllViews();
		int count = images.size();
		if (count == 0) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		int columns = columnsFor(count);
		// Ceiling division: 5 images in 3 columns gives (5 + 2) / 3 = 2 rows, the second holding 2
		// cells. 4 images in 2 columns gives 2 full rows.
		int rows = (count + columns - 1) / columns;
		for (int r = 0; r < rows; r++) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			// 总宽按 3 份分配：单张图占 2 份，其它每格 1 份
			row.setWeightSum(3f);
			LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (r > 0) {
				rowParams.topMargin = gap;
			}
			addView(row, rowParams);
			for (int c = 0; c < columns; c++) {
				int index = r * columns + c;
				if (index >= count) {
					break;
				}
				// Weights are out of the row's sum of 3. A lone image therefore spans two thirds
				// of the width, and a 2×2 grid leaves the right third empty, keeping its cells the
				// same size as in the 3-column layouts.
				LayoutParams cellParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, count == 1 ? 2f : 1f);
				if (c > 0) {
					cellParams.leftMargin = gap;
				}
				row.addView(createCell(index), cellParams);
			}
		}
	}

	private View createCell(final int index) {
		final SquareImageView imageView = new SquareImageView(getContext());
		imageView.setId(R.id.iv_send_notice_img);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Every cell gets its own copy of the full list as its tag, so later changes to images do
		// not alter tags already set.
		imageView.setTag(new ArrayList<AttachDescription>(images));
		final AttachDescription image = images.get(index);
		ImageLoader.getInstance().displayImage(imageUri(image), imageView,
				DisplayOptions.optionsForPlaceholder(R.drawable.download_image_icon));
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.OnInternalClick(NineGridlayout.this, v, index, image);
				}
			}
		});
		return imageView;
	}

	/**
	 * 高度始终等于宽度的 ImageView。
	 */
	public static class SquareImageView extends ImageView {

		public SquareImageView(Context context) {
			super(context);
		}

		public SquareImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Passing the width spec as the height spec too, then overriding the height with the
			// measured width, makes each cell as tall as its weighted column is wide.
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
			int size = getMeasuredWidth();
			setMeasuredDimension(size, size);
		}
	}
}
