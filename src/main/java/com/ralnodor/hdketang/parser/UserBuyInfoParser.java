/*
 * Builds a UserBuyInfo by letting GsonUtil map the whole response onto the class. It then sets
 * utService to the "studentGrantApps" entries joined with "|".
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.UserBuyInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBuyInfoParser implements Parser {

    @Override
    public Object parse(String response) throws DataParseError {
        return parseUserBuyInfo(response);
    }

    public UserBuyInfo parseUserBuyInfo(String response) throws DataParseError {
        JSONArray jsonArray;
        try {
            JSONObject jsonObject = new JSONObject(response);

            String utService = "";
            if (jsonObject.has("studentGrantApps")) {
                jsonArray=jsonObject.getJSONArray("studentGrantApps");
                // The separator goes only between entries: ["a","b","c"] becomes "a|b|c", and an
                // empty or missing array gives "".
                for(int i=0;i<jsonArray.length();i++){
                    if(i!=jsonArray.length()-1){
                        utService=utService+jsonArray.get(i).toString()+"|";
                    }else{
                        utService=utService+jsonArray.get(i).toString();
                    }
                }
            }

            // Only JSONException is turned into DataParseError here, so any other exception thrown
            // during deserialization propagates unchanged.
            UserBuyInfo buyInfo=GsonUtil.fromJson(response, UserBuyInfo.class);
            // utService is applied only when GsonUtil returns an object; a null result is returned
            // as is.
            if(buyInfo != null){
                buyInfo.setUtService(utService);

            }

            return buyInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}
