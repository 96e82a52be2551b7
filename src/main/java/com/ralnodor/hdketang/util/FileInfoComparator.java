/*
 * Orders FileInfo objects ascending by last-modified value, name or size, chosen by sortType 0, 1
 * or 2; any other sortType reports every pair as equal.
 */
package com.ralnodor.hdketang.util;

import com.ralnodor.hdketang.entity.FileInfo;

import java.util.Comparator;

public class FileInfoComparator implements Comparator {
    private int sortType;

    public FileInfoComparator(int sortType) {
        this.sortType = sortType;
    }

    public int compareFiles(FileInfo f1, FileInfo f2) {
        int result = 0;
        switch (sortType) {

            case 0:
                result = f1.getLastModified().compareTo(f2.getLastModified());
                break;
            case 1:
                result = f1.getFileName().compareTo(f2.getFileName());
                break;
            case 2:
                // Three-way size comparison; e.g. sizes 10 and 20 give -1, equal sizes give 0.
                result = f1.getFilesize() < f2.getFilesize() ? -1 : (f1.getFilesize() > f2.getFilesize() ? 1 : 0);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Raw Comparator, so arguments that are not FileInfo fail with ClassCastException.
     */
    @Override
    public int compare(Object object1, Object object2) {

        return compareFiles((FileInfo) object1, (FileInfo) object2);
    }

}
