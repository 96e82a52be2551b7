/*
 * Maps leave status codes to shared LeaveInfo entries that a static block builds once, when the
 * class loads. Lookups by status return that entry, or null for any code not registered.
 */
package com.ralnodor.hdketang.util;

import com.ralnodor.hdketang.entity.LeaveInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 批假、销假、驳回
 */
public class LeaveInfoRegistry {
    static Map<Integer, LeaveInfo> leaveInfos = new HashMap<Integer, LeaveInfo>();

    static {
        LeaveInfo leaveInfo;

        leaveInfo = new LeaveInfo(2, "驳回");
        // Each entry is keyed by its own status field, so keys always match the codes passed to
        // the constructor; a repeated code would replace the earlier entry.
        leaveInfos.put(leaveInfo.status, leaveInfo);

        leaveInfo = new LeaveInfo(1, "批假");
        leaveInfos.put(leaveInfo.status, leaveInfo);

        leaveInfo = new LeaveInfo(3, "销假");
        leaveInfos.put(leaveInfo.status, leaveInfo);
    }

    public static LeaveInfo getLeaveInfo(int status) {
        // The int is autoboxed for the lookup; unregistered codes such as 0 give null.
        return leaveInfos.get(status);
    }

    public static boolean hasLeaveInfo(int status) {
        LeaveInfo leaveInfo = getLeaveInfo(status);
        // True only for the three registered codes 1, 2 and 3.
        return leaveInfo == null ? false : true;
    }

}
