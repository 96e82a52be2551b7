/*
 * Plain record of one file entry whose title, path, size and type are fixed at construction. Only
 * the delete flag can change afterwards, and it starts false.
 */
package com.ralnodor.hdketang.entity;

public class FileItem {

    private String title;// 标题
    private String path;
    private String type;
    private long size;
    private boolean isDelete = false;// 删除标志

    public FileItem(String title, String path, long size, String type) {
        this.title = title;
        this.path = path;
        this.size = size;
        this.type = type;
    }

    public boolean getDeleteFlag() {
        return isDelete;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * The flag is stored as given; nothing here acts on it.
     */
    public void setDeleteFlag(boolean flag) {
        this.isDelete = flag;
    }

}
