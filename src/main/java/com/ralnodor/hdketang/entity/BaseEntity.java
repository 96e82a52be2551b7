/*
 * Response wrapper with status and error objects plus a raw result string; success means the
 * status code equals "1", and any non-null error counts as an error.
 */
package com.ralnodor.hdketang.entity;

import android.os.Parcel;

public class BaseEntity {
    public Statu status;
    public Statu error;
    public String result;

    /**
     * Reads status, error and result in that order, so the Parcel must have been written in the
     * same order.
     */
    protected BaseEntity(Parcel in) {
        status = (Statu) in.readParcelable(Statu.class.getClassLoader());
        error = (Statu) in.readParcelable(Statu.class.getClassLoader());
        result = in.readString();
    }

    public boolean isError() {
        return this.error != null;
    }

    public boolean isSuccess() {
        // A null status or a null code gives false.
        return this.status != null && "1".equals(this.status.code);
    }

    public static class Statu {
        public String code;
        public String message;

        public Statu() {
        }

        protected Statu(Parcel in) {
            code = in.readString();
            message = in.readString();
        }
    }

    public BaseEntity() {
    }

}
