/*
 * UserBuyInfo holds one user's purchase data, and only the first entry of buyUsersState is
 * consulted. getDetail picks a tip string from that entry: nothing when there is no entry or it is
 * bought, the first-login tip with freeEndDate, the in-free tip with endUseDate, or else the
 * out-of-trial tip. The nested entity keeps its flags as strings, and the checks compare them with
 * "true".
 */
package com.ralnodor.hdketang.entity;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserBuyInfo {
    public String areaId;
    public List<BuyUsersStateEntity> buyUsersState;
    public String realname;
    public List<String> studentGrantApps;
    public String username;
    public String usertype;
    private String  utService;


    /**
     * Returns null for a null or empty list; any entries after the first are ignored.
     */
    public BuyUsersStateEntity getBuyState(){
        if (buyUsersState==null || buyUsersState.isEmpty()) return null;
        return buyUsersState.get(0);
    }

    //获取相关的购买提示语
    public String  getDetail(){
        // The checks run in order, so a first-login user gets the first-login tip even when in the
        // free period. Resource strings are read through the application context, so this needs
        // UxinApplication to be initialized.
        BuyUsersStateEntity buyState = getBuyState();
        if (buyState==null || buyState.isBuy()) return "";
        if (buyState.isFirstLogin()){ // 首次登录
            // freeEndDate fills the resource string's format placeholder; a null value is
            // formatted as "null".
            return String.format(UxinApplication.getContext().getResources().getString(R.string.tip_first_login), buyState.freeEndDate);
        }


        if (buyState.isInFree()){
            // endUseDate fills the placeholder of the in-trial tip.
            return  String.format(UxinApplication.getContext().getResources().getString(R.string.tip_probation_in),buyState.endUseDate);
        }else {
            return  UxinApplication.getContext().getString(R.string.tip_probation_out);
        }
    }

    public String getUtService() {
        return utService;
    }

    /**
     * False when there is no state entry; otherwise the entry's own isBuy decides.
     */
    public boolean isBuy(){
        BuyUsersStateEntity buyState = getBuyState();
        if (buyState==null) return false;
        return buyState.isBuy();
    }


    public void setUtService(String utService) {
        this.utService = utService;
    }

    /**
     * All values arrive as strings; isBuy and isInFree need exactly "true", so "TRUE" or "1"
     * counts as false.
     */
    public static class BuyUsersStateEntity {
        public String areaId;
        public String currentDate;
        public String endUseDate;
        public String firstLoginDate;
        public String freeEndDate;

        public String freeLeftDays;

        public String gradeCode;
        public String isInFreeTime;
        public String isNeedTipBuy;
        public String isUsefulBuy;
        public String leftDays;
        public String realname;
        public String schoolFreeFlg;
        public String schoolFreeLeftDay;
        public String schoolId;
        public String studyStageCode;
        public String useDays;
        public String useDisableDate;
        public String username;
        public String usertype;


        public boolean isBuy() {
            return "true".equals(isUsefulBuy);
        }

        /**
         * Parses both dates with the day pattern and is true only when they are the same day.
         * DateFormat.parse reads only the leading date, so text after the day is ignored. A
         * ParseException leaves the result false.
         */
        public boolean isFirstLogin(){
            boolean result = false;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dCur = sdf.parse(currentDate);
                Date dRegist = sdf.parse(firstLoginDate);
                Calendar cCur = Calendar.getInstance();
                cCur.setTime(dCur);
                Calendar cRegist =  Calendar.getInstance();
                cRegist.setTime(dRegist);
                //判断两个日期是否相等
                if (cCur.compareTo(cRegist) == 0) result = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * True only for the exact string "true" in isInFreeTime.
         */
        public boolean isInFree(){
            return "true".equals(isInFreeTime);
        }
    }
}
