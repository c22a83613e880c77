/*
 * Reflection-based mapper that fills a new instance of a class from a JSONObject, matching
 * declared fields by name, plus a list form that maps each object of a JSONArray. Primitive and
 * String fields are copied directly, arrays are built element by element, and nested objects are
 * mapped recursively.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * 将一个JSONObject对象转成指定的类型
	 */
	public synchronized static <T> T getInstance(Class<T> clazz, JSONObject json) {

		try {
			// Needs a no-argument constructor. Any exception is logged and turns into a null
			// result.
			T t = clazz.newInstance();
			// Only fields declared on clazz itself are filled; inherited fields keep their
			// defaults.
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				if (json.has(field.getName())) {

					//json对象中的值为null
					if (json.get(field.getName()) == JSONObject.NULL) {
						continue;
					}

					Class<?> fieldType = field.getType();
					// && binds tighter than ||, so the array check only qualifies the String test.
					if (fieldType.isPrimitive()
							|| fieldType.isAssignableFrom(String.class)
							&& !fieldType.isArray()) {
						// 如果字段是基本数据类型或字符串
						Object fieldValue = json.get(field.getName());

						if (fieldValue != JSONObject.NULL) {
							field.set(t, fieldValue);
						}
					} else {
						if (fieldType.isArray()) {
							//如果是数组
							Object fieldValue = json.get(field.getName());

							// 值为字符串时跳过
							if (fieldValue instanceof String) {
								// A string where an array is expected leaves the field unset.
								continue;
							}
							JSONArray array =  json.getJSONArray(field.getName());
							// 得到数组中元素的类型
							Class<?> arrayType = fieldType.getComponentType();
							// 	创建数组
							Object arrayObj = Array.newInstance(arrayType, array.length());
							//给数组成员赋值
							for(int i=0;i<array.length();i++){
								// Primitive and String elements are copied as they are; any other
								// element type is mapped recursively from each entry.
								if (arrayType.isPrimitive() || arrayType.isAssignableFrom(String.class)) {
									Array.set(arrayObj, i, array.get(i));
								} else {
									JSONObject temp = array.getJSONObject(i);
									Array.set(arrayObj, i, getInstance(arrayType, temp));
								}
							}
							field.set(t, arrayObj);
						} else {
							Object fieldValue = json.get(field.getName());

							// A nested object is mapped recursively, a value of a matching type is
							// assigned directly, and anything else is skipped.
							if (fieldValue instanceof JSONObject) {
								field.set(t, getInstance(fieldType, (JSONObject) fieldValue));
							} else if (fieldType.isInstance(fieldValue)) {
								field.set(t, fieldValue);
							}
						}
					}
				}
			}
			return t;
		} catch (Exception e) {
			Log.e("json paser error", e.getMessage(), e);
			return null;
		}

	}

	/**
	 * 将一个JSONArray对象转成List<T>
	 * 
	 * @throws org.json.JSONException
	 */

	public static <T> List<T> getInstance(Class<T> clazz, JSONArray array) throws JSONException {

		// Entries that fail to map become null elements, because the single-object form returns
		// null on errors.
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			list.add(getInstance(clazz, json));
		}
		return list;
	}
}
