package com.valrivel.common.galleryfinal;

import android.content.Context;

import com.valrivel.common.galleryfinal.listener.GlidePauseOnScrollListener;
import com.valrivel.common.galleryfinal.loader.ImageLoader;

/** The gallery's set-up: the screen it opens from, the image loader and the default function config. */
public class CoreConfig {

	private final Context context;
	private final ImageLoader imageLoader;
	private final FunctionConfig functionConfig;
	private final GlidePauseOnScrollListener pauseOnScrollListener;

	private CoreConfig(Builder builder) {
		this.context = builder.context;
		this.imageLoader = builder.imageLoader;
		this.functionConfig = builder.functionConfig;
		this.pauseOnScrollListener = builder.pauseOnScrollListener;
		if (pauseOnScrollListener != null) {
			pauseOnScrollListener.setContext(context);
		}
	}

	public Context getContext() {
		return context;
	}

	public FunctionConfig getFunctionConfig() {
		return functionConfig;
	}

	public static class Builder {
		private final Context context;
		private final ImageLoader imageLoader;
		private FunctionConfig functionConfig;
		private GlidePauseOnScrollListener pauseOnScrollListener;

		/**
		 * @param context the screen the gallery opens from (an activity)
		 * @param themeConfig look of GalleryFinal's own picker screens; the system picker used here
		 *            has its own look, so only null is taken
		 */
		public Builder(Context context, ImageLoader imageLoader, Object themeConfig) {
			this.context = context;
			this.imageLoader = imageLoader;
		}

		public Builder setFunctionConfig(FunctionConfig functionConfig) {
			this.functionConfig = functionConfig;
			return this;
		}

		public Builder setPauseOnScrollListener(GlidePauseOnScrollListener listener) {
			this.pauseOnScrollListener = listener;
			return this;
		}

		public CoreConfig build() {
			return new CoreConfig(this);
		}
	}
}
