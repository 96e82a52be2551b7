/*
 * Stores a single StudentInfo record through AppDatabase. Saving drops and recreates the table
 * before inserting, so only the saved record remains. Loading returns null on any failure, and
 * clearing drops the table.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.StudentInfo;

public class StudentInfoDao {
	private static StudentInfoDao instance = new StudentInfoDao();
	
	public static StudentInfoDao getInstance(){
		return instance;
	}
	@SuppressWarnings("unused")
	public StudentInfo loadStudentInfo(Context context){
		StudentInfo entity = null; 
		try{
			QueryBuilder bd = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(StudentInfo.class);
			entity = AppDatabase.getInstance(context).queryObject(StudentInfo.class,bd);
		}catch(Exception e){
		}
		return entity;
	}
	
	public void saveStudentInfo(Context context,StudentInfo entity){
		try{
			// Drop and create errors are ignored, so the insert is still attempted even if the
			// table was not rebuilt.
			AppDatabase.getInstance(context).dropTable(StudentInfo.class);
			AppDatabase.getInstance(context).createTable(StudentInfo.class);
		}catch(Exception e){
		}
		try {
			AppDatabase.getInstance(context).insertOrUpdate(StudentInfo.class, entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void clearStudentInfo(Context context) {
		try {
			AppDatabase.getInstance(context).dropTable(StudentInfo.class);
		} catch (Exception exc) {
		}
	}

}
