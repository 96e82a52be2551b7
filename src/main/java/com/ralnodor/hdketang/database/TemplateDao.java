/*
 * Reads and writes template groups and their contents through ORMLite RuntimeExceptionDaos
 * obtained from OrmHelper. Groups are loaded ordered by order_num, and each gets its content_list
 * filled by a type_id query equal to the group's id. saveGroups writes each group and then its
 * contents inside one callBatchTasks call.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.entity.TemplateContent;
import com.ralnodor.hdketang.entity.TemplateGroup;
import com.valrivel.common.utils.LogUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class TemplateDao{
	private Context context;
	private RuntimeExceptionDao<TemplateGroup, ?> groupDao;
	private RuntimeExceptionDao<TemplateContent, ?> contentDao;
	private OrmHelper ormHelper;
	private AppDatabase dbHelper;
	
	public TemplateDao(Context context) {
		this.context = context;
		OrmHelper helper = OrmHelper.getHelper(context);
		groupDao = helper.getRuntimeExceptionDao(TemplateGroup.class);
		contentDao = helper.getRuntimeExceptionDao(TemplateContent.class);
	}
	
	/**
	 * Runs one content query per group. Any failure returns null rather than a partly filled list.
	 */
	public List<TemplateGroup> queryGroupsWithContent(){
		List<TemplateGroup> result = null;
		try {
			result = groupDao.queryBuilder().orderBy("order_num", true).query();
			for(TemplateGroup group : result){
				List<TemplateContent> contentList = queryContentsByType(group.id);
				group.content_list = contentList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("删除模版失败");
			result = null;
		}
		return result;
	}

	/**
	 * Contents are matched by type_id equal to the given id and sorted by ascending order_num.
	 */
	public List<TemplateContent> queryContentsByType(String typeId) throws SQLException {
		QueryBuilder<TemplateContent, ?> contentQb = contentDao.queryBuilder();
		contentQb.where().eq("type_id", typeId);
	    contentQb.orderBy("order_num", true);
		return contentQb.query();
	}
	
	/**
	 * A null collection throws NullPointerException here.
	 */
	public void saveContents(Collection<TemplateContent> contents) {
		for(TemplateContent content : contents){
			contentDao.createOrUpdate(content);
		}
	}

	public void saveGroups(final List<TemplateGroup> groups){
		try{
			// A group whose content_list is null makes saveContents throw, which ends the batch at
			// that group; the exception is then printed and logged.
			groupDao.callBatchTasks(new Callable() {
				public Void saveGroupTree(){
					for(TemplateGroup group : groups){
						groupDao.createOrUpdate(group);
						
						List<TemplateContent> contentList = group.content_list;
						saveContents(contentList);
					}
					return null;
				}
				@Override
				public Object call() {
					return saveGroupTree();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("插入模版失败");
		}
	}
	
	public void deleteAll(){
		try {
			// Deletes every row of both tables; if the group delete throws, the contents are left
			// in place.
			groupDao.deleteBuilder().delete();
			contentDao.deleteBuilder().delete();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("删除模版失败");
		}
	}
	
	public void deleteContentsByType(String typeId){
		try {
			DeleteBuilder<TemplateContent, ?> deleteBuilder =  contentDao.deleteBuilder();
			deleteBuilder.where().eq("type_id", typeId);
			deleteBuilder.delete();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("删除模版失败");
		}
	}
}
