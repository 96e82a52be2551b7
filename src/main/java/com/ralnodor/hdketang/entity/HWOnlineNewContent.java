/*
 * Carries one online homework's name, average duration, submitted count and published count, with
 * plain accessors and no logic.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class HWOnlineNewContent implements Serializable {
    /**
     * Exposed as getAvgDuration and setAvgDuration. Field-based mappers therefore see
     * avgDurationSec, while accessor-based ones see avgDuration.
     */
    private int avgDurationSec;
    private String homeworkName;
    private int numsubmitted;
    private int tnumpublished;

    public int getAvgDuration() {
        return avgDurationSec;
    }

    public String getHomeworkName() {
        return homeworkName;
    }

    public int getNumsubmitted() {
        return numsubmitted;
    }

    public int getTnumpublished() {
        return tnumpublished;
    }

    public void setAvgDuration(int avgDurationSec) {
        this.avgDurationSec = avgDurationSec;
    }

    public void setHomeworkName(String homeworkName) {
        this.homeworkName = homeworkName;
    }

    public void setNumsubmitted(int numsubmitted) {
        this.numsubmitted = numsubmitted;
    }

    public void setTnumpublished(int tnumpublished) {
        this.tnumpublished = tnumpublished;
    }
}
