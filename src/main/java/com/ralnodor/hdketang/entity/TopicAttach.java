/*
 * Describes one attachment of a topic; getSource builds its value from id alone, so id "a1" gives
 * "a1.original".
 */
package com.ralnodor.hdketang.entity;

public class TopicAttach {

    public String filename;

    public String filetype;

    public String fileurl;

    public String id;

    public boolean isAdd;

    public String thumb;
    private String source;

    public String getSource() {
        return id + ".original";
    }

    public void setSource(String source) {
        this.source = source;
    }

}
