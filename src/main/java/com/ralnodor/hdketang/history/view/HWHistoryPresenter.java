package com.ralnodor.hdketang.history.view;

import android.text.TextUtils;

import c.d.o;
import c.h_2;
import c.i.f;
import c.i_2;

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
     * Joins message ids or submit ids, chosen by byMessageId, into a comma list, skipping empty
     * ones; e.g. ids 5 and 8 give "5,8". Null or empty input returns "", which skips the request.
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

    public i_2 loadContents(final boolean showLoading,int msgType){
        if(showLoading){
            view.showLoading();
        }
        return model.loadContents(msgType).d(f.e()).a(c.a.b.a_2.a()).b(new h_2<List<HWContent>>(){
            @Override
            public void h_(){


            }

            @Override
            public void a(Throwable e){
                // Loading is hidden only if this call showed it; the error itself is not shown.
                if(showLoading){
                    view.hideLoading();
                }

            }

            @Override
            public void a(List<HWContent> list){
                if(showLoading){
                    view.hideLoading();
                }
                view.showContents(list);
            }

        });
    }

    /**
     * Fetches status for the given contents, fills it into them, saves it, and tells the view when
     * the save reports true. With no ids, model.loadStatus is never called.
     */
    public void updateStatus(final List<HWContent> contents,boolean byMessageId){

        c.b_2.b(joinMessageIds(contents,byMessageId)).d(f.e()).k(new o<String,c.b_2<HWContentStatus>>(){
            @Override
            public c.b_2<HWContentStatus> a(String s){
                return TextUtils.isEmpty(s) ? c.b_2.c() : model.loadStatus(s);
            }
        }).c(new c.d.c_2<HWContentStatus>(){
            @Override
            public void call(HWContentStatus status){
                if(status!=null){
                    // Changes the passed contents in place, so a view holding the same list sees
                    // the new values.
                    model.fillStatus(contents,status);
                }
            }
        }).o(new o<HWContentStatus,Boolean>(){
            @Override
            public Boolean a(HWContentStatus status){
                // This save result decides whether the view is notified.
                return model.saveStatus(status.hw_msgs);
            }
        }).a(c.a.b.a_2.a()).b(new h_2<Boolean>(){
            @Override
            public void h_(){
            }

            @Override
            public void a(Throwable e){
                // Failures are only logged; the view is not told.
                LogUtil.e(e);

            }

            @Override
            public void a(Boolean status){
                if(status){
                    view.onStatusUpdated();
                }else{
                    LogUtil.e("THWNewOFHistoryPresenter--updateStatus: update is false!");
                }
            }
        });
    }

}
