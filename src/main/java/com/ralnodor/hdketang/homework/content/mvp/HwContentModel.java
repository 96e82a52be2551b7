/*
 * Declares the data operations the homework-content presenter drives: Rx observables that load
 * contents by page offset, type code, or comma-joined batch or message ids, plus synchronous
 * methods that clear or prune cached types and apply statuses or merged items onto lists the
 * caller passes in.
 */
package com.ralnodor.hdketang.homework.content.mvp;

import android.support.annotation.NonNull;

import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.mvp.base.BaseDataSource;

import java.util.List;

import rx.Observable;

public interface HwContentModel extends BaseDataSource {

	/**
	 * The presenter passes 0 as start for the first page and the wrapper's current item count for
	 * later pages.
	 */
	Observable<List<HWContent>> loadContents(int start, int type);

	Observable<List<HWContent>> refreshContentsByType(List<HWContent> contentList, int modelDesti);
	
	Observable<List<HWContent>> fetchMoreContents(List<HWContent> oldData, CircleListWapper<HWContent> wrapper, int modelDesti);
	
	/**
	 * From the presenter, messageIds is a non-empty comma-joined list with no trailing comma.
	 */
	Observable<HWContentStatus> loadContentStatus(String messageIds);
	
	Observable<List<HWContent>> loadContentsByBatchIds(int start, String batchIds);

	Observable<List<HWContent>> loadRecentContents(int start, String batchIds);
	
	void clearCache();
	
	boolean applyStatus(HWContentStatus status);
	
	boolean applyStatusToItems(List<HWContent> itemList, HWContentStatus status);
	
	boolean applyMessages(List<HWContentStatus.HwMsgsEntity> msgs);
	
	boolean updateItems(List<HWContent> aimContentList, List<HWContent> sourceList);
	
	boolean canRemoveType(int modelDesti);
	
	void removeType(int modelDesti);

	boolean mergeBatchItems(List<HWContent> items, List<HWContent> newItems);

	@NonNull
	List<HWContent> filterNewContents(List<HWContent> newData, List<HWContent> currentData);
}
