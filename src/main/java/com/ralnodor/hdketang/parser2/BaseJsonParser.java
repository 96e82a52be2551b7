/*
 * Base class for the JSON parsers. It leaves parse(JSONObject) abstract and gives parseArray and
 * parseStream bodies that return null, so a subclass needs to implement only parse.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Group;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link JsonParser2}实现基类
 *
 * @param <T>
 *            {@link ApplicationEntity} 实体类型
 */
public abstract class BaseJsonParser<T extends ApplicationEntity>
		implements JsonParser2<T> {

	@SuppressWarnings("unchecked")
	@Override
	public Group<T> parseArray(JSONArray responseBody) {
		return null;
	}

	public T parseStream(InputStream in) {
		return null;
	}

	@Override
	public abstract T parse(JSONObject responseBody);

}
