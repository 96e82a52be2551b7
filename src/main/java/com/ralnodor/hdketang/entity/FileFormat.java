/*
 * Holds the lower-case, dot-prefixed extensions that FileInfo.isPPTFile matches against.
 */
package com.ralnodor.hdketang.entity;

import java.util.ArrayList;

public class FileFormat {
    public static ArrayList<String> PPT_SUFFIX = new ArrayList<String>();

    static {
        PPT_SUFFIX.add(".ppt");
        PPT_SUFFIX.add(".pptx");
    }
}
