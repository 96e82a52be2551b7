/*
 * Supplies the history screen's data for the signed-in user. Contents are fetched through
 * MessageQueryService using the user's role, then split by a MessageDispatcher into the list for
 * the requested type, saved to the local repository and emitted once. Status is fetched over the
 * network for comma-joined ids. fillStatus copies the first status entry onto the first content,
 * and saveStatus syncs the entries to the repository.
 */
package com.ralnodor.hdketang.history.view;

import android.content.Context;
import android.text.TextUtils;

import rx.Subscriber;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.homework.HomeworkApi;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.MessageDispatcher;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.util.List;

public class HWHistoryModel implements HWHistoryModelContract{

    private final HwContentRepository historyDb = new HwContentRepository();

    private Context context;
    private int historyType;
    private int role;
    private String userId;

    /**
     * Reads the current user once, so the role used by every later query is fixed at construction.
     */
    public HWHistoryModel(Context context,int historyType){
        this.context=context;
        this.historyType=historyType;
        User user= UserDbUtil.getCurrentUser(context);
        userId=user.getUserId();
        // 1 for a teacher, 0 otherwise
        role=user.isTeacher()?1:0;
    }

    @Override
    public rx.Observable<List<HWContent>> loadContents(final int msgType){
        return rx.Observable.create(new rx.Observable.OnSubscribe<List<HWContent>>(){

            @Override
            public void call(Subscriber<? super List<HWContent>> subscriber){

                // data stays null when the bundle is null or msgType is neither 9 nor 18, and that
                // null is still emitted before onCompleted.
                List<HWContent> data=null;
                try{
                    List<Message> history = MessageQueryService
                            .getHwNtList(context,msgType,null,1,3,1,role,null);
                    MessageDispatcher dispatcher=new MessageDispatcher();
                    MessageDispatcher.MessageBundle messageBundle=dispatcher.collectMessages(history);
                    if(messageBundle!=null){
                        switch(msgType){

                        case 9:
                            data=messageBundle.getHomeworkList();
                            break;
                        case 18:
                            data=messageBundle.getOnlineHomeworkList();
                            break;
                        }
                        // The selected list is passed to saveOrUpdateList before it is emitted,
                        // even when it is null.
                        historyDb.saveOrUpdateList(data);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(data);
                subscriber.onCompleted();
            }

        });
    }

    @Override
    public rx.Observable<HWContentStatus> loadStatus(final String messageIds){
        return rx.Observable.create(new rx.Observable.OnSubscribe<HWContentStatus>(){

            @Override
            public void call(Subscriber<? super HWContentStatus> subscriber){

                try{
                    HWContentStatus data=HomeworkApi.getHomeworkStatus(messageIds);
                    // Emits the result and completes; only a VolleyError is caught here and passed
                    // to onError.
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                }catch(VolleyError e){
                    e.printStackTrace();
                    subscriber.onError(e);
                }

            }

        });
    }

    @Override
    public Boolean saveStatus(List<HWContentStatus.HwMsgsEntity> statuses){
        // The repository's result is not inspected; true is returned once the sync call returns.
        historyDb.syncSubmitStatus(statuses);
        return true;
    }

    @Override
    public void fillStatus(List<HWContent> hwContents,HWContentStatus status){
        // Only the first content and the first status entry are used. Both lists must be
        // non-empty, since get(0) throws on an empty list.
        HWContent firstContent=hwContents.get(0);
        if(firstContent!=null && !TextUtils.isEmpty(firstContent.getMessage_id())){
            HWContentStatus.HwMsgsEntity sts=status.hw_msgs.get(0);
            firstContent.contentStatus=sts;

            firstContent.cost_time= DateUtil2.toInt(sts.avg_time);
            firstContent.submit_num=sts.getSubmitNum();
            firstContent.is_correct=DateUtil2.toInt(sts.is_marking);
            // A corrected content is always marked submitted: is_correct 1 gives is_submit 1
            // whatever sts.is_submit holds, while any other value copies sts.is_submit.
            if(firstContent.is_correct==1){
                firstContent.is_submit=1;
            }else{
                firstContent.is_submit=sts.is_submit;
            }
        }

    }

}
