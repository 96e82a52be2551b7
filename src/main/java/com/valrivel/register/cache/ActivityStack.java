package com.valrivel.register.cache;

import android.app.Activity;
import android.content.Context;

import com.valrivel.register.entity.SNInfo;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack implements ActivityStackOwner{
	private static ActivityStack i=new ActivityStack();
	public static ActivityStack getInstance(){
		return i;
	}
	
	/**
	 * Activities are only ever added. finishAll finishes them but keeps every reference in the
	 * list.
	 */
	private List<Activity> activities=new LinkedList<Activity>();
	@Override
	public void finishAll() {
		for(Activity a:activities){
			a.finish();
		}
	}
	/**
	 * Finishes every registered screen except the caller, and drops the finished ones from the
	 * list, so the screen that asked stays open and registered.
	 */
	public void finishAll(Context caller) {
		java.util.Iterator<Activity> it = activities.iterator();
		while (it.hasNext()) {
			Activity a = it.next();
			if (a != caller) {
				a.finish();
				it.remove();
			}
		}
	}
	@Override
	public void addActivity(Activity a) {
		activities.add(a);
	}
	
	@Override
	public void clearRegisterData(Context c){
		// Resets the SN, school and account to null, and sets the subject and stage lists to "".
		// Region, domain, grade and class are left as they are.
		SnCache.getInstance().saveSnInfo(c, (SNInfo) null);
		SchoolCache.getInstance().saveSchool(c, null);
		AccountInfoCache.getInstance().saveAccountInfo(c, null);
		SubjectCache.getInstance().toggleSubject(c, "");//清理数据
		StageCache.getInstance().toggleStage(c, "");//清理数据
	}
}
