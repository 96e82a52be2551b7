/*
 * Keeps the teacher's selected subjects in one string preference, as a JSON array of objects that
 * each have a name field, toggled one name at a time. For the registration request, the names are
 * joined for display and then split again. Each name is looked up with CourseSubjects.getIdByName,
 * and the positive ids are left-padded to four digits and joined by commas.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.ralnodor.hdketang.util.CourseSubjects;
import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.common.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectCache {
	private static SubjectCache instance=new SubjectCache();
	public static SubjectCache getInstance(){
		return instance;
	}
	
	private static String subjectStrKey="subejctStrKey";
	
	/**
	 * Left-pads each comma-separated id with zeros to four characters. For example, "3,12,105"
	 * gives "0003,0012,0105". Pieces of any other length, including empty ones, are left out, so
	 * empty input returns an empty string.
	 */
	private String padSubjectCodes(String codes){
		String subjectCodes2="";
		String[] ids=codes.split(",");
		for(String s:ids){
			if(s.length()==1){
				subjectCodes2+="000"+s+",";
			}else if(s.length()==2){
				subjectCodes2+="00"+s+",";
			}else if(s.length()==3){
				subjectCodes2+="0"+s+",";
			}
		}
		if(subjectCodes2.endsWith(",")){
			subjectCodes2=subjectCodes2.substring(0, subjectCodes2.length()-1);
		}
		return subjectCodes2;
	}
	
	public String getSubjectJson(Context c){
		String subJson=PrefUtil.getString(c, subjectStrKey).replaceAll("null", "");
		try {
			JSONArray jsonArr=new JSONArray(subJson);
		} catch (Exception e) {
		}
		return subJson;
	}
	
	
	/**
	 * 转换为顿号分隔的字符串
	 */
	public String formatSubjectNames(String json){
		String result="";
		try {
			JSONArray arr=new JSONArray(json);
			for(int i=0;i<arr.length();i++){
				JSONObject o=(JSONObject)arr.get(i);
				// Entries with an empty name are skipped, so they never produce a doubled
				// separator.
				if(o.getString("name").length()>0){
					result+=o.getString("name")+"、";
				}
			}
			if(result.endsWith("、")){
				result=result.substring(0, result.length()-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public void toggleSubject(Context c,String subName){
		try {
			
			// A null or empty name clears the stored selection. clearRegisterData uses this to
			// reset subjects.
			if(StringUtil.getNotNullStr(subName).length()==0){
				PrefUtil.putString(c, subjectStrKey, "");
				return;
			}
			
			String subjectStr=getSubjectJson(c);
			
			if(subjectStr.length()>0){
				JSONArray jsonarr=new JSONArray();
				
				// For a name already stored, the array is rebuilt without every matching entry. A
				// new name is appended to the parsed stored array. For example, stored A,B and
				// toggling A leaves only B.
				if(containsSubject(c, subName)){
					JSONArray arr=new JSONArray(subjectStr);
					for(int i=0;i<arr.length();i++){
						JSONObject o=(JSONObject)arr.get(i);
						String subName2=o.getString("name");
						if(!subName2.equals(subName)){
							jsonarr.put(o);
						}
					}
				}else{
					jsonarr=new JSONArray(subjectStr);
					JSONObject o=new JSONObject();
					o.put("name", subName);
					jsonarr.put(o);
				}
				
				PrefUtil.putString(c, subjectStrKey, jsonarr.toString());
				return;
			}else{
				JSONArray jsonarr=new JSONArray();
				JSONObject o=new JSONObject();
				o.put("name", subName);
				jsonarr.put(o);
				PrefUtil.putString(c, subjectStrKey, jsonarr.toString());
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String subjectNamesToCodes(String jsonstr){
		String ids="";
		String subjectNames=formatSubjectNames(jsonstr);
		String[] names=subjectNames.split("、");
		
		for(String s:names){
			// Only names with a positive id from CourseSubjects are kept, so unknown names drop
			// out instead of sending a zero or negative code.
			if(s.length()>0){
				int id=CourseSubjects.getIdByName(s);
				if(id>0){
					ids+=id+",";
				}
			}
		}
		if(ids.length()>0){
			ids=ids.substring(0, ids.length()-1);
		}
		String ids2=padSubjectCodes(ids);
		return ids2;
	}

	public boolean containsSubject(Context c,String subName){
		try {
			String subjectStr=PrefUtil.getString(c, subjectStrKey).replaceAll("null", "");
			
			if(subjectStr.length()>0){
				JSONArray arr =new JSONArray(subjectStr);
				for(int i=0;i<arr.length();i++){
					JSONObject o=(JSONObject)arr.get(i);
					String subName2=o.getString("name");
					if(subName2.equals(subName)){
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
