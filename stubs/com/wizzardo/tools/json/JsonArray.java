/*
 * Stand-in for com.wizzardo.tools.json.JsonArray (not to be had here), written from this
 * project's callers: a JSON array backed by Gson.
 */
package com.wizzardo.tools.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

public class JsonArray {
    final com.google.gson.JsonArray json;

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    JsonArray(com.google.gson.JsonArray json) {
        this.json = json;
    }

    public JsonArray append(Object value) {
        json.add(toElement(value));
        return this;
    }

    public JsonItem get(int i) {
        return new JsonItem(json.get(i));
    }

    public int size() {
        return json.size();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    static JsonElement toElement(Object value) {
        if (value == null)
            return JsonNull.INSTANCE;
        if (value instanceof JsonObject)
            return ((JsonObject) value).json;
        if (value instanceof JsonArray)
            return ((JsonArray) value).json;
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(String.valueOf(value));
    }
}
