/*
 * Stand-in for com.wizzardo.tools.collections.Pair (not to be had here), written from this
 * project's callers.
 */
package com.wizzardo.tools.collections;

public class Pair<K, V> {
    public final K key;
    public final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
