/*
 * Serializable wrapper around one nested value that holds a ks name, a lesson id, a lesson name
 * and a subject code, each reached through plain getters and setters.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class CourseChapterContent implements Serializable{

    /**
     * Null until setValue is called.
     */
    private ValueBean value;

    public ValueBean getValue() {
        return value;
    }

    public void setValue(ValueBean value) {
        this.value = value;
    }

    /**
     * Static nested class, so it is created without an outer CourseChapterContent instance; its
     * setters store values as given, with no checks.
     */
    public static class ValueBean {

        private String ksName;
        private String lessionId;
        private String lessionName;
        private String subjectCode;

        public String getKsName() {
            return ksName;
        }

        public void setKsName(String ksName) {
            this.ksName = ksName;
        }

        public String getLessionId() {
            return lessionId;
        }

        public void setLessionId(String lessionId) {
            this.lessionId = lessionId;
        }

        public String getLessionName() {
            return lessionName;
        }

        public void setLessionName(String lessionName) {
            this.lessionName = lessionName;
        }

        public String getSubjectCode() {
            return subjectCode;
        }

        public void setSubjectCode(String subjectCode) {
            this.subjectCode = subjectCode;
        }
    }
}
