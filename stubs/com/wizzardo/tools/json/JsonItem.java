/*
 * Stand-in for com.wizzardo.tools.json.JsonItem (not to be had here), written from this
 * project's callers: one parsed JSON value, backed by Gson.
 */
package com.wizzardo.tools.json;

import com.google.gson.JsonElement;

public class JsonItem {
    final JsonElement element;

    JsonItem(JsonElement element) {
        this.element = element;
    }

    public JsonObject asJsonObject() {
        return new JsonObject(element.getAsJsonObject());
    }

    public JsonArray asJsonArray() {
        return new JsonArray(element.getAsJsonArray());
    }

    public String asString() {
        return element.getAsString();
    }

    public float asFloat() {
        return element.getAsFloat();
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
