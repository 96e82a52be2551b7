/*
 * Drives the paged status list. It loads stored homework contents in the background, appends them
 * to the caller's wrapper, and starts a separate background request for their submission status.
 * The status chain merges results into every item the wrapper holds, persists them and notifies
 * the view. The content chain only reports loading and whether the page came back null. Both
 * chains work on the io scheduler and deliver view callbacks on the Android main thread.
 */
package com.ralnodor.hdketang.history.status;

import android.text.TextUtils;

import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.Subscription;

import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.ICircle;
import com.ralnodor.hdketang.mvp.base.BasePresenter;
import com.valrivel.common.utils.LogUtil;

import java.util.List;

public class HWStatusPresenter extends BasePresenter {

    private final HWStatusModelContract model;
    private final HWStatusView view;

    public HWStatusPresenter(HWStatusModelContract model,HWStatusView view){
        super(model,view);
        this.model=model;
        this.view=view;
    }

    /**
     * Builds a comma-separated list of non-empty submit ids: ids a, empty and b give a,b once the
     * trailing comma is trimmed. Null or empty input, or any exception, yields an empty string.
     */
    private String joinSubmitIds(List<HWContent> contents){
        String result="";
        try{
            if(contents!=null && contents.size()>0){
                StringBuilder sb=new StringBuilder();
                for(ICircle item:contents){
                    String temp=item.getSubmitId();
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

    private void loadStatuses(final CircleListWapper<HWContent> wrapper,final List<HWContent> contents){

        // joinSubmitIds runs on the calling thread when just is built, before subscribeOn takes
        // effect. An empty id string completes the chain without a request, so onUpdateSucceeded
        // is not called.
        rx.Observable.just(joinSubmitIds(contents)).subscribeOn(Schedulers.io()).flatMap(new Func1<String,rx.Observable<HWContentStatus>>(){
            @Override
            public rx.Observable<HWContentStatus> call(String s){
                return TextUtils.isEmpty(s) ? rx.Observable.empty() : model.loadStatus(s);
            }
        }).doOnNext(new rx.functions.Action1<HWContentStatus>(){
            @Override
            public void call(HWContentStatus status){
                if(status!=null){
                    // Status is merged into all of wrapper.items, not only the newly loaded
                    // contents, so earlier pages with matching message_ids are updated too.
                    model.fillStatus(wrapper.items,status);
                }
            }
        }).doOnNext(new rx.functions.Action1<HWContentStatus>(){
            @Override
            public void call(HWContentStatus status){
                if(status!=null){
                    // Runs after fillStatus because doOnNext actions run in order; its boolean
                    // result is not used.
                    model.hasStatus(status);
                }
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<HWContentStatus>(){
            @Override
            public void onCompleted(){
                LogUtil.d("onCompleted");
            }

            @Override
            public void onError(Throwable e){
                // Errors are only logged; the view receives no callback.
                LogUtil.e(e);

            }

            @Override
            public void onNext(HWContentStatus status){
                view.onUpdateSucceeded();
            }
        });
    }

    public Subscription loadMore(boolean showLoading,final CircleListWapper<HWContent> wrapper){
        if(showLoading){
            view.showLoading();
        }

        // The number of items the wrapper already holds is passed as the loadContents argument.
        return model.loadContents(wrapper.items.size()).subscribeOn(Schedulers.io()).doOnNext(new rx.functions.Action1<List<HWContent>>(){
            @Override
            public void call(List<HWContent> contents){

                // This runs on the io thread, so the wrapper already holds the new items before
                // onNext reaches the main thread. A null list skips the append, the status load
                // and the reset.
                if(contents!=null){
                    wrapper.addOldData(contents);
                    // Runs as its own subscription; the returned Subscription covers only the content load,
                    // not this status fetch.
                    loadStatuses(wrapper,contents);
                    // Resets stored state for type 9 through the model after each non-null page.
                    model.clearContents(9);
                }

            }
        }).map(new Func1<List<HWContent>,Boolean>(){
            @Override
            public Boolean call(List<HWContent> contents){

                // true means the model returned null, which the view shows as the empty state; an
                // empty but non-null list reports false.
                return contents==null;
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>(){
            @Override
            public void onCompleted(){

            }

            @Override
            public void onError(Throwable e){
                // hideLoading runs here and in onNext even when showLoading was false.
                view.hideLoading();
            }

            @Override
            public void onNext(Boolean empty){
                view.hideLoading();
                view.showEmptyView(empty);
            }
        });
    }

}
