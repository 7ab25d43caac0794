/*
 * Stand-in for com.wizzardo.tools.reflection.FieldReflection (not to be had here), written from
 * this project's callers: sets one declared field through java.lang.reflect.
 */
package com.wizzardo.tools.reflection;

import java.lang.reflect.Field;

public class FieldReflection {
    private final Field field;

    public FieldReflection(Class<?> type, String fieldName, boolean accessible) throws NoSuchFieldException {
        field = type.getDeclaredField(fieldName);
        field.setAccessible(accessible);
    }

    public void setObject(Object instance, Object value) {
        try {
            field.set(instance, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
