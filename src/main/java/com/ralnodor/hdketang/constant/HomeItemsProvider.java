/*
 * Builds the item lists for the home screen sections, each entry an AppItem with a label, a
 * drawable, an ActionCode value and sometimes a short description. One eagerly created instance is
 * shared. Every getter builds a new list on each call, so callers may change what they get.
 * getToolItems and getCourseItems shape their lists by the current user's role, read through
 * UserDbUtil, and pad them with blank items. The other getters return the same entries for
 * everyone.
 */
package com.ralnodor.hdketang.constant;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.AppItem;
import com.ralnodor.hdketang.util.UserDbUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: App items提供者
 */
public class HomeItemsProvider {
	private static HomeItemsProvider instance = new HomeItemsProvider();
	/**
	 * Scratch reference reused while the role-based lists are built; after a call it holds only
	 * the last item added, and nothing here reads it back.
	 */
	private AppItem currentItem;

	public static HomeItemsProvider getInstance() {
		return instance;
	}
	
	/**
	 * 设置App界面item点击时，所对应类型
	 */
	public List<AppItem> getHomeItems() {
		List<AppItem> itemList = new ArrayList<>();
		itemList.add(new AppItem("教案设计", R.drawable.app_design,
						ActionCode.TEACHING_DESIGN,"名师教案，高效备课"));
		itemList.add(new AppItem("课堂教学", R.drawable.app_teaching,
						ActionCode.CLASS_TEACHING,"名师同步，匹配教学"));
		itemList.add(new AppItem("随堂训练", R.drawable.app_train,
						ActionCode.TRAINING,"资源精选，翻转课堂"));
		itemList.add(new AppItem("教学云盘", R.drawable.app_disk,
						ActionCode.CLOUD_DISK,"个性资源，多端共享"));
		itemList.add(new AppItem("教学分析", R.drawable.app_analysis,
						ActionCode.ANALYSIS,"学情掌控，精准教学"));
		itemList.add(new AppItem("升学考试", R.drawable.app_examination,
						ActionCode.EXAM_TOPICS,"同步资源，动态把控"));
		return itemList;
	}

	/*
	 * 获取app学生阅读items
	 */
	public List<AppItem> getReadingItems(){
		List<AppItem> itemList = new ArrayList<>();
		// Action 5 is a bare number; no ActionCode constant has that value, so it cannot clash
		// with them. getToolItems and getCourseItems use the same 5 for this item.
		itemList.add(new AppItem("每日推荐",R.drawable.app_mrtj,5));
		itemList.add(new AppItem("课外阅读",R.drawable.app_kwyd,ActionCode.EXTRACURRICULAR_READING));
		itemList.add(new AppItem("课程表", R.drawable.app_kcb,
				ActionCode.TIMETABLE));
		return itemList;
	}
	
	/**
	 * Description: 获取App学生语文，数学，英语，阅读items列表
	 */
	public List<AppItem> getSubjectItems() {
		List<AppItem> itemList = new ArrayList<>();
		itemList.add(new AppItem("语文提分", R.drawable.app_chinese,
				ActionCode.CHINESE_PRACTICE, "基础训练，专项提分"));
		itemList.add(new AppItem("数学提分", R.drawable.app_math,
				ActionCode.MATH_PRACTICE, "口算训练，奥数学习"));
		itemList.add(new AppItem("英语提分", R.drawable.app_english,
				ActionCode.ENGLISH_PRACTICE, "单词，句子，听写练"));
		itemList.add(new AppItem("课外阅读", R.drawable.app_reading,
				ActionCode.EXTRACURRICULAR_READING, "开拓视野，增长知识"));
		return itemList;
	}

	/**
	 * Description: 获取App学习工具items列表
	 */
	public List<AppItem> getToolItems() {
		List<AppItem> itemList = new ArrayList<>();
		//针对家长账号，添加一项app item
		if(UserDbUtil.getCurrentUser(UxinApplication.getContext()).isParent()){
			currentItem = new AppItem("每日推荐", R.drawable.app_mrtj,
					5);
			itemList.add(currentItem);
		} else {
			// Non-parents get a blank first item with no label, drawable 0 and action 0, so the
			// first slot exists for every role; the list then holds 8 items before the student
			// padding.
			currentItem = new AppItem("", 0,0);
			itemList.add(currentItem);
		}
		
		currentItem = new AppItem("课程表", R.drawable.app_kcb,
				ActionCode.TIMETABLE);
		itemList.add(currentItem);
		currentItem = new AppItem("错题本", R.drawable.app_ctb,
				ActionCode.WRONG_QUESTIONS);
		itemList.add(currentItem);
		currentItem = new AppItem("成语词典", R.drawable.app_cycd,
				ActionCode.IDIOM_DICTIONARY);
		itemList.add(currentItem);
		currentItem = new AppItem("在线字典", R.drawable.app_zxzd,
				ActionCode.ONLINE_DICTIONARY);
		itemList.add(currentItem);
		// WRONG_QUESTIONS is added a second time, now with another drawable and a description;
		// both entries stay in the list.
		currentItem = new AppItem("错题本", R.drawable.app_wrong,
				ActionCode.WRONG_QUESTIONS, "搞定错题，有效提分");
		itemList.add(currentItem);
		currentItem = new AppItem("可可小爱", R.drawable.app_kkxa,
				ActionCode.ACTION_4145);
		itemList.add(currentItem);
		currentItem = new AppItem("新十万个为什么", R.drawable.app_xswgwsm,
				ActionCode.ACTION_4146);
		itemList.add(currentItem);
		// A student gets a ninth, blank item drawn with R.drawable.white and action 0.
		if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isStudent()) {
			currentItem = new AppItem("", R.drawable.white,
					0);
			itemList.add(currentItem);
		}
		
		return itemList;
	}

	/**
	 * 获取App学习工具items列表
	 */
	public List<AppItem> getLearningItems() {
		List<AppItem> itemList = new ArrayList<>();
		itemList.add(new AppItem("同步学习", R.drawable.app_learning,
				ActionCode.SYNC_LEARNING, "巩固学习，打牢基础"));
		itemList.add(new AppItem("智学助手", R.drawable.app_yjjj,
				ActionCode.ASSISTANT, "科学方法，智慧学习"));
		itemList.add(new AppItem("有效提分", R.drawable.app_raisemark,
				ActionCode.RAISE_MARKS, "提分训练，一键发送"));
		itemList.add(new AppItem("名师微课", R.drawable.app_miicroclass,
				ActionCode.MICRO_CLASS, "拆分问题，各个击破"));
		return itemList;
	}
	
	/**
	 * Starts with 8 fixed items, the last a blank one; a parent gets 每日推荐 in front, and a student
	 * gets one more blank at the end.
	 */
	public List<AppItem> getCourseItems(){
		List<AppItem> itemList = new ArrayList<>();
		//针对家长账号，添加一项app item
		if(UserDbUtil.getCurrentUser(UxinApplication.getContext()).isParent()){
			currentItem = new AppItem("每日推荐", R.drawable.app_mrtj,
					5);
			itemList.add(currentItem);
		}
	
		currentItem = new AppItem("课外阅读", R.drawable.app_kwyd,
				ActionCode.EXTRACURRICULAR_READING);
		itemList.add(currentItem);
		currentItem = new AppItem("课程表", R.drawable.app_kcb,
				ActionCode.TIMETABLE);
		itemList.add(currentItem);
		currentItem = new AppItem("考试专题", R.drawable.app_kszt,
				ActionCode.EXAM_TOPICS);
		itemList.add(currentItem);
		currentItem = new AppItem("成语词典", R.drawable.app_cycd,
				ActionCode.IDIOM_DICTIONARY);
		itemList.add(currentItem);
		currentItem = new AppItem("在线字典", R.drawable.app_zxzd,
				ActionCode.ONLINE_DICTIONARY);
		itemList.add(currentItem);
		currentItem = new AppItem("错题本", R.drawable.app_wrong,
				ActionCode.WRONG_QUESTIONS, "搞定错题，有效提分");
		itemList.add(currentItem);
		currentItem = new AppItem("英语同步练", R.drawable.app_yyttl,
				ActionCode.ENGLISH_SYNC_PRACTICE);
		itemList.add(currentItem);
		currentItem = new AppItem("", R.drawable.white,
				0);
		itemList.add(currentItem);
		if (UserDbUtil.getCurrentUser(UxinApplication.getContext()).isStudent()) {
			currentItem = new AppItem("", R.drawable.white,
					0);
			itemList.add(currentItem);
		}
		
		return itemList;
	}
}
