/*
 * Wraps one Gson instance behind static methods. Each fromJson overload ends in one of the two
 * Type-taking methods, for String or JsonElement input, the only places that catch
 * JsonParseException and rethrow it as DataParseError with the cause kept.
 */
package com.valrivel.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import com.valrivel.common.exception.DataParseError;

import java.lang.reflect.Type;

/**
 * JSON 工具: one shared Gson for reading and writing entities. Text that is not the expected JSON
 * is thrown as DataParseError; callers decide what to do with it.
 */
public class GsonUtil {

	/**
	 * Gson instances are thread-safe, so this one is reused for every call.
	 */
	private static final Gson GSON = new Gson();

	private GsonUtil() {
	}

	public static String toJson(Object obj) {
		return GSON.toJson(obj);
	}

	public static String toJson(Object obj, Type type) {
		return GSON.toJson(obj, type);
	}

	public static <T> T fromJson(String json, Class<T> clazz) throws DataParseError {
		return fromJson(json, (Type) clazz);
	}

	public static <T> T fromJson(String json, Type type) throws DataParseError {
		try {
			return GSON.fromJson(json, type);
		} catch (JsonParseException e) {
			throw new DataParseError(e);
		}
	}

	/**
	 * A TypeToken keeps generic types a Class loses, e.g. new TypeToken<List<String>>(){} keeps
	 * the element type.
	 */
	public static <T> T fromJson(String json, TypeToken<T> token) throws DataParseError {
		return fromJson(json, token.getType());
	}

	public static <T> T fromJson(JsonElement json, Class<T> clazz) throws DataParseError {
		return fromJson(json, (Type) clazz);
	}

	public static <T> T fromJson(JsonElement json, Type type) throws DataParseError {
		try {
			return GSON.fromJson(json, type);
		} catch (JsonParseException e) {
			throw new DataParseError(e);
		}
	}

	public static <T> T fromJson(JsonElement json, TypeToken<T> token) throws DataParseError {
		return fromJson(json, token.getType());
	}
}
