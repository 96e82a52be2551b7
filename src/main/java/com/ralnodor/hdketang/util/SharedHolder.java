package com.ralnodor.hdketang.util;

/**
 * Eagerly created singleton that has no state or behaviour beyond its accessor.
 */
public class SharedHolder {

    private static SharedHolder instance = new SharedHolder();

    public static SharedHolder getInstance() {
        return instance;
    }
}
