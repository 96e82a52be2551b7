/*
 * Serializable request body that asks for a resource by rcode and rsType.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

//通过rcode等请求资源信息时候的请求实体
public class RcodeReqEntity implements Serializable {
    public String rcode;
    public int rsType;
}
