/*
 * Contract for screens that wire up the behaviour of their right-hand button.
 */
package com.valrivel.register.activity;

/**
 * 绑定右按钮
 */
public interface RightButtonBinder {
    void bindRightButton();
}
