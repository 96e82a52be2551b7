/*
 * Describes one resource: its metadata strings, counters stored as strings, lecture fields and a
 * list of contained resources. hasContent checks only res_list, being true when the list is
 * non-null and has at least one item, whatever the other fields hold.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

public class ResDescription implements ApplicationEntity {
    public String imagePic;
    public String RCode;
    public String RAuthor;
    public String RDesc;
    public String RTitle;
    public String RKsId;
    public String RCreatedate;
    public String RPublisher;
    public String RSize;
    public String RTypecode;
    public String RFormatMark;
    public String feiType;
    public String feiNumber;
    public String houseNumber;
    //推荐数量
    public String recommendNumber;
    public String downNumber;

    public String jiangShiName;
    public String jiangYi;
    public String lianXi;

    public String rsflag;
    public List<VcomResourse> res_list;

    public boolean hasContent() {
        return res_list != null && !res_list.isEmpty();
    }
}
