/*
 * Singleton that fans EventBus events out to web pages by reflection. Pages are held by weak
 * reference, so a destroyed page that never unregisters can still be garbage-collected, and every
 * register, unregister and size call purges cleared references first. The manager subscribes
 * itself on the first registration and unsubscribes once the list becomes empty. Delivery copies
 * the live pages under the lock and calls them outside it, so a page handler can register or
 * unregister without deadlocking or modifying the list mid-iteration.
 */
package com.ralnodor.hdketang.helper;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 把 EventBus 上的事件转给已登记的网页界面 (调用它们的 public onEvent(Object))。
 * 已自行注册到 EventBus 的界面不重复转发。有界面登记时才订阅 EventBus。
 */
public class EventManager {

	private static final EventManager instance = new EventManager();

	private final List<WeakReference<Context>> pages = new ArrayList<WeakReference<Context>>();

	private EventManager() {
	}

	public static EventManager getInstance() {
		return instance;
	}

	public synchronized void register(Context page) {
		// The duplicate check is by identity, so registering the same page twice keeps one entry.
		purge(null);
		for (WeakReference<Context> ref : pages) {
			if (ref.get() == page) {
				return;
			}
		}
		pages.add(new WeakReference<Context>(page));
		// This guard is needed because EventBus rejects a subscriber that is registered a second
		// time.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	public synchronized void unregister(Context page) {
		// Passing the page removes both that page and any cleared references in one pass.
		purge(page);
		if (pages.isEmpty() && EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public synchronized int size() {
		purge(null);
		return pages.size();
	}

	/** EventBus 回调 (发送线程) */
	public void onEvent(Object event) {
		List<Context> targets = new ArrayList<Context>();
		synchronized (this) {
			for (WeakReference<Context> ref : pages) {
				Context page = ref.get();
				if (page != null) {
					targets.add(page);
				}
			}
		}
		for (Context page : targets) {
			// Pages that subscribe to EventBus themselves already get the event, and forwarding
			// would deliver it twice.
			if (EventBus.getDefault().isRegistered(page)) {
				continue;
			}
			deliver(page, event);
		}
	}

	private static void deliver(Object page, Object event) {
		try {
			// getMethod finds only a public method whose single parameter is declared as Object.
			// An overload such as onEvent(String) is not matched.
			Method method = page.getClass().getMethod("onEvent", Object.class);
			method.invoke(page, event);
		} catch (NoSuchMethodException e) {
			// 该界面不处理事件
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Prints the handler's own exception. Nothing is rethrown, so the remaining pages
			// still receive the event.
			e.getCause().printStackTrace();
		}
	}

	private void purge(Context removed) {
		Iterator<WeakReference<Context>> it = pages.iterator();
		while (it.hasNext()) {
			Context page = it.next().get();
			if (page == null || page == removed) {
				it.remove();
			}
		}
	}
}
