/*
 * Maps the three stage names to codes both ways by a linear search over values().
 */
package com.valrivel.register.entity;

/**
 * 学段：显示名与服务端的学段代码（study_stage_code）。
 */
public enum StuStage {
	PRIMARY("小学", "1"),
	JUNIOR("初中", "2"),
	SENIOR("高中", "3");

	private final String name;
	private final String code;

	StuStage(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	/**
	 * 显示名对应的代码；未知的名字给空串。
	 */
	public static String getCodeByName(String name) {
		for (StuStage stage : values()) {
			// Exact match with no trimming: "初中" gives "2", while " 初中" or null gives "".
			if (stage.name.equals(name)) {
				return stage.code;
			}
		}
		return "";
	}

	/**
	 * 代码对应的显示名；未知或空的代码给空串。
	 */
	public static String getNameByCode(Object code) {
		if (code != null) {
			// Any object is accepted and trimmed as text, so Integer 3 and " 3" both give "高中".
			String text = code.toString().trim();
			for (StuStage stage : values()) {
				if (stage.code.equals(text)) {
					return stage.name;
				}
			}
		}
		return "";
	}
}
