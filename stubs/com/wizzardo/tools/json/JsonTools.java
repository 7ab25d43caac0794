/*
 * Stand-in for com.wizzardo.tools.json.JsonTools (not to be had here), written from this
 * project's callers. Gson does the parsing and the field-by-field (de)serialization.
 */
package com.wizzardo.tools.json;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

public class JsonTools {
    private static final Gson gson = new Gson();

    public static JsonItem parse(String json) {
        return new JsonItem(JsonParser.parseString(json));
    }

    public static <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static String serialize(Object object) {
        return gson.toJson(object);
    }
}
