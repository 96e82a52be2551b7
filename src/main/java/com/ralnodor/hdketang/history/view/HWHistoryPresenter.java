/*
 * Drives the history screen. loadContents fetches a type's contents in the background and hands
 * them to the view, wrapped in loading indicators when asked. updateStatus joins ids from the
 * given contents, fetches their status, merges it into those same contents and persists it. It
 * signals the view when saving reports success. Both chains deliver view callbacks on the Android
 * main thread; errors only end loading or are logged.
 */
package com.ralnodor.hdketang.history.view;

import android.text.TextUtils;

import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.Subscription;

import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.mvp.base.BasePresenter;
import com.valrivel.common.utils.LogUtil;

import java.util.List;

public class HWHistoryPresenter extends BasePresenter {

    private HWHistoryModelContract model;
    private HWHistoryView view;

    public HWHistoryPresenter(HWHistoryModelContract model,HWHistoryView view){
        super(model,view);
        this.model=model;
        this.view=view;
    }

    /**
     * byMessageId picks message_id over the submit id. Empty ids are skipped and the trailing
     * comma trimmed, so contents with ids x and y give x,y. Null or empty input, or any exception,
     * gives an empty string.
     */
    private String joinMessageIds(List<HWContent> contents,boolean byMessageId){
        String result="";
        try{
            if(contents!=null && contents.size()>0){
                StringBuilder sb=new StringBuilder();
                for(HWContent item:contents){
                    String temp;
                    if(byMessageId){
                        temp=item.message_id;
                    }else{
                        temp=item.getSubmitId();
                    }
                    if(!TextUtils.isEmpty(temp)){
                        sb.append(temp).append(",");
                    }
                }

                result=sb.toString();
                if(!TextUtils.isEmpty(result)){
                    if(result.lastIndexOf(",")!=-1){
                        result=result.substring(0,result.length()-1);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    public Subscription loadContents(final boolean showLoading,int msgType){
        if(showLoading){
            view.showLoading();
        }
        // Loading is hidden only when it was shown, in both onNext and onError. list can be null,
        // and it is passed to showContents unchanged.
        return model.loadContents(msgType).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<HWContent>>(){
            @Override
            public void onCompleted(){


            }

            @Override
            public void onError(Throwable e){
                if(showLoading){
                    view.hideLoading();
                }

            }

            @Override
            public void onNext(List<HWContent> list){
                if(showLoading){
                    view.hideLoading();
                }
                view.showContents(list);
            }

        });
    }

    public void updateStatus(final List<HWContent> contents,boolean byMessageId){

        // The ids are joined on the calling thread when just is built; an empty string completes
        // without a request or any view callback.
        rx.Observable.just(joinMessageIds(contents,byMessageId)).subscribeOn(Schedulers.io()).flatMap(new Func1<String,rx.Observable<HWContentStatus>>(){
            @Override
            public rx.Observable<HWContentStatus> call(String s){
                return TextUtils.isEmpty(s) ? rx.Observable.empty() : model.loadStatus(s);
            }
        }).doOnNext(new rx.functions.Action1<HWContentStatus>(){
            @Override
            public void call(HWContentStatus status){
                if(status!=null){
                    // fillStatus changes the caller's list in place, so the view sees the updated
                    // items when onStatusUpdated fires.
                    model.fillStatus(contents,status);
                }
            }
        }).map(new Func1<HWContentStatus,Boolean>(){
            @Override
            public Boolean call(HWContentStatus status){
                // Runs after fillStatus for the same status; onNext below reacts to the boolean
                // saveStatus returns.
                return model.saveStatus(status.hw_msgs);
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>(){
            @Override
            public void onCompleted(){
            }

            @Override
            public void onError(Throwable e){
                LogUtil.e(e);

            }

            @Override
            public void onNext(Boolean status){
                if(status){
                    view.onStatusUpdated();
                }else{
                    LogUtil.e("THWNewOFHistoryPresenter--updateStatus: update is false!");
                }
            }
        });
    }

}
