/*
 * Wraps a page of file entries together with the subset currently selected. selectAll and
 * selectOne keep selectItems in step with the user's choices.
 */
package com.ralnodor.hdketang.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 包装文件列表
 *
 */
public class FileListWapper<T extends IFile> {
    public List<T> items = new ArrayList<T>();
    public List<T> selectItems = new ArrayList<T>();
    /**
     * No method here writes isEnd. isAllSelected is set only by selectAll and is left unchanged by
     * selectOne and clear.
     */
    public boolean isEnd;
    public boolean isAllSelected = false;

    /**
     * Appends to the current items rather than replacing them; a null list is ignored.
     */
    public void addOldData(List<T> oldList) {
        if (oldList != null) {
            items.addAll(oldList);
        }
    }

    /**
     * 检查是否获取结束（数据长度为0）
     */
    public boolean checkEnd() {
        return !hasContent();
    }

    public void clear() {
        items.clear();
        selectItems.clear();
    }

    /**
     * 获取数据列表是否有内容
     */
    public boolean hasContent() {
        return items != null && !items.isEmpty();
    }

    /**
     * Rebuilds the selection from scratch, copying all items when isSelect is true and leaving it
     * empty otherwise.
     */
    public void selectAll(boolean isSelect) {
        selectItems.clear();
        if (isSelect) {
            selectItems.addAll(items);
        }
        this.isAllSelected = isSelect;
    }

    public void selectOne(boolean isSelect, T file) {
        if (isSelect) {
            // Selecting a file that is already selected adds a second copy. remove drops only the
            // first element equal to file.
            selectItems.add(file);
        } else {
            selectItems.remove(file);
        }
    }
}
