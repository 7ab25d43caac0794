/*
 * Stand-in for com.wizzardo.tools.json.JsonObject (not to be had here), written from this
 * project's callers: a JSON object backed by Gson.
 */
package com.wizzardo.tools.json;

import com.google.gson.JsonElement;

public class JsonObject {
    final com.google.gson.JsonObject json;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject json) {
        this.json = json;
    }

    public JsonObject append(String key, Object value) {
        json.add(key, JsonArray.toElement(value));
        return this;
    }

    public JsonItem get(String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : new JsonItem(element);
    }

    public boolean getAsBoolean(String key, boolean fallback) {
        JsonItem item = get(key);
        return item == null ? fallback : item.element.getAsBoolean();
    }

    public float getAsFloat(String key) {
        return json.get(key).getAsFloat();
    }

    public boolean containsKey(String key) {
        return json.has(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
