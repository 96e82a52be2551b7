/*
 * A public-field bean with no logic; isChecked starts false, so a new school shows unselected.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

/**
 * 注册时可选的学校：id、名称与学段代码（见 StuStage），另记列表中的选中状态。
 */
public class School implements Serializable {
	private static final long serialVersionUID = 1L;

	public String schoolId;
	public String schoolName;
	public String stage;
	public boolean isChecked;
}
