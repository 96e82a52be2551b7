package com.ralnodor.hdketang.constant;

/**
 * Description:标志0/1
 */
public class Flag {
    /**
     * 标志0
     */
    public static final int FLAG_OFF = 0;
    /**
     * 标志1
     */
    public static final int FLAG_ON = 1;

}
