package com.ralnodor.hdketang.constant;

/**
 * 家长绑定的学生，学段标签
 */
public class Stage {
    /**
     * 学段1
     */
    public static final int STAGE_ONE = 1;
    /**
     * 学段2
     */
    public static final int STAGE_TWO = 2;
    /**
     * 学段3
     */
    public static final int STAGE_THREE = 3;

}
