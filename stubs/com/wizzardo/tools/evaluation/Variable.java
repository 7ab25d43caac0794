/*
 * Stand-in for com.wizzardo.tools.evaluation.Variable (not to be had here), written from this
 * project's callers: a named value that a UserFunction reads as its first argument.
 */
package com.wizzardo.tools.evaluation;

public class Variable {
    final String name;
    volatile Object value;

    public Variable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public void set(Object value) {
        this.value = value;
    }
}
