/*
 * JSON helpers over Gson. A shared instance with a millisecond date pattern backs fromJson2 and
 * toJson, and toJson returns "" for null. parseList reads a JSON array element by element with a
 * plain Gson using default date handling, and on any failure it returns the items parsed so far,
 * possibly none.
 */
package com.torbelio.voice.mobile.base.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class GsonUtil {

	private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

	/**
	 * 解析json数组为java对象数组
	 */
	public static <T> List<T> parseList(String jsonStr, Class<T> cls) {
		List<T> datas = new ArrayList<T>();
		try {
			JsonElement elem = new JsonParser().parse(jsonStr);
			JsonArray jsonArr = elem.getAsJsonArray();
			Gson gson = new Gson();
			for (JsonElement e : jsonArr) {
				datas.add(gson.fromJson(e, cls));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return datas;
	}

	public static <T> T fromJson2(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	public static String toJson(Object obj) {
		if (obj == null) {
			return "";
		}
		return gson.toJson(obj);
	}
}
