/*
 * Serializable holder for a file resource's id, name, type, path and start and end time strings,
 * with no logic.
 */
package com.ralnodor.hdketang.entity;

public class VcomResourse implements java.io.Serializable {
    public String end_time;
    public String file_id;
    public String file_name;
    public String file_type;
    public String path;
    public String start_time;
}
