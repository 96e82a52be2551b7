/*
 * Holds two hint text strings as public fields, with no logic.
 */
package com.ralnodor.hdketang.entity;

public class AppHintsEntity {
	//更换绑定手机号提示语
	public String change_card_mobile_tip;
	public String zxzbtip;
}
