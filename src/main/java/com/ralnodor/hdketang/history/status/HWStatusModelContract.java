/*
 * Contract for the status screen's data source: load stored contents, fetch network status for
 * comma-joined ids, merge it into contents, persist it, and reset stored state by type.
 */
package com.ralnodor.hdketang.history.status;

import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.mvp.base.BaseDataSource;

import java.util.List;

public interface HWStatusModelContract extends BaseDataSource {

    rx.Observable<List<HWContent>> loadContents(int msgType);

    rx.Observable<HWContentStatus> loadStatus(String message_id);

    boolean hasStatus(HWContentStatus status);

    boolean fillStatus(List<HWContent> contents,HWContentStatus status);

    void clearContents(int type);
}
