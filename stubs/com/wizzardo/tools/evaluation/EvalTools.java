/*
 * Stand-in for com.wizzardo.tools.evaluation.EvalTools (not to be had here), written from this
 * project's callers. Expressions are Groovy: Groovy's compiler and runtime do the work. Names
 * read and write the given model; a call f(a, b) runs the user function f from the given map.
 */
package com.wizzardo.tools.evaluation;

import com.wizzardo.tools.collections.Range;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;
import groovy.lang.IntRange;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.InvokerHelper;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EvalTools {
    private static final int CACHE_SIZE = 512;
    private static final GroovyClassLoader loader = new GroovyClassLoader(EvalTools.class.getClassLoader());
    // each distinct text is compiled once, since every editor is evaluated on each key press
    private static final Map<String, Class<?>> compiled = new LinkedHashMap<String, Class<?>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Class<?>> eldest) {
            return size() > CACHE_SIZE;
        }
    };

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
        Script s = InvokerHelper.createScript(script, new Binding(new Scope(model, functions)));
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
     * The variables a script sees: the model first, then the user functions as closures. Writes go
     * to the model.
     */
    private static class Scope extends AbstractMap<String, Object> {
        private final Map<String, Object> model;
        private final Map<String, UserFunction> functions;

        Scope(Map<String, Object> model, Map<String, UserFunction> functions) {
            this.model = model;
            this.functions = functions;
        }

        @Override
        public Object get(Object key) {
            if (model.containsKey(key) || functions == null || !functions.containsKey(key))
                return model.get(key);
            return new Call(functions.get(key), model, functions);
        }

        @Override
        public boolean containsKey(Object key) {
            return model.containsKey(key) || (functions != null && functions.containsKey(key));
        }

        @Override
        public Object put(String key, Object value) {
            return model.put(key, value);
        }

        @Override
        public Object remove(Object key) {
            return model.remove(key);
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return model.entrySet();
        }
    }

    private static class Call extends Closure<Object> {
        private final UserFunction function;
        private final Map<String, Object> model;
        private final Map<String, UserFunction> functions;

        Call(UserFunction function, Map<String, Object> model, Map<String, UserFunction> functions) {
            super(null);
            this.function = function;
            this.model = model;
            this.functions = functions;
        }

        public Object doCall(Object... args) {
            return function.call(model, functions, args);
        }
    }
}
