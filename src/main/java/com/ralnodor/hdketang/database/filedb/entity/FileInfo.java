/*
 * ORMLite entity for the file_info table that maps a string name to a text value, with at most one
 * row for each name.
 */
package com.ralnodor.hdketang.database.filedb.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 文件库中的一条记录：按文件名（键）保存的文本内容，PrefUtil 的键值都存在这里
 */
@DatabaseTable(tableName = "file_info")
public class FileInfo {

    /**
     * fileName is the table's id column, so ORMLite lookups and updates by id use this name.
     */
    @DatabaseField(id = true)
    private String fileName;

    @DatabaseField
    private String fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
