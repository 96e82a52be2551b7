package com.valrivel.common.http.listener;

import android.content.Context;

import com.valrivel.common.exception.DBError;

/**
 * Stores a parsed server answer locally. A request runs it on its worker thread after a
 * successful parse and before the answer reaches the listener; a DBError thrown here goes to the
 * error listener instead.
 */
public interface LocalProcessor<T> {

	void save2Local(Context context, T data) throws DBError;
}
