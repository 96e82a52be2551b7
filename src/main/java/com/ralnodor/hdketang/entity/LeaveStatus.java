/*
 * Carries a message id and a status; the constants name three codes.
 */
package com.ralnodor.hdketang.entity;

public class LeaveStatus {
    public String message_id;
    public static final int TONGGUO=1;
    public static final int BOHUI=2;
    public static final int XIAOJIA=3;
    public int status;
}
