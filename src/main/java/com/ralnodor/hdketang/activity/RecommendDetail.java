/*
 * Shows a recommended article from a forwarded message in a web view, with a popup menu to forward
 * it, copy its link, share it to a WeChat chat or to moments, or save it as a favorite. onCreate
 * reads the serialized message from the intent extras, takes its detail and content URL, loads
 * that URL, then builds the menu and wires the header button to show it. On each menu click the
 * listener first looks up the detail's title and the cached image file, then acts on the clicked
 * item's tag, which lines up with the numbers given in setupMenu.
 */
package com.ralnodor.hdketang.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.activity.base.BaseWebActivity;
import com.ralnodor.hdketang.database.FavoritesDao;
import com.ralnodor.hdketang.entity.BaseItem;
import com.ralnodor.hdketang.entity.Favorites;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.share.WeChatShare;
import com.ralnodor.hdketang.util.PopupMenuHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.widget.webview.PBWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecommendDetail extends BaseWebActivity {
	private ImageLoader imageLoader;
	private PopupMenuHelper<BaseItem> popupMenu;
	private List<BaseItem> menuItems;
	private FavoritesDao favoritesDao;
	private WebView webView;
	/**
	 * Starts empty so copy and share still have a string when no extras arrived.
	 */
	private String contentUrl = "";
	private Message message;
	private Message.Detail detail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Without extras, message and detail stay null and initViews is skipped, so nothing loads;
		// the menu below is still built, and favoriting then reports failure.
		if (getIntent().getExtras() != null) {
			message = (Message) getIntent().getExtras().getSerializable("forward_msg");
			detail = message.getDetail();
			contentUrl = detail.getContent_url();
			initViews();
		}
       /*右菜单*/
		Button menuBtn = ((Button) findViewById(R.id.btn_right2));
		menuBtn.setText("");
		menuBtn.setVisibility(View.VISIBLE);
		menuBtn.setBackgroundResource(R.drawable.ico_more);
		// Runs on every create, so popupMenu is never null when onDestroy dismisses it.
		setupMenu(menuBtn);
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// The popup is anchored to the header layout, not to the button itself.
					popupMenu.show(findViewById(R.id.header_layout),getContext(), menuItems);
			}
		});

		imageLoader = ImageLoader.getInstance();
		favoritesDao = new FavoritesDao(this);
	}

	private void setupMenu(Button menuBtn) {
		popupMenu = new PopupMenuHelper<BaseItem>();
		menuItems = new ArrayList<BaseItem>();

		// The numbers 0 to 4 match the cases the click listener switches on through the clicked
		// view's tag.
		menuItems.add(new BaseItem(0, "转发", R.drawable.icon_pp_forward));
		menuItems.add(new BaseItem(1, "复制链接", R.drawable.icon_pp_copy));
		menuItems.add(new BaseItem(2, "分享到微信", R.drawable.icon_pp_wexin));
		menuItems.add(new BaseItem(3, "分享到朋友圈", R.drawable.icon_pp_class));
		menuItems.add(new BaseItem(4, "添加到收藏", R.drawable.icon_pp_favorite));

		popupMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = "";
				String imgPath;
				Message.Detail detail = RecommendDetail.this.detail;
				// Title and image path are read before the switch so both share cases can use
				// them; a null detail or an image missing from the disk cache throws here, leaving
				// imgPath empty.
				try {
					detail = RecommendDetail.this.detail;
					title = detail.getTitle();
					String imgUrl = detail.getImage_url();
					imgPath = imageLoader.getDiskCache().get(imgUrl).getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
					imgPath = "";
				}
				switch ((Integer)v.getTag()) {
				case 0:
					//转发
					Bundle forwardBundle = new Bundle();
					// Forwards the same message under the key this activity reads, with message
					// type 9, to the group picker.
					forwardBundle.putSerializable("forward_msg", message);
					forwardBundle.putInt("message_type", 9);
					openActivity(GroupTreeActivity.class, forwardBundle);
					break;
				case 1:
					// The toast is shown before the clipboard write.
					showToast("复制成功");
					ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(contentUrl);
					break;
				case 2:
					// The final flag is false here and true in case 3, the moments entry;
					// otherwise both calls are identical.
					WeChatShare.getInstance(RecommendDetail.this).shareWebpage(title, contentUrl, imgPath, false);
					break;
				case 3:
					WeChatShare.getInstance(RecommendDetail.this).shareWebpage(title, contentUrl, imgPath, true);
					break;
				case 4:
					addToFavorites(detail);
					break;
				}
				// Runs after every tag, including one that matches no case.
				popupMenu.dismiss();
			}
		});
	}

	private void initViews() {
     /*标题*/
		final ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final TextView title = (TextView) findViewById(R.id.title);
		title.setText("推荐内容");

		final ImageButton collectBtn = (ImageButton) findViewById(R.id.image_btn_right);
		// Hidden with an empty listener; favoriting goes through the menu's case 4 instead.
		collectBtn.setVisibility(View.GONE);
		collectBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		/*内容*/
		webView = baseWebView;
		webView.loadUrl(contentUrl);

	}

	@Override
	protected PBWebView getWebView() {
		// Supplies the layout's PBWebView to the base web activity.
		return (PBWebView) findViewById(R.id.webview_layout);
	}

	protected void addToFavorites(Message.Detail detail) {
		if (detail != null && message != null) {
			String data = GsonUtil.toJson(detail);
			// The duplicate check uses the detail's JSON text, so only a detail serializing to the
			// same JSON counts as already saved.
			if (favoritesDao.isFavorited(data)) {
				showToast("已收藏");
			} else {
				Favorites favorites = new Favorites();
				try {
					favorites.setAppType(1);
					favorites.setTitle(detail.getTitle());
					// A null image URL throws here, and the catch below turns it into the failure
					// toast.
					favorites.setIcon(new String(detail.getImage_url().getBytes("UTF-8")));
					favorites.setData(data);
					favorites.message_json = GsonUtil.toJson(message);
					// Stamps the save time as "yyyy-MM-dd HH:mm:ss"; the message's own creation
					// time is kept separately below.
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
					favorites.setCreateTime(time);
					favorites.setOriginalTime(message.getCreated_at());
					favoritesDao.saveFavorite(favorites);
					showToast("收藏成功");
				} catch (Exception e) {
					e.printStackTrace();
					showToast("收藏失败");
				}
			}
		} else {
			showToast("收藏失败");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the popup if it is still showing when the activity goes away.
		popupMenu.dismiss();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_recomand_detail;
	}

}
