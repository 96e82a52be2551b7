/*
 * Group entry that implements Serializable, so instances can be put in an Intent or Bundle.
 * group_name can only be read through this class, since it has no setter.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

/**
 * 服务器返回的分组名称项：group_id 与 group_name
 */
public class GoupContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String group_id;
    private String group_name;

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }
}
