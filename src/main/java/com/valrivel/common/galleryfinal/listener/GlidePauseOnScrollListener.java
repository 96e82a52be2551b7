package com.valrivel.common.galleryfinal.listener;

import android.content.Context;
import android.widget.AbsListView;

import com.bumptech.glide.Glide;

/**
 * Pauses Glide's image requests while a photo grid scrolls (when pauseOnScroll) or flings (when
 * pauseOnFling), and resumes them when it stops.
 */
public class GlidePauseOnScrollListener implements AbsListView.OnScrollListener {

	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private Context context;

	public GlidePauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
	}

	/** The context whose Glide requests are paused; given by the gallery configuration. */
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Context target = context != null ? context : view.getContext();
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			Glide.with(target).resumeRequests();
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll) {
				Glide.with(target).pauseRequests();
			}
			break;
		case SCROLL_STATE_FLING:
			if (pauseOnFling) {
				Glide.with(target).pauseRequests();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
