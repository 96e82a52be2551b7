/*
 * Contract for the history screen's data source: fetch contents by message type, fetch status for
 * comma-joined ids, copy status onto contents, and persist status entries.
 */
package com.ralnodor.hdketang.history.view;

import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.mvp.base.BaseDataSource;

import java.util.List;

public interface HWHistoryModelContract extends BaseDataSource {

    rx.Observable<List<HWContent>> loadContents(int msgType);

    rx.Observable<HWContentStatus> loadStatus(String messageIds);

    Boolean saveStatus(List<HWContentStatus.HwMsgsEntity> status);

    void fillStatus(List<HWContent> hwContents,HWContentStatus status);
}
