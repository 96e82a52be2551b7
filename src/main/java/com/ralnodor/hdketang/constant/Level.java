package com.ralnodor.hdketang.constant;

/**
 *  红旗等级
 */
public class Level {
    /**
     * These are not final, so any code can reassign these shared Integer values.
     */
    public static Integer LEVEL_0 = 0;//未加入红旗
    public static Integer LEVEL_1 = 1;//一级红旗
    public static Integer LEVEL_2 = 2;//二级红旗
    public static Integer LEVEL_3 = 3;//三级红旗
}
