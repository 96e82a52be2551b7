/*
 * Supplies and checks card codes whose width depends on the user's card type: two characters for
 * type 0 and eight for any other type.
 */
package com.valrivel.lbs.ui.cardcode;

import com.valrivel.common.utils.StringUtil;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

public class CardCodes {

    public String getCardCode(PingAnTongUserTable user) {
        String cardCode =  "00";
        // If user is null, the exception from getCardtype is caught and printed, and the initial
        // two-character value is returned.
        try {
            if (user.getCardtype() == 0) {
                cardCode = "00";
            }
            else {
                cardCode = "00000000";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return cardCode;

    }

    /**
     * 格式化卡号信息：卡类型为0时为两位，其他类型为八位。
     */
    public String normalizeCardCode(PingAnTongUserTable user, String cardCode){
        try {
           if (user.getCardtype() == 0) {
              if (2 == cardCode.length()) {
                  return cardCode;
              }
           }
           else if (8 != StringUtil.getNotNullStr(cardCode).length()){
               cardCode = "00000000";
               return cardCode;
           }
            else {
               return cardCode;
           }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Reached for type 0 with a code that is not two characters long, or when an exception,
        // such as from a null user or a null type-0 code, is caught.
        return "00";
    }


}
