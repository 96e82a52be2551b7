/*
 * Collects a message's chosen recipients as sets of class, group and user ids plus the full
 * receiver set, and turns them into comma-joined id strings, display names, a receive type and
 * limit checks. Display names are looked up per id through GroupDao and FriendDao with the
 * application context. autoSelect trims the user set to MAX_PERFORM_NUM and clears the groups when
 * the receiver set is too large.
 */
package com.ralnodor.hdketang.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.pojo.ClassInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	//通知群发最大人数
	public static final int MAX_NOTICE_SEND_NUM = 500;
	/**
	 * Cap on user_set size, checked by maxGroupNum.
	 */
	public static final int MAX_GROUP_NUM = 500;
	//作业执行最大学生数
	public static final int MAX_PERFORM_NUM = 100;
	
	//发送类型
	public int sendType = 1;
	//班级ID集合
	public Set<String> class_set;
	public Set<ClassInfo> class_info;
	//群ID集合
	public Set<String> group_set;
	//群成员集合
	public Set<String> user_set;
	//所有前面选择的用户
	public Set<String> all_receiver_set;
	
	//获取选择的收件人数量
	public int getReceiverNum(){
		int count = 0;
		if(all_receiver_set != null){
			count = all_receiver_set.size(); 
		}
		return count;
	}
	
	//获得已选收件人的姓名
	public String getSelectedName(){
		String name = "";
		// && binds before ||, so names are built when either the receiver set or the user set is
		// non-empty; group names come first, then user names.
		if(all_receiver_set != null && all_receiver_set.size() != 0 || user_set != null&&user_set.size() != 0){//当选择“人”的返回
			
			List<String> res = new ArrayList<String>();
			//群的名字
			GroupDao dao = new GroupDao();
			if(group_set != null){
				for (String str : group_set) {
					try {
						// A failed group-name lookup is skipped; the user lookups below have no
						// such guard.
						String groupName = dao.getGroupName(UxinApplication.getContext(), str);
						res.add(groupName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			//用户名称
			FriendDao  friendDao = new FriendDao();
			if(user_set != null){
				for (String str : user_set) {
					String userName = friendDao.getRealNameById(UxinApplication.getContext(), str);
					res.add(userName);
				}
			}
			
			StringBuilder builder = new StringBuilder();
			int index = 0;
			for (String item : res) {
				// index counts from 0, so at most five names are joined.
				if(index>4){
					break;
				}
				builder.append(item).append(",");
				index++;
			}
			
			name = builder.toString();
			if(!"".equals(name) && name.lastIndexOf(",") != -1){
				name = name.substring(0, name.length()-1);
				// The ... suffix is added whenever more than two names were gathered, so three
				// names A, B, C give A,B,C...
				if(res.size()>2){
					name += "...";
				}
			}
		}
		
		return name;
	}
	
	
	//获得执行班级选择好的班级ID
	public String buildClassIds(){
		return buildIds(class_set);
	}
	//获得群的IDS
	public String buildGroupIds(){
		return buildIds(group_set);
	}
	//获得群中用户的IDS
	public String buildUserIds(){
		return buildIds(user_set);
	}
	//所有用户的IDS
	public String buildallUserIds(){
		return buildIds(all_receiver_set);
	}
	
	//生成用户ID字符串
	@NonNull
	private String buildIds(Set<String> set) {
		// Joins ids in set iteration order and drops the trailing comma: {a, b} gives a,b; a null
		// or empty set gives an empty string.
		String inString = "";
		if(set != null){
			StringBuilder sb = new StringBuilder();
			for (String str : set) {
				sb.append(str).append(",");
			}
			inString = sb.toString();
			if(!TextUtils.isEmpty(inString)&& inString.lastIndexOf(",") != -1){
				inString = inString.substring(0,inString.length()-1);
			}
		}
		return inString;
	}
	
	//获得作业执行学生的显示名称
	public String getPerformSelectedName(){
		String name = "";
		if(all_receiver_set != null && all_receiver_set.size() != 0){
			List<String> res = new ArrayList<String>();
			//用户名称
			FriendDao  friendDao = new FriendDao();
			if(all_receiver_set != null){
				for (String str : all_receiver_set) {
					String userName = friendDao.getRealNameById(UxinApplication.getContext(), str);
					res.add(userName);
				}
			}
			
			StringBuilder builder = new StringBuilder();
			int index = 1;
			for (String item : res) {
				if(index>MAX_PERFORM_NUM){
					break;
				}
				// index starts at 1, so up to MAX_PERFORM_NUM names are kept, each with the text
				// 的家长 removed; 等同学 follows when more names existed.
				builder.append(TextUtils.replace(item, new String[]{"的家长"}, new String[]{""})).append(",");
				index++;
			}
			
			name = builder.toString();
			if(!"".equals(name) && name.lastIndexOf(",") != -1){
				name = name.substring(0, name.length()-1);
				if(res.size()>MAX_PERFORM_NUM){
					name += "等同学";
				}
			}
		}
		return name;
	}
	
	
	/**
	 * 获取不同的发送类型
	 * @return
	 * 0:其它情况(如群和用户都为空)
	 * 1:user not empty and group empty
	 * 2:user empty and group not empty
	 * 3:user and group not empty
	 */
	public int getReceiveType(){
		int receveType = 0;
		// A null set counts as empty in every branch.
		if(!isEmpty(user_set)&&isEmpty(group_set)){
			receveType = 1;  
		}else if(!isEmpty(group_set)&&isEmpty(user_set)){
			receveType = 2;
		}else if(!isEmpty(group_set)&&!isEmpty(user_set)){
			receveType = 3;
		}
		return receveType;
	}
	
	//判断通知的接收人数是否超过最大触发的人数
	public boolean maxNoticeSendNum(){
		// A null set never exceeds a limit, here or in the two checks below.
		if(all_receiver_set == null){
			return false;
		}
		return all_receiver_set.size() > MAX_NOTICE_SEND_NUM;
	}
	//判断群成员不能超过500人
	public boolean maxGroupNum(){
		if(user_set == null){
			return false;
		}
		return user_set.size() > MAX_GROUP_NUM;
	}
	
	//执行班级数量最大执行学生数量
	public boolean maxPerformNum(){
		if(all_receiver_set == null){
			return false;
		}
		return all_receiver_set.size() > MAX_PERFORM_NUM;
	}
	
	//执行班级选择超过100位时，进行自动选择学生
	public void autoSelect(){
		// Keeps the first MAX_PERFORM_NUM users in iteration order and clears all groups, only when
		// at least that many users exist; otherwise nothing changes.
		if(maxPerformNum()&&user_set != null){
			Set<String> set = new HashSet<String>();
			int index=1;
			for (String str : user_set) {
				if(index<=MAX_PERFORM_NUM){
					set.add(str);
				}
				index++;
			}
			// If user_set holds fewer than MAX_PERFORM_NUM ids, both sets stay untouched even
			// though the receiver set passed the limit.
			if(set.size() == MAX_PERFORM_NUM){
				if(group_set != null)
					group_set.clear();
				user_set.clear();
				user_set.addAll(set);
			}
		}
	}
	
	//判断是否为群发(有群或多个用户)
	public boolean isGroup(){
		boolean isGroup= false;
		// Any group makes this true, while users alone need more than one, so one user and no
		// groups gives false.
		if(!isEmpty(group_set)||!isEmpty(user_set)&&user_set.size() > 1){
			isGroup=true;
		}
		return isGroup;
	}
	
	private boolean isEmpty(Set<String> set) {
		return set == null || set.size() == 0;
	}
	
	
	//判断联系人是否为空
	public boolean isNoSelected(){
		return all_receiver_set == null || all_receiver_set.size() == 0;
	}
	
	//判断班级是否为空
	public boolean isNoSelectedClass(){
		return class_set == null || class_set.size() == 0;
	}
	
}
