/*
 * Stand-in for com.wizzardo.tools.evaluation.EvalTools (not to be had here), written from this
 * project's callers. Expressions are Groovy: Groovy's compiler and runtime do the work. Names
 * read and write the given model; a call f(a, b) runs the user function f from the given map.
 */
package com.wizzardo.tools.evaluation;

import com.wizzardo.tools.collections.Range;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.IntRange;
import groovy.lang.Script;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class EvalTools {
    private static final int CACHE_SIZE = 512;
    private static final GroovyClassLoader loader;
    // each distinct text is compiled once, since every editor is evaluated on each key press
    private static final Map<String, Class<?>> compiled = new LinkedHashMap<String, Class<?>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Class<?>> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    static {
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.setScriptBaseClass(FunctionScript.class.getName());
        loader = new GroovyClassLoader(EvalTools.class.getClassLoader(), configuration);
    }

    public static Object evaluate(String expression, Map<String, Object> model, Map<String, UserFunction> functions) {
        return run(compile(expression), model, functions);
    }

    static Class<?> compile(String expression) {
        synchronized (compiled) {
            Class<?> script = compiled.get(expression);
            if (script == null) {
                script = loader.parseClass(expression);
                compiled.put(expression, script);
            }
            return script;
        }
    }

    static Object run(Class<?> script, Map<String, Object> model, Map<String, UserFunction> functions) {
        FunctionScript s = (FunctionScript) InvokerHelper.createScript(script, new Binding(model));
        s.functions = functions;
        Object result = s.run();
        if (result instanceof IntRange && !(result instanceof Range)) {
            IntRange range = (IntRange) result;
            result = range.isReverse() ? new Range(range.getToInt(), range.getFromInt()) : new Range(range.getFromInt(), range.getToInt());
        }
        return result;
    }

    /**
     * Drops brackets that enclose the whole text: "(2+3)" gives "2+3", "(1)+(2)" stays.
     */
    public static String trimBrackets(String s) {
        while (s.startsWith("(") && closingBracket(s) == s.length() - 1) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static int closingBracket(String s) {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Base of every compiled expression: its variables are the model, and a call of a method that
     * Groovy does not know runs the user function of that name.
     */
    public abstract static class FunctionScript extends Script {
        private Map<String, UserFunction> functions;

        @Override
        public Object invokeMethod(String name, Object args) {
            UserFunction function = functions == null ? null : functions.get(name);
            if (function == null)
                return super.invokeMethod(name, args);
            return function.call(getBinding().getVariables(), functions, (Object[]) args);
        }
    }
}
