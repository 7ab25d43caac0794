/*
 * Stand-in for com.wizzardo.tools.collections.CollectionTools (not to be had here), written from
 * this project's callers: a one-method closure type and collect.
 */
package com.wizzardo.tools.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionTools {

    public interface Closure<R, T> {
        R execute(T it);
    }

    public static <T, R> List<R> collect(Collection<T> collection, Closure<R, ? super T> closure) {
        List<R> result = new ArrayList<>(collection.size());
        for (T t : collection) {
            result.add(closure.execute(t));
        }
        return result;
    }
}
