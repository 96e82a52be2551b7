package com.valrivel.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * JSON 工具: one shared Gson for reading and writing entities. Parse errors are thrown
 * (JsonSyntaxException); callers decide what to do with them.
 */
public class GsonUtil {

	private static final Gson GSON = new Gson();

	private GsonUtil() {
	}

	public static String toJson(Object obj) {
		return GSON.toJson(obj);
	}

	public static String toJson(Object obj, Type type) {
		return GSON.toJson(obj, type);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	public static <T> T fromJson(String json, Type type) {
		return GSON.fromJson(json, type);
	}

	public static <T> T fromJson(String json, TypeToken<T> token) {
		return GSON.fromJson(json, token.getType());
	}

	public static <T> T fromJson(JsonElement json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	public static <T> T fromJson(JsonElement json, Type type) {
		return GSON.fromJson(json, type);
	}

	public static <T> T fromJson(JsonElement json, TypeToken<T> token) {
		return GSON.fromJson(json, token.getType());
	}
}
