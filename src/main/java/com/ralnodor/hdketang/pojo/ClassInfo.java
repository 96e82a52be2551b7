/*
 * A serializable value for one class in a receiving range, holding its id, name and grade code.
 * Equality and the hash code use only classId, so list lookups and hash sets treat two entries
 * with the same id as the same class.
 */
package com.ralnodor.hdketang.pojo;

import java.io.Serializable;

/**
 * 接收范围中的班级（保存在 SelectInfo.class_info 中）。同一班级只记一次：相等按 classId。
 */
public class ClassInfo implements Serializable {
    /**
     * A fixed serialVersionUID lets saved instances still be read after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;

    private String classId;
    private String className;
    private String gradeCode;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getGradeCode() {
        return gradeCode;
    }

    public void setGradeCode(String gradeCode) {
        this.gradeCode = gradeCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClassInfo)) return false;
        ClassInfo other = (ClassInfo) o;
        // For example, two entries with classId "3" but different names are equal, and two entries
        // with null ids are equal too.
        return classId == null ? other.classId == null : classId.equals(other.classId);
    }

    @Override
    public int hashCode() {
        // This matches equals: only classId counts, and a null id hashes to 0.
        return classId == null ? 0 : classId.hashCode();
    }
}
