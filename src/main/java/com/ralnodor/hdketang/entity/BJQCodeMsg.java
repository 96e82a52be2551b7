/*
 * Carries a response status code and message and reports success or token invalidity.
 */
package com.ralnodor.hdketang.entity;

import com.ralnodor.hdketang.network.codes.ResponseCodes;

public class BJQCodeMsg {

    public int status;

    public String message;

    private boolean success;

    /**
     * Both must hold: the flag set through setSuccess and a status equal to ResponseCodes.SUCCESS;
     * the flag starts false.
     */
    public boolean isSuccess() {
        return this.success && status == ResponseCodes.SUCCESS;
    }

    public boolean isTokenInvalid() {
        return this.status == ResponseCodes.TOKEN_INVALID;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
