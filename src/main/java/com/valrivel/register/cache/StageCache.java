/*
 * Keeps the selected study stages in one string preference, as a JSON array of objects that each
 * have a name field. Selections are flipped one name at a time. The stored array is read back
 * either as display text joined with 、 or, by splitting that text again, as comma-separated codes
 * for teacher registration.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.entity.StuStage;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageCache {
	private static StageCache instance=new StageCache();
	public static StageCache getInstance(){
		return instance;
	}
	
	private static String stageStrKey="stageStrKey";
	
	public String getStageJson(Context c){
		String stage=PrefUtil.getString(c, stageStrKey);
		return stage;
	}
	
	/**
	 * 转换为顿号分隔的字符串
	 */
	public String formatStageNames(String json){
		// For example, [{"name":"A"},{"name":"B"}] gives "A、B". A parse error is printed and
		// returns whatever was built so far, which is empty when the JSON cannot be parsed at all.
		String result="";
		try {
			JSONArray arr=new JSONArray(json);
			for(int i=0;i<arr.length();i++){
				JSONObject o=(JSONObject)arr.get(i);
				result+=o.getString("name")+"、";
			}
			if(result.endsWith("、")){
				result=result.substring(0, result.length()-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void toggleStage(Context c,String stg){
		try {
			
			// A null or empty name clears the whole selection instead of toggling one entry.
			// clearRegisterData relies on this to reset stages.
			if(StringUtil.getNotNullStr(stg).length()==0){
				PrefUtil.putString(c, stageStrKey, "");
				return;
			}
			
			String stageStr=getStageJson(c);
			
			if(stageStr.length()>0){
				JSONArray jsonarr=new JSONArray();
				
				// Removal rebuilds the array without every entry whose name matches, so duplicates
				// all go. Adding appends to a copy of the stored array. For example, stored A plus
				// toggling B gives A,B, and toggling A after that leaves only B.
				if(containsStage(c, stg)){
					JSONArray arr=new JSONArray(stageStr);
					for(int i=0;i<arr.length();i++){
						JSONObject o=(JSONObject)arr.get(i);
						String subName=o.getString("name");
						if(!subName.equals(stg)){
							jsonarr.put(o);
						}
					}
					
				}else{
					jsonarr=new JSONArray(stageStr);
					JSONObject o=new JSONObject();
					o.put("name", stg);
					jsonarr.put(o);
				}
				
				PrefUtil.putString(c, stageStrKey, jsonarr.toString());
				return;
			}else{
				JSONArray jsonarr=new JSONArray();
				JSONObject o=new JSONObject();
				o.put("name", stg);
				jsonarr.put(o);
				PrefUtil.putString(c, stageStrKey, jsonarr.toString());
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getStageJsonClean(Context c){
		String subJson=PrefUtil.getString(c, stageStrKey).replaceAll("null", "");
		try {
			JSONArray jsonArr=new JSONArray(subJson);
		} catch (Exception e) {
		}
		return subJson;
	}
	
	public String stageNamesToCodes(String jsonstr){
		String ids="";
		String stageNames=formatStageNames(jsonstr);
		// Mapping works on the joined display text. For example, "A、B" becomes the codes for A and
		// B joined by a comma, and the trailing comma is then trimmed.
		String[] names=stageNames.split("、");
		
		for(String s:names){
			ids+=StuStage.getCodeByName(s)+",";
		}
		if(ids.length()>0){
			ids=ids.substring(0, ids.length()-1);
		}
		return ids;
	}
	
	public boolean containsStage(Context c,String stageName){
		try {
			// Literal "null" text is removed before parsing. Any parse error is printed and
			// reported as not contained.
			String stageStr=PrefUtil.getString(c, stageStrKey).replaceAll("null", "");
			
			if(stageStr.length()>0){
				JSONArray arr =new JSONArray(stageStr);
				for(int i=0;i<arr.length();i++){
					JSONObject o=(JSONObject)arr.get(i);
					String subName=o.getString("name");
					if(subName.equals(stageName)){
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
