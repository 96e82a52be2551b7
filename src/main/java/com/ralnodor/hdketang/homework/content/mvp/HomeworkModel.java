/*
 * Each public call wraps blocking local-database or network work in an Observable through run. The
 * work happens when, and on the thread where, the caller subscribes. Status flows in three steps:
 * loadContentStatus fetches it, applyStatus caches it and writes it to the local database, and
 * applyStatusToItems copies it onto the items on screen. updateItems and mergeBatchItems merge
 * lists by batch_id, while filterNewContents compares by message_id. The user's role is read once,
 * in the constructor.
 */
package com.ralnodor.hdketang.homework.content.mvp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.MessageDispatcher;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.ralnodor.hdketang.homework2.ContentSorter;
import com.ralnodor.hdketang.homework2.HomeworkListLoader;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.exception.DataParseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;

/**
 * 作业列表（预习 16、网上 18、离线 9 等）的数据层。列表先读本地 hw_content，不足一页时
 * 以已载入的最后一条的创建时间为游标向服务器取下一页（url_get_hw_nt_list），存入本地后再读；
 * 提交/批改状态来自 HomeworkApi.getHomeworkStatus，按作业批次的状态来自 HomeworkListLoader（16）和 ContentSorter（18）。
 */
public class HomeworkModel implements HwContentModel {
    /**
     * Number of messages requested from the server per fetch.
     */
    public static final int PAGE_SIZE = 10;

    private final Context context;
    private final int messageType;
    private final int role;
    /**
     * All local reads and writes of homework rows go through this repository.
     */
    private final HwContentRepository repository = new HwContentRepository();
    /** 最近一次取到的状态，按 message_id */
    private final Map<String, HWContentStatus.HwMsgsEntity> statusCache = new HashMap<String, HWContentStatus.HwMsgsEntity>();

    public HomeworkModel(Context context, int messageType) {
        // Keeps the application context, so the model does not hold a screen that may be gone.
        this.context = context.getApplicationContext();
        this.messageType = messageType;
        User user = UserDbUtil.getCurrentUser(context);
        // Role is 1 for a teacher, and 0 for anyone else or when no user is logged in. It is fixed
        // here, so a user change needs a new model.
        this.role = user != null && user.isTeacher() ? 1 : 0;
    }

    /**
     * Runs the work again on each subscription, on the subscribing thread. An exception is sent to
     * onError instead of being thrown, so subscribers need an error handler.
     */
    private static <T> Observable<T> run(final Callable<T> work) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    subscriber.onNext(work.call());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<HWContent>> loadContents(final int start, final int type) {
        return run(new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() {
                // start is an offset into the local rows of that type.
                return repository.listByType(start, type);
            }
        });
    }

    /**
     * 本地还没有这一类作业时先从服务器取第一页
     */
    @Override
    public Observable<List<HWContent>> refreshContentsByType(final List<HWContent> contentList, final int type) {
        // A non-empty list is returned as it is, without contacting the server. Only a null or
        // empty list triggers a fetch.
        if (contentList != null && !contentList.isEmpty()) {
            return Observable.just(contentList);
        }
        return run(new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() throws Exception {
                // A null cursor asks the server for the first page.
                fetchFromServer(type, null);
                return repository.listByType(0, type);
            }
        });
    }

    /**
     * 从服务器取已显示的最后一条之后的一页，存入本地，再读本地的下一页
     */
    @Override
    public Observable<List<HWContent>> fetchMoreContents(final List<HWContent> oldData,
                                                         final CircleListWapper<HWContent> wrapper, final int type) {
        return run(new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() throws Exception {
                String cursor = null;
                if (oldData != null && !oldData.isEmpty()) {
                    // The cursor comes from the last entry of oldData if there is one, otherwise
                    // from the wrapper's last item. If both are empty it stays null and the first
                    // page is fetched again.
                    cursor = oldData.get(oldData.size() - 1).create_at;
                } else if (!wrapper.items.isEmpty()) {
                    cursor = wrapper.items.get(wrapper.items.size() - 1).create_at;
                }
                fetchFromServer(type, cursor);
                // The offset is the wrapper's size, not oldData's. For example, with 20 items
                // shown, local rows are read from offset 20 on.
                return repository.listByType(wrapper.items.size(), type);
            }
        });
    }

    private void fetchFromServer(int type, String cursor) throws Exception {
        List<Message> messages;
        try {
            // The flag argument is 1 when there is no cursor, marking a first-page request, and 0
            // for later pages.
            messages = MessageQueryService.getHwNtList(context, type, cursor, PAGE_SIZE, 3, cursor == null ? 1 : 0, role, null);
        } catch (DataParseError e) {
            // MessageListParser gives no list when the server has no (more) messages; the request turns that into this error
            return;
        }
        // Splits the fetched messages by kind, so that the branch below can take the list for this
        // type.
        MessageDispatcher.MessageBundle bundle = new MessageDispatcher().collectMessages(messages);
        if (bundle == null) {
            return;
        }
        List<HWContent> contents;
        // Types 16 and 18 get their own lists. Every other type, including 9, takes the general
        // homework list.
        switch (type) {
            case 16:
                contents = bundle.getPreviewHomeworkList();
                break;
            case 18:
                contents = bundle.getOnlineHomeworkList();
                break;
            default:
                contents = bundle.getHomeworkList();
                break;
        }
        // An empty page saves nothing, and the following local read returns only what was already
        // stored.
        if (contents != null && !contents.isEmpty()) {
            repository.saveOrUpdateList(contents);
        }
    }

    @Override
    public Observable<HWContentStatus> loadContentStatus(final String messageIds) {
        return run(new Callable<HWContentStatus>() {
            @Override
            public HWContentStatus call() throws Exception {
                // The ids string is passed to the API unchanged.
                return HomeworkApi.getHomeworkStatus(messageIds);
            }
        });
    }

    @Override
    public Observable<List<HWContent>> loadContentsByBatchIds(final int start, final String batchIds) {
        return run(new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() {
                // false means the loader does not tell other screens to reload.
                return loadBatches(start, batchIds, false);
            }
        });
    }

    @Override
    public Observable<List<HWContent>> loadRecentContents(final int start, final String batchIds) {
        return run(new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() {
                // Other screens showing this type are told to reload as well.
                return loadBatches(start, batchIds, true);
            }
        });
    }

    private List<HWContent> loadBatches(int start, String batchIds, boolean notify) {
        // The loader is chosen by the model's own messageType, not by a type argument. 18 uses
        // ContentSorter, and any other value uses HomeworkListLoader.
        List<HWContent> list = messageType == 18
                ? new ContentSorter().loadContents(start, batchIds, notify)
                : new HomeworkListLoader().loadHomeworks(start, batchIds, notify);
        // A null result becomes an empty list, so subscribers never receive null.
        return list == null ? new ArrayList<HWContent>() : list;
    }

    @Override
    public void clearCache() {
        // Clears only the in-memory statuses. Stored rows are untouched.
        statusCache.clear();
    }

    @Override
    public boolean applyStatus(HWContentStatus status) {
        // With nothing to apply, it returns false and touches neither the cache nor the database.
        if (status == null || !status.hasContent()) {
            return false;
        }
        for (HWContentStatus.HwMsgsEntity entity : status.hw_msgs) {
            // A later entry with the same message_id overwrites an earlier one.
            statusCache.put(entity.message_id, entity);
        }
        return repository.syncSubmitStatus(status.hw_msgs);
    }

    @Override
    public boolean applyStatusToItems(List<HWContent> itemList, HWContentStatus status) {
        if (itemList == null || status == null || !status.hasContent()) {
            return false;
        }
        boolean changed = false;
        // Compares every status with every item. The break stops at the first matching item, so if
        // an item list repeats a message_id, only the first copy is updated.
        for (HWContentStatus.HwMsgsEntity entity : status.hw_msgs) {
            for (HWContent content : itemList) {
                if (content.message_id != null && content.message_id.equals(entity.message_id)) {
                    content.contentStatus = entity;
                    content.cost_time = DateUtil2.toInt(entity.avg_time);
                    content.submit_num = entity.getSubmitNum();
                    content.is_correct = DateUtil2.toInt(entity.is_marking);
                    // A marked homework counts as submitted.
                    content.is_submit = content.is_correct == 1 ? 1 : entity.is_submit;
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean applyMessages(List<HWContentStatus.HwMsgsEntity> msgs) {
        // An empty list skips the database and returns false, so nothing is redrawn.
        if (msgs == null || msgs.isEmpty()) {
            return false;
        }
        // the statuses were just put on the shown items (applyStatusToItems), so the list is redrawn whatever
        // the themes' read sync reports
        new MessageThemeDao().syncReadStatus(msgs);
        return true;
    }

    /**
     * 用新取到的同一批次作业替换列表里的旧项
     */
    @Override
    public boolean updateItems(List<HWContent> aimContentList, List<HWContent> sourceList) {
        // Only batches already in the list are replaced. Unmatched sources are dropped, and order
        // is kept. For example, aim [A, B] with source [B', C] gives [A, B'] and returns true.
        boolean changed = false;
        for (HWContent source : sourceList) {
            int index = indexOfBatch(aimContentList, source.batch_id);
            if (index >= 0) {
                aimContentList.set(index, source);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * 替换已有批次，追加新批次
     */
    @Override
    public boolean mergeBatchItems(List<HWContent> items, List<HWContent> newItems) {
        // Returns true whenever newItems is non-empty, even if a replacement is identical. New
        // batches are appended at the end.
        boolean changed = false;
        for (HWContent item : newItems) {
            int index = indexOfBatch(items, item.batch_id);
            if (index >= 0) {
                items.set(index, item);
            } else {
                items.add(item);
            }
            changed = true;
        }
        return changed;
    }

    private static int indexOfBatch(List<HWContent> list, String batchId) {
        // An empty or null batch_id never matches, so such items are always appended by
        // mergeBatchItems and never replace anything in updateItems.
        if (TextUtils.isEmpty(batchId)) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (batchId.equals(list.get(i).batch_id)) {
                return i;
            }
        }
        return -1;
    }

    /** 本地这一类作业超过保留条数 */
    @Override
    public boolean canRemoveType(int type) {
        // The limit check is the repository's, so this model sets no count of its own.
        return repository.isOverLimit(type);
    }

    /** 删去超过保留条数的旧作业 */
    @Override
    public void removeType(int type) {
        // Does nothing when the type is within the limit.
        repository.trimIfOverLimit(type);
    }

    @NonNull
    @Override
    public List<HWContent> filterNewContents(List<HWContent> newData, List<HWContent> currentData) {
        // Never returns null and keeps the order of newData. Items with a null message_id are
        // always kept. For example, new [m1, m2, m3] against current [m2] gives [m1, m3].
        List<HWContent> result = new ArrayList<HWContent>();
        if (newData == null) {
            return result;
        }
        for (HWContent content : newData) {
            boolean shown = false;
            if (currentData != null) {
                for (HWContent current : currentData) {
                    if (content.message_id != null && content.message_id.equals(current.message_id)) {
                        shown = true;
                        break;
                    }
                }
            }
            if (!shown) {
                result.add(content);
            }
        }
        return result;
    }
}
