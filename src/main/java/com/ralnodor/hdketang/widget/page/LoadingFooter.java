/*
 * Paging footer row with end, loading and error views. Each non-Idle FootState shows one group,
 * and Idle hides the whole row. The refresh view reads and sets its state to gate automatic
 * paging, and a tap on the error text is passed to the registered FooterClickListener.
 */
package com.ralnodor.hdketang.widget.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnodor.hdketang.R;

/**
 * 分页加载进度条
 * 
 * @ClassName: LoadingFooter
 * 
 */
public class LoadingFooter {

	protected View rootView;

	protected FootState state = FootState.Idle;

	private ProgressBar loadingBar;

	TextView endText;

	TextView loadingText;

	TextView errorText;

	private FooterClickListener clickListener;

	public interface FooterClickListener extends View.OnClickListener {
	}

	public LoadingFooter(Context context) {
		rootView = LayoutInflater.from(context).inflate(R.layout.veiw_loading_footer, null);
		// Setting a listener makes the row clickable; this one does nothing.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		endText = (TextView) rootView.findViewById(R.id.tv_end);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
		loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
		errorText = (TextView) rootView.findViewById(R.id.tv_error);

		errorText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forwarded only if a listener has been set.
				if (clickListener != null)
					clickListener.onClick(v);
			}

		});

		// The state field already starts as Idle, so this call returns early and the inflated
		// layout's visibility is left as it is.
		setState(FootState.Idle);
	}

	/**
	 * 获取当前的Footer
	 * 
	 * @return Footer 的 View
	 */
	public View getView() {
		return rootView;
	}

	/**
	 * 设置footer状态
	 * 
	 * @param state
	 *            Idle TheEnd Loading ERROR
	 */
	public void setState(FootState state) {
		// A repeated state is a no-op, so views are only touched on a change.
		if (this.state == state) {
			return;
		}
		this.state = state;
		rootView.setVisibility(View.VISIBLE);
		switch (state) {
		case Loading:
			endText.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			break;
		case TheEnd:
			endText.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			break;
		case ERROR:
			errorText.setVisibility(View.VISIBLE);
			endText.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			break;
		default:
			rootView.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置一个延时改变的状态
	 * 
	 * @param state
	 * @param delay
	 */
	public void setStateDelayed(final FootState state, long delay) {
		// Runs on the root view's thread after the delay, through the same early-return check.
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				setState(state);
			}
		}, delay);
	}

	/**
	 * 设置错误提示的点击监听
	 */
	public void setClickListener(FooterClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * 加载状态
	 * 
	 */
	public enum FootState {
		Idle, TheEnd, Loading, ERROR
	}

	public FootState getState() {
		return state;
	}
}
