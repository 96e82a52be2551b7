/*
 * Serializable holder for one administrative area record, kept as eight public string fields with
 * no behaviour.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

/*
 * 行政区域（省，市，区，县）
 */
public class AreaInfoEntity implements Serializable {

	public String areaCode;
	public String areaId;
	public String areaname;
	public String fid;
	public String flag;
	public String fullname;
	public String isNode;
	public String levelFlg;
}
