/*
 * Holds comment and like lists; both start as empty lists.
 */
package com.ralnodor.hdketang.entity;

import java.util.ArrayList;
import java.util.List;

public class HomeWorkDetail {
    public List<ThemeComment> commentList = new ArrayList<ThemeComment>();
    public List<ThemeLike> likeList = new ArrayList<ThemeLike>();
}
