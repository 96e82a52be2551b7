/*
 * Read-only wrapper holding white-list numbers under data, with no count field.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * /lbs/v1/setting/friend 的回答：{"data":[{"mobile":"138..."}]}
 */
public class WhiteListListBean {
    private List<WhiteListBean> data;

    public List<WhiteListBean> getData() {
        return data;
    }
}
