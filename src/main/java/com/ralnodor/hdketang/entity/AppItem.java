/*
 * Describes one app entry by title, icon id, integer type, description and a new-item flag;
 * constructors and setters store values as given, with no checks.
 */
package com.ralnodor.hdketang.entity;

public class AppItem {
	private int mIconId;
	private String mTitle;
	private int mtype;
	private String mDes;
	public void setType(int idx){
		mtype = idx;
	}
	public int getType(){
		return mtype;
	}
	public AppItem(String title, int icon, int type){
		mTitle=title;
		mIconId=icon;
		mtype = type;
	}
	public AppItem(String title, int icon, int type, String mDes){
		mTitle=title;
		mIconId=icon;
		mtype = type;
		this.mDes = mDes;
	}
	
	/**
	 * This constructor leaves type at 0 and description null.
	 */
	public AppItem(String title, int icon){
		mTitle=title;
		mIconId=icon;
	}
	public int getIcon(){
		return mIconId;
	}
	/**
	 * Stays false until setIsNew is called.
	 */
	private boolean mIsNew = false;
	
	public void setIsNew(boolean isNew){
		mIsNew = isNew;
	}
	
	public boolean getIsNew(){
		return mIsNew;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public void setDes(String des){
		mDes = des;
	}
	
	public String getDes(){
		return mDes;
	}
}
