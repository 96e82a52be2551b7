/*
 * Supplies the status screen's data: homework contents read from the local repository, submission
 * status fetched over the network, and the merge of one into the other. Contents are read only
 * when subscribed. The status request reports errors through the Observable. fillStatus copies
 * status fields onto matching loaded items, and hasStatus hands the status entries to the
 * repository. clearContents resets stored state for a type through a new AppNewStateDao made on
 * each call.
 */
package com.ralnodor.hdketang.history.status;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.ralnodor.hdketang.database.AppNewStateDao;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.homework2.CommaListCounter;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.utils.StringUtil;

import java.util.List;

import rx.Subscriber;

public class HWStatusModel implements HWStatusModelContract{

    private final HwContentRepository historyDb = new HwContentRepository();

    @Override
    public rx.Observable<List<HWContent>> loadContents(final int msgType){
        // defer postpones the repository query until subscription, so it runs on whatever
        // scheduler the caller subscribes on rather than on the thread that builds the Observable.
        return rx.Observable.defer(new rx.functions.Func0<rx.Observable<List<HWContent>>>(){
            @Override
            public rx.Observable<List<HWContent>> call(){
                List<HWContent> contents = historyDb.listByType(msgType,9);
                return rx.Observable.just(contents);
            }
        });
    }

    @Override
    public rx.Observable<HWContentStatus> loadStatus(final String message_id){
        return rx.Observable.create(new rx.Observable.OnSubscribe<HWContentStatus>(){

            @Override
            public void call(Subscriber<? super HWContentStatus> subscriber){

                try{
                    // A successful result is emitted as a single item; a VolleyError from the
                    // request is passed to onError instead.
                    HWContentStatus data=HomeworkApi.getHomeworkStatus(message_id);
                    subscriber.onNext(data);
                }catch(VolleyError e){
                    e.printStackTrace();
                    subscriber.onError(e);
                }

            }

        });
    }

    @Override
    public boolean hasStatus(HWContentStatus status){
        // Forwards the status entries to the repository and returns its result; status must be
        // non-null.
        return historyDb.syncSubmitStatus(status.hw_msgs);
    }

    @Override
    public boolean fillStatus(List<HWContent> contents,HWContentStatus status){
        // A null status, or one reporting no content, returns here and leaves every content
        // unchanged.
        if(status==null || !status.hasContent()){
            return false;
        }
        List<HWContentStatus.HwMsgsEntity> statuses=status.hw_msgs;
        int sc=statuses.size();
        int cc=contents.size();
        // Every status entry is compared with every content by message_id, so each content needs a
        // non-null message_id. With 2 entries and 3 contents at most 6 comparisons run, and the
        // break stops at the first content matching an entry.
        for(int i=0;i<sc;i++){
            HWContentStatus.HwMsgsEntity sts=statuses.get(i);

            for(int m=0;m<cc;m++){
                HWContent content=contents.get(m);
                if(!content.message_id.equals(sts.message_id)){
                    continue;
                }
                content.contentStatus=sts;

                content.cost_time= DateUtil2.toInt(sts.avg_time);

                content.submit_num= CommaListCounter.countItems(sts.submitter_ids);
                content.is_correct= StringUtil.parseInt(sts.is_marking);

                // is_all_correct is set to 1 only when the submitter count equals the receiver
                // count; otherwise its previous value stays.
                if(content.submit_num==CommaListCounter.countItems(content.receivers)){
                    content.is_all_correct=1;
                }
                break;
            }

        }

        return false;
    }

    @Override
    public void clearContents(int type){
        new AppNewStateDao(UxinApplication.getContext()).resetCodeByType(type);
    }

}
