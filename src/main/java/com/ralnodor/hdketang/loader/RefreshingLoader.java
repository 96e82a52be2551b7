/*
 * Base loader that caches the last result, redelivers it on each start and reloads in the
 * background when content changes. A receiver registered on first start turns any of the listed
 * actions into a content change, and it stays registered until reset.
 */
package com.ralnodor.hdketang.loader;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 后台加载本地数据的 Loader：启动时加载，收到消息/提示类广播时重新加载（会话列表刷新
 * "com.meijiale.macyandlarry.activity.CHATLIST"、底部提示 "showtabtip"、作业刷新
 * "homework.reloadBroadcast"）。
 */
abstract class RefreshingLoader<T> extends AsyncTaskLoader<T> {
    static final String[] RELOAD_ACTIONS = {"com.meijiale.macyandlarry.activity.CHATLIST",
            "showtabtip", "homework.reloadBroadcast"};

    private T data;
    private BroadcastReceiver receiver;

    RefreshingLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // The receiver is registered once and kept across stop and start, so a broadcast that
        // arrives while stopped still marks the content as changed for the next start.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            IntentFilter filter = new IntentFilter();
            for (String action : RELOAD_ACTIONS) {
                filter.addAction(action);
            }
            getContext().registerReceiver(receiver, filter);
        }
        if (data != null) {
            deliverResult(data);
        }
        // Loads when a broadcast arrived while stopped, or when nothing has been loaded yet.
        // Otherwise the cached result delivered above is enough.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T result) {
        // The result is cached even while stopped so the next start can redeliver it.
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        data = null;
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }
}
