/*
 * Converts a read-count statistics response into an HWContentStatus. GsonUtil deserializes the
 * JSON into NoticeStaticInfo, and each entry of its statistical_nums list is copied into a new
 * HwMsgsEntity that keeps only message_id and read_num.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.HWContentStatus;
import com.ralnodor.hdketang.entity.NoticeStaticInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.List;

public class HwContentStatusParser implements Parser {

    public HWContentStatus parseStatus(String json) throws DataParseError {

        NoticeStaticInfo mNoticeStaticInfo;
        mNoticeStaticInfo = GsonUtil.fromJson(json, new TypeToken<NoticeStaticInfo>() {
        });
        List<NoticeStaticInfo.StatisticalInfosEntity> entityList = mNoticeStaticInfo.statistical_nums;
        HWContentStatus result = null;
        // A null or empty statistical_nums list gives a null result, not an HWContentStatus with
        // an empty hw_msgs.
        if (entityList != null && entityList.size() > 0) {
            result = new HWContentStatus();
            result.hw_msgs = new ArrayList<>();
            // Entries keep their source order: with three statistics the result holds three
            // HwMsgsEntity items at indexes 0 to 2.
            for (int i = 0; i < entityList.size(); i++) {
                NoticeStaticInfo.StatisticalInfosEntity entity = entityList.get(i);
                HWContentStatus.HwMsgsEntity resultE = new HWContentStatus.HwMsgsEntity();
                resultE.message_id = entity.message_id;
                resultE.read_num = entity.read_num;
                result.hw_msgs.add(resultE);
            }
        }
        return result;
    }

    @Override
    public Object parse(String json) throws DataParseError {
        return parseStatus(json);
    }
}
