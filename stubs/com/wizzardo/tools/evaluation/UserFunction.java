/*
 * Stand-in for com.wizzardo.tools.evaluation.UserFunction (not to be had here), written from this
 * project's callers: a named expression with named arguments, compiled once by EvalTools.
 */
package com.wizzardo.tools.evaluation;

import java.util.HashMap;
import java.util.Map;

public class UserFunction implements Cloneable {
    private final String name;
    private final String expression;
    private final String[] args;
    private Class<?> body;
    private Map<String, Object> model;
    private Map<String, UserFunction> functions;
    private Variable variable;
    private boolean notCreateOwnModel;

    public UserFunction(String name, String expression, String... args) {
        this.name = name;
        this.expression = expression;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public String getArgumentName(int i) {
        return args[i];
    }

    public String raw() {
        return expression;
    }

    public void prepare(Map<String, Object> model) {
        this.model = model;
    }

    public void setUserFunctions(Map<String, UserFunction> functions) {
        this.functions = functions;
    }

    public void setVariable(Variable variable) {
        this.variable = variable;
    }

    public void setNotCreateOwnModel(boolean notCreateOwnModel) {
        this.notCreateOwnModel = notCreateOwnModel;
    }

    /**
     * Evaluates the body against the given model; the first argument takes the variable's value.
     */
    public Object get(Map<String, Object> model) {
        Map<String, Object> m = notCreateOwnModel ? model : new HashMap<>(model);
        if (variable != null)
            m.put(args[0], variable.value);
        return EvalTools.run(body(), m, functions);
    }

    /**
     * A call from an expression: the values bind to the arguments by position.
     */
    Object call(Map<String, Object> callerModel, Map<String, UserFunction> callerFunctions, Object[] values) {
        if (values.length != args.length)
            throw new IllegalArgumentException(name + " takes " + args.length + " arguments, not " + values.length);
        Map<String, Object> m = new HashMap<>(model != null ? model : callerModel);
        for (int i = 0; i < args.length; i++)
            m.put(args[i], values[i]);
        return EvalTools.run(body(), m, functions != null ? functions : callerFunctions);
    }

    private Class<?> body() {
        if (body == null)
            body = EvalTools.compile(expression);
        return body;
    }

    @Override
    public UserFunction clone() {
        try {
            return (UserFunction) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + "(" + String.join(", ", args) + ") = " + expression;
    }
}
