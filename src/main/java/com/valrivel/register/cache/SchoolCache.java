/*
 * Holds the chosen school, grade and class as serialized preference objects under their own keys.
 * Only the school has a setter in this class, while grade and class are only read here.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.ralnodor.hdketang.util.PrefUtil;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.School;

public class SchoolCache {
	private static SchoolCache instance=new SchoolCache();
	public static SchoolCache getInstance(){
		return instance;
	}
	
	public void saveSchool(Context c,School s){
		PrefUtil.putObject(c, "regist_shool", s);
	}

	/**
	 * Each getter prints and swallows read or cast failures and returns null, so callers must
	 * handle a missing selection.
	 */
	public School getSchool(Context c){
		School schol=null;
		try {
			schol=(School)PrefUtil.readObject(c, "regist_shool");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schol;
	}

	
	public GradeInfo getGrade(Context c){
		GradeInfo grade=null;
		try {
			 grade=((GradeInfo)PrefUtil.readObject(c, "regist_grade"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grade;
	}
	public GradeInfo.ClassInfo getClassInfo(Context c){
		GradeInfo.ClassInfo info=null;
		try {
			info=(GradeInfo.ClassInfo)PrefUtil.readObject(c, "regist_class");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info; 
	}

}
