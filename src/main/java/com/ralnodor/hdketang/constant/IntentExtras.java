/*
 * Keys for Intent extras; sender and receiver must use the same constant for a value to be found.
 */
package com.ralnodor.hdketang.constant;

/**
 * Intent传递参数
 */
public class IntentExtras {
	public static final String EXTRA_IMAGE_DATA = "image_data";
	public static final String EXTRA_SELECT_POSITION = "select_position";
	public static final String EXTRA_SELECT_ACTION = "select_action";
	public static final String EXTRA_IS_SEND_TOPIC = "is_send_topic";
	public static final String EXTRA_ABSOLUTE_PATH = "absolute_path";
}
