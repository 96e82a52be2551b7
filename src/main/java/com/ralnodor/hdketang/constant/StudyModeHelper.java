/*
 * Turns stored integer codes into Chinese display labels for a student's boarding mode and
 * electronic card type. It also supplies the three boarding modes as selectable items. One eagerly
 * created instance is shared, and the methods keep no state.
 */
package com.ralnodor.hdketang.constant;

import com.ralnodor.hdketang.entity.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 学习模式
 */
public class StudyModeHelper {
    private static StudyModeHelper instance = new StudyModeHelper();

    public static StudyModeHelper getInstance() {
        return instance;
    }

    /**
     * Description: 获取学习模式名称
     */
    public String getModeName(int mode){
        // Any code other than 0, 1 or 2, for example -1 or 3, keeps 未知.
        String modeName = "未知";
        switch (mode) {
            case 0:
                modeName = "走读";
                break;
            case 1:
                modeName = "住校";
                break;
            case 2:
                modeName = "半走读";
                break;
        }
        return modeName;
    }

    /**
     * Description: 获取学生卡绑定类型名称
     */
    public String getCardTypeName(int cardType) {
        // A code of 0, a negative code or one above 5 keeps the unbound label; codes 3 and 4 give
        // the same label.
        String cardTypeName = "没有绑定电子学生卡";
        switch (cardType) {
            case 1:
                cardTypeName = "优教学习卡";
                break;
            case 2:
                cardTypeName = "智能电子学生证";
                break;
            case 3:
                cardTypeName = "优教同步学习卡";
                break;
            case 4:
                cardTypeName = "优教同步学习卡";
                break;
            case 5:
                cardTypeName = "优教智能学生证";
                break;
        }
        return cardTypeName;
    }

    /**
     * Description:返回App学习模式List列表
     */
    public List<AppItem> getStudyModeItems() {
        List<AppItem> itemList = new ArrayList<>();
        // The third argument is the mode code 0, 1 or 2, the same codes getModeName maps, so the
        // list order follows the codes.
        itemList.add(new AppItem("走读", -1, 0));
        itemList.add(new AppItem("住校", -1, 1));
        itemList.add(new AppItem("半走读", -1, 2));
        return itemList;
    }

}
