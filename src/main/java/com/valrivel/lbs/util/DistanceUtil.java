/*
 * Helpers for distance from latitude and longitude: a degree-to-radian conversion using a fixed
 * PI, and a branch-based arctangent. The private constructor means the class has no instances.
 */
package com.valrivel.lbs.util;

/**
 * 经纬度坐标计算距离
 */
public class DistanceUtil {

    private static final String TAG = "DistanceUtil";
    private static final double PI = 3.14159265358979;
    private static final double EPSILON = 1.0e-12;

    /**
     * 构造函数
     */
    private DistanceUtil() {

    }

    /**
     * 角度转弧度
     */
    private static double toRadians(double angle) {
        return angle * (PI / 180.0);
    }

    /**
     * 点(x, y)的方位角, 范围 -PI 到 PI
     */
    private static double atan2(double x, double y) {
        // Takes (x, y), the reverse order of Math.atan2(y, x). The branches keep each Math.atan
        // argument within magnitude 1 and add or subtract PI or PI/2 (1.570796326794895) to reach
        // the right quadrant.
        return y > 0.0
                ? x > y ? Math.atan(y / x)
                : x <= -y ? Math.atan(y / x) + PI : 1.570796326794895 - Math.atan(x / y)
                : x >= -y ? Math.atan(y / x)
                : x <= y ? Math.atan(y / x) - PI : -Math.atan(x / y) - 1.570796326794895;
    }

}
