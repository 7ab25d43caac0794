/*
 * Stand-in for com.wizzardo.tools.collections.Range (not to be had here), written from this
 * project's callers: an inclusive integer range. It is a Groovy IntRange, so a range kept in the
 * model works again in later expressions.
 */
package com.wizzardo.tools.collections;

import groovy.lang.IntRange;

public class Range extends IntRange {

    public Range(int from, int to) {
        super(from, to);
    }
}
