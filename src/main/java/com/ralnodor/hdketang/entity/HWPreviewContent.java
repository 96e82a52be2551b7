/*
 * Serializable holder for a homework preview: two counters plus one ItemBean that describes a
 * single homework record. Both classes only get and set values and do no validation, so whatever a
 * caller or deserializer stores is returned unchanged. ItemBean is nested and also Serializable,
 * so serializing the outer object carries the item with it.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class HWPreviewContent implements Serializable {
    /**
     * Both counters start at 0 and are independent, since nothing keeps finishCount at or below
     * count; a caller computing a ratio such as 3 of 10 must check count for 0 itself.
     */
    private int count;
    private int finishCount;
    /**
     * Null until setItem runs, so getItem can return null on a fresh object.
     */
    private ItemBean item;

    /**
     * 作业总数量
     */
    public int getCount() {
        return count;
    }

    /**
     * 作业完成总数量
     */
    public int getFinishCount() {
        return finishCount;
    }

    public ItemBean getItem() {
        return item;
    }

    /**
     * Any int is stored, including negative values.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setFinishCount(int finishCount) {
        this.finishCount = finishCount;
    }

    public void setItem(ItemBean item) {
        this.item = item;
    }

    /**
     * It is static, so it needs no outer instance, and every field is a String or int, which keeps
     * it serializable.
     */
    public static class ItemBean implements Serializable {

        /**
         * Times are kept as raw strings; no date format is parsed or enforced here.
         */
        private String addtime;//添加时间
        /**
         * The int fields, such as delflag, sort and systype, read 0 when never set, which cannot
         * be told apart from an explicit 0.
         */
        private int delflag;
        private int genflag;//是否上传作业
        private String id;//作业ID
        private int jobtype;//作业类型
        private String ksid;//考试ID
        private String name;//作业名称
        private String rgrade;//适用年级
        private String rsubject;//适用科目
        private String rversion;//适用学科版本
        private String rvolume;//适用学科分册
        private String sectton;//章节
        private int sort;
        private String sourceid;//身份集合
        private int systype;//系统类型
        private String updatetime;//修改时间
        private String username;//添加人

        /**
         * 添加时间
         */
        public String getAddtime() {
            return addtime;
        }

        /**
         * Returns the stored flag unchanged; its meaning is not interpreted in this class.
         */
        public int getDelflag() {
            return delflag;
        }

        /**
         * 是否上传作业
         */
        public int getGenflag() {
            return genflag;
        }

        /**
         * 作业ID
         */
        public String getId() {
            return id;
        }

        /**
         * 作业类型
         */
        public int getJobtype() {
            return jobtype;
        }

        /**
         * 考试ID
         */
        public String getKsid() {
            return ksid;
        }

        /**
         * 作业名称
         */
        public String getName() {
            return name;
        }

        /**
         * 适用年级
         */
        public String getRgrade() {
            return rgrade;
        }

        /**
         * 适用科目
         */
        public String getRsubject() {
            return rsubject;
        }

        /**
         * 适用学科版本
         */
        public String getRversion() {
            return rversion;
        }

        /**
         * 适用学科分册
         */
        public String getRvolume() {
            return rvolume;
        }

        public String getSectton() {
            return sectton;
        }

        public int getSort() {
            return sort;
        }

        /**
         * 身份集合
         */
        public String getSourceid() {
            return sourceid;
        }

        public int getSystype() {
            return systype;
        }

        /**
         * 修改时间
         */
        public String getUpdatetime() {
            return updatetime;
        }

        /**
         * 添加人
         */
        public String getUsername() {
            return username;
        }

        /**
         * Setters store the argument as given, null included for the String fields, with no
         * trimming or range check.
         */
        public void setAddtime(String addtime) {
            this.addtime = addtime;
        }

        public void setDelflag(int delflag) {
            this.delflag = delflag;
        }

        public void setGenflag(int genflag) {
            this.genflag = genflag;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setJobtype(int jobtype) {
            this.jobtype = jobtype;
        }

        public void setKsid(String ksid) {
            this.ksid = ksid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRgrade(String rgrade) {
            this.rgrade = rgrade;
        }

        public void setRsubject(String rsubject) {
            this.rsubject = rsubject;
        }

        public void setRversion(String rversion) {
            this.rversion = rversion;
        }

        public void setRvolume(String rvolume) {
            this.rvolume = rvolume;
        }

        public void setSectton(String sectton) {
            this.sectton = sectton;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public void setSourceid(String sourceid) {
            this.sourceid = sourceid;
        }

        public void setSystype(int systype) {
            this.systype = systype;
        }

        public void setUpdatetime(String updatetime) {
            this.updatetime = updatetime;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
