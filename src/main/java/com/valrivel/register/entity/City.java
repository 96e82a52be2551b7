/*
 * Declares no fields of its own; it is AreaInfoEntity under another type name.
 */
package com.valrivel.register.entity;

import com.ralnodor.hdketang.entity.AreaInfoEntity;

/**
 * 城市：与 AreaInfoEntity 同一结构（areaId、areaCode、areaname、isNode…），注册流程以此名使用。
 */
public class City extends AreaInfoEntity {
	private static final long serialVersionUID = 1L;
}
