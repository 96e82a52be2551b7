/*
 * Stores named text content as FileInfo rows in the file database through FileDbOperator, keeping
 * one row per file name. saveFile looks up the row by fileName before writing, so saving the same
 * name again replaces its content. readFileContent and findFileInfo read a row back, and
 * deleteFile removes every row with the given name. There is a single eagerly created instance.
 */
package com.ralnodor.hdketang.database.filedb;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.filedb.db.FileDbOperator;
import com.ralnodor.hdketang.database.filedb.entity.FileInfo;

/**
 * 文件存取
 */
public class FileInfoStore {

    private static FileInfoStore INSTANCE = new FileInfoStore();

    public static FileInfoStore getInstance() {
        return INSTANCE;
    }

    private int saveFileInfo(Context context, String fileName, String fileContent) {
        // Reusing the found row lets insertOrUpdate update it rather than add a second row with
        // the same name. findFileInfo also returns null on error, so a failed lookup leads to a
        // new row.
        FileInfo fileInfo = findFileInfo(fileName);
        if (fileInfo == null) {
            fileInfo = new FileInfo();
        }
        fileInfo.setFileName(fileName);
        fileInfo.setFileContent(fileContent);
        return FileDbOperator.getInstance(context).insertOrUpdate(FileInfo.class, fileInfo);
    }

    public int saveFile(Context context, String fileName, String fileContent) {
        int result = 0;
        try {
            // The retry in the catch block is not itself guarded, so if it also fails the
            // exception reaches the caller.
            result = saveFileInfo(context, fileName, fileContent);
        } catch (Exception e) {
            e.printStackTrace();
            //失败时再保存一次
            result = saveFileInfo(context, fileName, fileContent);
        }

        return result;
    }

    public int deleteFile(String fileName) {
        int result = 0;
        try {
            DeleteBuilder<FileInfo, String> deleteBuilder = FileDbOperator.getInstance(UxinApplication.getContext()).getDao(FileInfo.class).deleteBuilder();
            deleteBuilder.where().eq("fileName", fileName);
            // Returns the number of rows removed, or 0 on error.
            result = FileDbOperator.getInstance(UxinApplication.getContext()).delete(FileInfo.class, deleteBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String readFileContent(String fileName) {
        // Returns an empty string both when no row exists and when the read fails.
        String fileContent = "";
        try {
            FileInfo fileInfo = findFileInfo(fileName);
            if (fileInfo != null) {
                fileContent = fileInfo.getFileContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileContent;
    }

    public FileInfo findFileInfo(String fileName) {
        FileInfo fileInfo = null;
        try {
            // Uses the application context, while saveFile passes its own context. Because
            // FileDbOperator is a singleton, only the first context it receives is used to create
            // it.
            QueryBuilder<FileInfo, String> queryBuilder = FileDbOperator.getInstance(UxinApplication.getContext()).getQueryBuilder(FileInfo.class);
            queryBuilder.where().eq("fileName", fileName);
            fileInfo = FileDbOperator.getInstance(UxinApplication.getContext()).queryObject(FileInfo.class, queryBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInfo;
    }
}
