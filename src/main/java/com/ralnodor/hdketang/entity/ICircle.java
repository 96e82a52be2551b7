/*
 * Contract with two operations: refresh status and return a submit id.
 */
package com.ralnodor.hdketang.entity;

public interface ICircle {
    public void updateStatus();
    public String getSubmitId();
}
