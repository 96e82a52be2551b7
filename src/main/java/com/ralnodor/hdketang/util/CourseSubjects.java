/*
 * Holds a static table of 24 subjects keyed by ids 1 to 24, each built with a name and a drawable
 * resource, and answers lookups by id or by name. Id 24 is the fallback for unknown ids in
 * getSubjectName and getSubjectColor, and for names with no match in getIdByName. The current
 * user's subject field, a comma-separated id string read through UserDbUtil, sets what
 * getUserSubjects returns, whether hasMultipleSubjects is true and which id getFirstSubjectId
 * reports. An empty field stands for all subjects.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.CommonType;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CourseSubjects {
	/**
	 * Every lookup reads this map, so replacing it through setSubjectMap changes all results; it
	 * must keep an entry under 24 for the default lookups to work.
	 */
	static Map<Integer, CommonType> subjectMap = new HashMap<Integer, CommonType>();
	static {
		CommonType chinese = new CommonType(1, "语文", R.drawable.course_chinese);
		subjectMap.put(chinese.getId(), chinese);
		CommonType math = new CommonType(2, "数学", R.drawable.course_math);
		subjectMap.put(math.getId(), math);
		CommonType english = new CommonType(3, "英语", R.drawable.course_english);
		subjectMap.put(english.getId(), english);
		CommonType physics = new CommonType(4, "物理", R.drawable.course_physics);
		subjectMap.put(physics.getId(), physics);
		CommonType chemistry = new CommonType(5, "化学", R.drawable.course_chemistry);
		subjectMap.put(chemistry.getId(), chemistry);
		CommonType other = new CommonType(6, "音乐", R.drawable.course_other);
		subjectMap.put(other.getId(), other);
		CommonType meishu = new CommonType(7, "美术", R.drawable.course_other);
		subjectMap.put(meishu.getId(), meishu);
		CommonType keoxue = new CommonType(8, "科学", R.drawable.course_other);
		subjectMap.put(keoxue.getId(), keoxue);
		CommonType pinde = new CommonType(9, "品德", R.drawable.course_other);
		subjectMap.put(pinde.getId(), pinde);
		CommonType biology = new CommonType(10, "生物", R.drawable.course_biology);
		subjectMap.put(biology.getId(), biology);
		CommonType geography = new CommonType(11, "地理", R.drawable.course_geography);
		subjectMap.put(geography.getId(), geography);
		CommonType politics = new CommonType(12, "政治", R.drawable.course_politics);
		subjectMap.put(politics.getId(),politics);
		CommonType history = new CommonType(13, "历史", R.drawable.course_history);
		subjectMap.put(history.getId(), history);
		CommonType jishu = new CommonType(14, "信息技术", R.drawable.course_other);
		subjectMap.put(jishu.getId(), jishu);
		CommonType tongyongjishu = new CommonType(15, "通用技术", R.drawable.course_other);
		subjectMap.put(tongyongjishu.getId(), tongyongjishu);
		CommonType computer = new CommonType(16, "计算机", R.drawable.course_other);
		subjectMap.put(computer.getId(), computer);
		CommonType sex = new CommonType(17, "思品", R.drawable.course_other);
		subjectMap.put(sex.getId(), sex);
		CommonType tiyu = new CommonType(18, "体育", R.drawable.course_other);
		subjectMap.put(tiyu.getId(), tiyu);
		CommonType fudaoyuanShape = new CommonType(19, "形体", R.drawable.course_other);
		subjectMap.put(fudaoyuanShape.getId(), fudaoyuanShape);
		CommonType xinli = new CommonType(20, "心理", R.drawable.course_other);
		subjectMap.put(xinli.getId(), xinli);
		CommonType weiji = new CommonType(21, "微机", R.drawable.course_other);
		subjectMap.put(weiji.getId(), weiji);
		CommonType jiankang = new CommonType(22, "健康", R.drawable.course_other);
		subjectMap.put(jiankang.getId(), jiankang);
		CommonType jiaoyuxue = new CommonType(23, "教育学", R.drawable.course_other);
		subjectMap.put(jiaoyuxue.getId(), jiaoyuxue);
		CommonType qita = new CommonType(24, "其它", R.drawable.course_other);
		subjectMap.put(qita.getId(), qita);
		
		
	}
	/**
	 * Returns the key of the first entry, in HashMap iteration order, whose name contains name as
	 * a substring, e.g. "数" finds "数学" and gives 2. If several names match, the map's order
	 * decides which one is returned. With no match the result is 24.
	 */
	public static int getIdByName(String name){
		Iterator<Entry<Integer, CommonType>> it = subjectMap.entrySet().iterator();
		while(it.hasNext()){
			Entry<Integer, CommonType> entry = it.next();
			String subName = entry.getValue().getName();
			if(subName.indexOf(name)!= -1)
				return StringUtil.parseInt(entry.getKey());
		}
		return 24;
	}
	
	/**
	 * Scans the entries, compares each stored id and returns that entry's name; an id outside the
	 * table gives the literal "其他".
	 */
	public static String getNameById(int subjectId){
		Iterator<Entry<Integer, CommonType>> it = subjectMap.entrySet().iterator();
		while(it.hasNext()){
			Entry<Integer, CommonType> entry = it.next();
			CommonType subName = entry.getValue();
			if(subName.getId() == subjectId)
				return subName.getName();
		}
		return "其他";
	}
	
	/**
	 * For a subject string such as "2,5" this returns new entries for ids 2 and 5 in that order,
	 * built from id and name only, with names from getSubjectName. Ids not in the table get the
	 * name of entry 24. An empty string instead returns every table entry, sorted by CommonType's
	 * own ordering.
	 */
	public static List<CommonType> getUserSubjects(final Context context){
		List<CommonType> subjects = new ArrayList<CommonType>();
		String oldSubjects =UserDbUtil.getCurrentUser(context).getSubject();
		if(!StringUtil.isEmpty(oldSubjects)){
			String[] subjectIds = oldSubjects.split(",");
			for (String id : subjectIds) {
				int subId = StringUtil.parseInt(id);
				subjects.add(new CommonType(subId, getSubjectName(subId)));
			}
		}else {
			// These are the shared table objects themselves, not copies.
			subjects.addAll(subjectMap.values());
			Collections.sort(subjects);
		}
		return subjects;
	}

	/**
	 * Returns the live map, so changes made by callers affect every lookup.
	 */
	public static Map<Integer, CommonType> getSubjectMap() {
		return subjectMap;
	}

	public static void setSubjectMap(Map<Integer, CommonType> subjectMap) {
		CourseSubjects.subjectMap = subjectMap;
	}

	/**
	 * Returns null if the table has no id 24, and the callers below then fail when they read from
	 * it.
	 */
	private static CommonType getDefaultSubject(){
		return subjectMap.get(24);
	}
	
	/**
	 * Direct map lookup; unknown ids fall back to entry 24's name.
	 */
	public static String getSubjectName(int subjectId){
		CommonType subject = subjectMap.get(subjectId);
		if(subject != null){
			return subject.getName();
		}
		return getDefaultSubject().getName();
	}
	
	/**
	 * An empty subject string counts as multiple because it means all subjects. Otherwise any
	 * comma means more than one id, e.g. "3" gives false and "3,4" gives true.
	 */
	public static boolean hasMultipleSubjects(Context context){
		String oldSubjects =UserDbUtil.getCurrentUser(context).getSubject();
		if(StringUtil.isEmpty(oldSubjects))
			return true;
		return oldSubjects.contains(",");
	}
	
	/**
	 * Returns the entry's color field, with entry 24 used for unknown ids.
	 */
	public static int getSubjectColor(int subjectId){
		CommonType subject = subjectMap.get(subjectId);
		if(subject != null)
			return subject.color;
		return getDefaultSubject().color;
	}
	
	/**
	 * With several or no stored subjects this takes the first item of getUserSubjects, e.g. 2 for
	 * "2,5"; with a single id such as "7" it parses that id directly.
	 */
	public static int getFirstSubjectId(Context context){
		if(hasMultipleSubjects(context))
			return getUserSubjects(context).get(0).getId();
		else 
			return StringUtil.parseInt(UserDbUtil.getCurrentUser(context).getSubject());
	}
}
