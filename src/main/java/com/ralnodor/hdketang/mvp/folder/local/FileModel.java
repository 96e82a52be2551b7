/*
 * Reads and deletes files in one local folder. listFiles turns each visible file that is not a
 * directory into a FileInfo marked local, with its size, a formatted modification time and a
 * lower-case extension, then sorts the list with FileInfoComparator mode 0. delete removes the
 * given files and returns the ones that could not be removed. Both run on the calling thread,
 * which FilePresenter puts on the io scheduler.
 */
package com.ralnodor.hdketang.mvp.folder.local;

import com.ralnodor.hdketang.entity.FileInfo;
import com.ralnodor.hdketang.util.FileInfoComparator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地文件夹：列出文件（不含隐藏文件和子目录），删除文件
 */
public class FileModel {

    /**
     * 目录下的文件，按修改时间由旧到新排列
     *
     * @throws IOException 目录不存在或不可读
     */
    public List<FileInfo> listFiles(String dir) throws IOException {
        // listFiles returns null when the path is not a directory or cannot be read, so null is
        // the failure case here.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            throw new IOException("无法读取目录：" + dir);
        }
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        List<FileInfo> result = new ArrayList<FileInfo>();
        for (File file : files) {
            if (file.isHidden() || file.isDirectory()) {
                continue;
            }
            FileInfo info = new FileInfo(file.getAbsolutePath(), file.getName(), false);
            info.setLocal(true);
            info.setFilesize(file.length());
            info.setLastModified(format.format(new Date(file.lastModified())));
            int dot = file.getName().lastIndexOf('.');
            // The extension is the text after the last dot, lower-cased with Locale.US. For
            // example "Lesson.PPT" gives "ppt", "a.tar.gz" gives "gz", and a name with no dot
            // gives "".
            info.setFileFormat(dot >= 0 ? file.getName().substring(dot + 1).toLowerCase(Locale.US) : "");
            result.add(info);
        }
        Collections.sort(result, new FileInfoComparator(0));
        return result;
    }

    /**
     * @return 没能删除的文件
     */
    public List<FileInfo> delete(List<FileInfo> files) {
        List<FileInfo> failed = new ArrayList<FileInfo>();
        for (FileInfo info : files) {
            File file = new File(info.getFilePath());
            // A file that no longer exists counts as deleted. Only an existing file whose delete
            // returns false is reported.
            if (file.exists() && !file.delete()) {
                failed.add(info);
            }
        }
        return failed;
    }
}
