package com.ralnodor.hdketang.mvp.base;

import com.android.volley.VolleyError;

/**
 * MVP Presenter 基类：持有数据层与视图，并把异步流程中的异常统一转成 VolleyError 交给视图
 */
public class BasePresenter {
    protected final BaseDataSource dataSource;
    protected final BaseView baseView;

    public BasePresenter(BaseDataSource dataSource, BaseView view) {
        this.dataSource = dataSource;
        this.baseView = view;
    }

    /**
     * A VolleyError (server, network, parse failures of the request layer) is passed on as it is;
     * any other failure is wrapped with its message, so the view can show it.
     */
    protected VolleyError getErrorMessage(Throwable e) {
        if (e instanceof VolleyError) {
            return (VolleyError) e;
        }
        if (e != null && e.getCause() instanceof VolleyError) {
            return (VolleyError) e.getCause();
        }
        return new VolleyError(e == null ? null : e.getMessage(), e);
    }

    protected VolleyError convertError(Throwable e) {
        return getErrorMessage(e);
    }
}
