/*
 * Holds one class's ids, names, grade code and a selection flag, and orders and matches classes by
 * grade code, then class code.
 */
package com.ralnodor.hdketang.entity;

import java.io.Serializable;

public class SSOClassInfo implements Serializable ,Comparable{

	private static final long serialVersionUID = 1L;
	public String classId;
	public String className;
	public String classCode;
	public String gradeCode;
	public boolean isChecked;
	@Override
	public int compareTo(Object another) {
		try {
			if(another instanceof SSOClassInfo){
				SSOClassInfo sinfo=(SSOClassInfo)another;
				// Grade codes compare as strings; on a tie, class codes are parsed and zero-padded
				// to four digits, so 2 becomes 0002 and sorts before 10 (0010).
				int result=gradeCode.compareTo(sinfo.gradeCode);
				//年级一样则按班级顺序排序
				if(result==0){
					String val1=String.format("%04d",Integer.parseInt(this.classCode));
					String val2=String.format("%04d",Integer.parseInt(sinfo.classCode));
					result=val1.compareTo(val2);
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Another type, a null code or a non-numeric class code all end here with -1.
		return -1;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result=false;
		try {
			if(o instanceof SSOClassInfo){
				SSOClassInfo sinfo=(SSOClassInfo)o;
				result=gradeCode.equals(sinfo.gradeCode)&classCode.equals(sinfo.classCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Matches on grade and class code, otherwise on object identity.
		return result!=false?true:super.equals(o);
	}
}
