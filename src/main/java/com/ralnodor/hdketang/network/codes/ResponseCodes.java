package com.ralnodor.hdketang.network.codes;

/**
 * 班级圈等接口返回体中的 status。
 */
public class ResponseCodes {

	/** 成功 */
	public static final int SUCCESS = 200;

	/** 凭证 (ut/cookie) 失效, 需重新单点登录 */
	public static final int TOKEN_INVALID = 401;

	private ResponseCodes() {
	}
}
