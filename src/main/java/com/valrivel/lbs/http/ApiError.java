/*
 * A Volley error that carries a response, a cause or a text message; getMessage returns only the
 * text passed to the String constructor and is null for the other two.
 */
package com.valrivel.lbs.http;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class ApiError extends VolleyError {

    private static final long serialVersionUID = 1L;
    private String message;

    public ApiError(NetworkResponse response) {
        super(response);
    }

    public ApiError(String message) {
        this.message = message;
    }

    public ApiError(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return message;
    }
}
