/*
 * Serializable image record with url and thumbnail; isSeleted starts true.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class ImageDetailEntity implements Serializable {
    public boolean isSeleted=true;
    public String url;
    public String thumbnail;
}
