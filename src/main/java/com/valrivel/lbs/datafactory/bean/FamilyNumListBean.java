/*
 * Read-only wrapper holding the family numbers under data, with no count field.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * /lbs/v1/setting/family 的回答：{"data":[{"type":0,"mobile":"138..."}]}
 */
public class FamilyNumListBean {
    private List<FamilyNumBean> data;

    public List<FamilyNumBean> getData() {
        return data;
    }
}
