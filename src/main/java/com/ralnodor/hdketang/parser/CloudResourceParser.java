/*
 * Maps a paged JSON response onto a CloudResourceResult. The fields message, total, page and
 * totalPage are copied only when present, and the "data" text is converted by GsonUtil into a list
 * of CloudResourceEntity. Missing keys leave the result's own defaults in place, so a successful
 * call returns a result object even for an empty JSON object. Any error is printed and wrapped in
 * DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.CloudResourceEntity;
import com.ralnodor.hdketang.entity.CloudResourceResult;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

import org.json.JSONObject;

public class CloudResourceParser implements Parser{

	@Override
	public Object parse(String response) throws DataParseError {
		return parseCloudResources(response);
	}

	public CloudResourceResult parseCloudResources(String response)throws DataParseError
	{
		try {
	        JSONObject jsonobject=new JSONObject(response);
	        CloudResourceResult result = new CloudResourceResult();
	        if (jsonobject.has("message"))
	        {
	        	result.setMessage(jsonobject.getString("message"));;
	        }
	        // A key that is present but holds a non-integer value makes getInt throw, which fails
	        // the whole parse rather than skipping the field.
	        if (jsonobject.has("total"))
	        {
	        	result.setTotal(jsonobject.getInt("total"));;
	        }
	        if (jsonobject.has("page"))
	        {
	        	result.setPage(jsonobject.getInt("page"));;
	        }
	        if (jsonobject.has("totalPage"))
	        {
	        	result.setTotalPage(jsonobject.getInt("totalPage"));;
	        }	        
	        if (jsonobject.has("data"))
            {
            	// The type token keeps the element type, so Gson builds CloudResourceEntity items
            	// rather than generic maps.
            	TypeToken<List<CloudResourceEntity>> typeToken = new TypeToken<List<CloudResourceEntity>>(){};
            	result.setData((GsonUtil.fromJson(jsonobject.getString("data"), typeToken)));
            }
	        return result;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
	}
}
