/*
 * Describes a local or remote file or directory in a file list, carrying selection, upload and
 * progress state alongside its name, path, size and type. Identity rests on path and name only:
 * equals and hashCode use just those two, so lists and sets treat two entries at the same location
 * as one whatever their other state. isPPTFile combines the name's extension with
 * FileFormat.PPT_SUFFIX to pick out presentation files.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class FileInfo implements IFile, Serializable {
    private static final long serialVersionUID = 1L;
    private boolean isChecked = false;// 是否选中，编辑状态判断
    private boolean isUpload = false;// 是否已上传
    private boolean isLocal = true;// 是否为本地文件
    private String filePath;
    private String fileName;
    private String fileFormat;// 文件格式
    /**
     * Set only by the path-and-name constructor. It stays null after FileInfo(boolean), which
     * makes isDirectory return false.
     */
    private FileType fileType;
    private long filesize;// 文件大小
    private String lastModified;
    private int progress = 0;// 文件进度
    private MIMEType mimeType;
    private boolean isLinkedType = false;
    private boolean isUploadType = false;
    private String rcode;

    /**
     * Leaves path, name and type null. Set the name and path before equals or isPPTFile is called,
     * since both dereference fileName.
     */
    public FileInfo(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public FileInfo(String filePath, String fileName, boolean isDir) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileType = isDir ? FileType.DIRECTORY : FileType.FILE;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by name and path only. Both must be non-null on this object, and obj must be a
        // FileInfo.
        FileInfo info = (FileInfo) obj;
        return fileName.equals(info.fileName) && filePath.equals(info.filePath);
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFilesize() {
        return filesize;
    }

    public String getLastModified() {
        return lastModified;
    }

    public MIMEType getMimeType() {
        return mimeType;
    }

    public int getProgress() {
        return progress;
    }

    public String getRcode() {
        return rcode;
    }

    @Override
    public int hashCode() {
        // Hashes the path and name joined together, so objects that are equal under equals always
        // share a hash. For example, path "/docs/" and name "a.ppt" hash as "/docs/a.ppt".
        return (this.filePath + this.fileName).hashCode();
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isDirectory() {
        return fileType == FileType.DIRECTORY;
    }

    public boolean isLinkedType() {
        return isLinkedType;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isPPTFile() {
        boolean isPPTFile = false;
        if (fileName.lastIndexOf(".") >= 0) {// 文件名需带扩展名
            // Takes the text from the last dot onward. "Unit1.Final.PPTX" gives ".PPTX", which
            // lower-cases to ".pptx" and matches; a name ending in a dot yields "." and matches
            // nothing.
            String filePrefix = fileName.substring(fileName.lastIndexOf("."));
            // Directories are never reported as presentations, even when their names look like
            // one.
            if (!isDirectory() && FileFormat.PPT_SUFFIX.contains(filePrefix.toLowerCase())) {
                isPPTFile = true;
            }
        }
        return isPPTFile;
    }

    public boolean isUpload() {
        return isUpload;
    }

    public boolean isUploadType() {
        return isUploadType;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLinkedType(boolean isLinkedType) {
        this.isLinkedType = isLinkedType;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public void setMimeType(MIMEType mimeType) {
        this.mimeType = mimeType;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRcode(String rcode) {
        this.rcode = rcode;
    }

    public void setUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public void setUploadType(boolean isUploadType) {
        this.isUploadType = isUploadType;
    }

    @Override
    public String toString() {
        return "FileInfo [fileType=" + fileType + ", fileName=" + fileName + ", filePath=" + filePath + "]";
    }

    /**
     * FILE or DIRECTORY, chosen from the isDir flag in the constructor.
     */
    enum FileType {
        FILE, DIRECTORY
    }

    /**
     * mimeType is only stored and returned; nothing in this class derives it from the file name.
     */
    enum MIMEType {
        DOC, PIC, AUDIO, VIDEO, TXT, APK, NONE
    }
}
