/*
 * Adds only a list selection flag to the inherited district fields.
 */
package com.valrivel.register.entity;

import com.ralnodor.hdketang.entity.AreaInfoEntity;

/**
 * 区县（注册时选择的地区），字段同 AreaInfoEntity，另记列表中的选中状态。
 */
public class Area extends AreaInfoEntity {
	private static final long serialVersionUID = 1L;

	public boolean isChecked;
}
