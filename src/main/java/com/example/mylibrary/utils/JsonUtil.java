/*
 * Wraps Gson to convert between Java objects and JSON text and to read single typed values out of
 * a parsed JsonObject. One shared static Gson instance serves toJson, toObject, getListInfo and
 * jsonObjectToObjectT, while parseData builds its own. The per-key accessors catch exceptions and
 * return a fallback (null, false or -1), so a missing key, a wrong type and a null object look the
 * same to the caller.
 */
package com.example.mylibrary.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class JsonUtil {
    private static Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Returns null instead of throwing when the text does not parse into type, and logs the raw
     * JSON.
     */
    public static <T> T toObject(String json, Type type) {
        T result;
        try {
            result = gson.fromJson(json, type);
        } catch (Exception e) {
            Log.e("json", "json转换异常：" + json);
            return null;
        }
        return result;
    }

    /**
     * Parses a flat JSON object into string keys and values. Unlike toObject, it has no catch, so
     * malformed input throws from fromJson.
     */
    public static HashMap<String, String> parseData(String evStr) {
        Gson gsonEx = new GsonBuilder().create();
        HashMap<String, String> evInfo = gsonEx.fromJson(evStr,
                new TypeToken<HashMap<String, String>>() {
                }.getType());
        return evInfo;

    }

    /**
     * type must describe the whole list, for example new TypeToken<List<Foo>>(){}.getType(), so
     * that Gson knows the element type. Parse errors propagate to the caller.
     */
    public static <T> List<T> getListInfo(String evStr, Type type) {
        List<T> evInfo = gson.fromJson(evStr, type);
        return evInfo;
    }

    /**
     * Returns null when the text fails to parse or is not a JSON object, for example a top-level
     * array or a plain string.
     */
    public static JsonObject toJsonObject(String json) {
        JsonObject jsonObject;
        try {
            JsonParser parser = new JsonParser();
            jsonObject = parser.parse(json).getAsJsonObject();
        } catch (Exception e) {
            Log.e("json", "json转换异常：" + json);
            return null;
        }
        return jsonObject;
    }

    /**
     * A missing key makes get return null, and the exception that follows turns into false, which
     * cannot be told apart from a stored false.
     */
    public static boolean jsonObjectToBoolea(JsonObject jsonObject, String key) {
        try {
            return jsonObject.get(key).getAsBoolean();
        } catch (Exception e) {
            Log.e("json", "json转换异常：");
            return false;
        }
    }

    public static String jsonObjectToString(JsonObject jsonObject, String key) {
        try {
            return jsonObject.get(key).getAsString();
        } catch (Exception e) {
            Log.e("json", "json转换异常：");
            return null;
        }
    }

    /**
     * Returns -1 when the key is missing, null or not numeric, so a stored -1 cannot be told apart
     * from a failure.
     */
    public static int jsonObjectToInt(JsonObject jsonObject, String key) {
        try {
            return jsonObject.get(key).getAsInt();
        } catch (Exception e) {
            Log.e("json", "json转换异常：");
            return -1;
        }
    }

    public static JsonObject jsonObjectToObject(JsonObject jsonObject, String key) {
        try {
            return jsonObject.get(key).getAsJsonObject();
        } catch (Exception e) {
            Log.e("json", "json转换异常：");
            return null;
        }

    }

    /**
     * get returns null for a missing key without throwing, so the catch triggers only when
     * jsonObject itself is null.
     */
    public static JsonElement jsonObjectToJsonElement(JsonObject jsonObject, String key) {
        try {
            return jsonObject.get(key);
        } catch (Exception e) {
            Log.e("json", "json转换异常：");
            return null;
        }

    }

    /**
     * A missing key yields a null element, and Gson's fromJson returns null for a null
     * JsonElement, so the result is null in that case.
     */
    public static <T> T jsonObjectToObjectT(JsonObject jsonObject, String key, Type type) {
        T result = null;
        try {
            JsonElement data = JsonUtil.jsonObjectToJsonElement(jsonObject, key);
            result = gson.fromJson(data, type);
        } catch (Exception e) {
            Log.e("json", "json转换异常：");
            return null;
        }
        return result;
    }
}
