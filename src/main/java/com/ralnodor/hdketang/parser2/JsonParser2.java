package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 解析器
 *
 * @param <T>
 *            {@link ApplicationEntity} 实体类型
 *
 */
public interface JsonParser2<T extends ApplicationEntity> {

	/**
	 * 序列化 {@link ApplicationEntity} 对象集合
	 *
	 * @param responseBody
	 *            服务器响应的JSON数组
	 * @return {@link ApplicationEntity} 对象集合
	 */
	Group<T> parseArray(JSONArray responseBody);

	/**
	 * 序列化 {@link ApplicationEntity} 单个对象
	 *
	 * @param responseBody
	 *            服务器响应的JSON对象
	 * @return 单个 {@link ApplicationEntity} 对象
	 */
	T parse(JSONObject responseBody);

}
