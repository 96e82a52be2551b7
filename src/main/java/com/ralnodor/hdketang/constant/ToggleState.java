/*
 * Two toggle states coded 1 and 2, so neither equals 0.
 */
package com.ralnodor.hdketang.constant;

/**
 * 切换按钮状态
 */
public class ToggleState {
    static final public int STATE_OFF = 0x01;
    static final public int STATE_ON = 0x02;
}
