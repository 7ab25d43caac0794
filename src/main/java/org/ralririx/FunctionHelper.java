/*
 * Finds roots, minima and maxima of a one-variable expression numerically. The string constructor
 * picks the single unknown name, wraps the expression in a UserFunction bound to a shared
 * Variable, and solve sets that variable and evaluates. findZeros walks a grid of sample points
 * and bisects each sign change; findExtremums walks the same kind of grid, notes where the slope
 * turns, and narrows a SearchItem interval around the turn. The finders without arguments size
 * their range from the largest integer literal in the expression.
 */
package org.ralririx;

import com.wizzardo.tools.collections.Pair;
import com.wizzardo.tools.evaluation.UserFunction;
import com.wizzardo.tools.evaluation.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionHelper {
    /**
     * Matches runs of digits only, so findMaxNumber sees 2.5 as the two numbers 2 and 5.
     */
    private static Pattern numbers = Pattern.compile("[0-9]+");
    /**
     * Captures each identifier-like run (a letter, then letters and dots) that is not a call, so
     * the constructor can count free variables.
     */
    private static Pattern vars = Pattern.compile("([a-zA-Z][a-z\\.A-Z]*+)(?!\\()");
    /**
     * The key is the evaluated function and the value is the Variable holding its argument, which
     * solve rewrites on each call.
     */
    private Pair<UserFunction, Variable> function;
    /**
     * Variable values that all the finders pass to solve.
     */
    private Map<String, Object> model;


    public FunctionHelper(final Pair<UserFunction, Variable> function) {
        this(function, new HashMap<String, Object>());
    }

    public FunctionHelper(final String expression, final Map<String, Object> model) {
        this(expression, model, null);
    }

    public FunctionHelper(final Pair<UserFunction, Variable> function, final Map<String, Object> model) {
        this.function = function;
        this.model = model;
    }

    public FunctionHelper(final String expression, final Map<String, Object> model, Map<String, UserFunction> functions) {
        Matcher m = vars.matcher(expression);
        Set<String> l = new HashSet<>();
        while (m.find()) {
            // Names already in the model are known values and Math.-prefixed names such as Math.PI
            // are constants, so neither counts as an unknown.
            if (!model.containsKey(m.group(1)) && !m.group(1).startsWith("Math.")) {
                l.add(m.group(1));
            }
        }
        // Exactly one unknown is required: x*y-1=0 yields two names and 5-1=0 yields none, and
        // both throw.
        if (l.size() != 1)
            throw new IllegalStateException("find " + l.size() + " variables for equality " + expression + ": " + l.toString());

        this.model = model;

        // Solver passes equations ending in =0; the last two characters are dropped, and the one
        // unknown becomes the function's only argument.
        UserFunction function = new UserFunction("%equality", expression.substring(0, expression.length() - 2), l.iterator().next());
        function.prepare(model);
        function.setUserFunctions(functions);
        // The Variable starts at 0 and is registered with the function, so setting it in solve
        // changes what the next evaluation sees.
        this.function = new Pair<UserFunction, Variable>(function, new Variable(function.getArgumentName(0), 0));
        function.setVariable(this.function.value);
    }

    public String getVariableName() {
        return function.key.getArgumentName(0);
    }


    public List<Float> findZeros() {
        // For x*x-400=0 the largest literal is 400, so the search covers -600 to 600 in 25 steps
        // of 48.
        float max = findMaxNumber();
        return findZeros(-1.5f * max, 1.5f * max, 25);
    }

    public List<Float> findMaxs() {
        float max = findMaxNumber();
        return findExtremums(-1.5f * max, 1.5f * max, 25, false);
    }

    public List<Float> findMins() {
        float max = findMaxNumber();
        return findExtremums(-1.5f * max, 1.5f * max, 25, true);
    }

    public List<Float> findMaximums(float from, float to, int n) {
        return findExtremums(from, to, n, false);
    }

    public List<Float> findMinimums(float from, float to, int n) {
        return findExtremums(from, to, n, true);
    }

    private float findMaxNumber() {
        float m = 0;
        Matcher matcher = numbers.matcher(function.key.raw());
        while (matcher.find()) {
            float f = Float.parseFloat(matcher.group());
            if (f > m) {
                m = f;
            }
        }
        // No digits, or only zeros, fall back to 10, giving a range of -15 to 15.
        if (m == 0)
            m = 10;
        return m;
    }

    /**
     * Mutates the shared variable, and the last x set stays in place. The plotter's drawer
     * evaluates the same function, so setting and evaluating hold its lock.
     */
    public float solve(final float x, Map<String, Object> model) {
        synchronized (function) {
            function.value.set(x);
            // A result that is not a Number throws ClassCastException.
            return ((Number) function.key.get(model)).floatValue();
        }
    }

    public List<Float> findZeros(final float from, float to, int n) {
        if (to <= from)
            throw new IllegalArgumentException("from must be <  to");
        if (n <= 0)
            throw new IllegalArgumentException("n must be > 0");

        ArrayList<Float> l = new ArrayList<>();
        float step = (to - from) / n;

        float last = solve(from, model);
        float x = from + step;
        while (x <= to) {
            float current = solve(x, model);
            // A sign change, or a zero at either sample, marks an interval that holds a root.
            if ((last >= 0 && current <= 0) || (last <= 0 && current >= 0)) {
                l.add(findZero(x - step, last, x, current));
            }

            last = current;
            x += step;
        }
        return l;
    }

    // bisection between two points where the function changes sign
    private Float findZero(float left, float leftR, float right, float rightR) {
        // An exact zero at an end is returned as is, with values within 0.0001 of 0 snapped to 0.
        if (leftR == 0) {
            return Math.abs(left) < 0.0001f ? 0f : left;
        } else if (rightR == 0) {
            return Math.abs(right) < 0.0001f ? 0f : right;
        }

        float center = (left + right) / 2;
        // When the midpoint rounds onto an end, float precision is exhausted and the interval
        // cannot shrink further.
        if (center == left || center == right) {
            return center;
        }

        float centerR = solve(center, model);
        if (centerR == 0 || Math.abs(centerR) < 0.00001f || center == left || center == right) {
            return Math.abs(center) < 0.0001f ? 0f : center;
        }

        // Keeps the half whose ends differ in sign: if center has left's sign, the root lies
        // between center and right.
        if ((leftR > 0 && centerR > 0) || (leftR < 0 && centerR < 0)) {
            return findZero(center, centerR, right, rightR);
        } else {
            return findZero(left, leftR, center, centerR);
        }
    }

    /**
     * Returns the single integer between left and right when exactly one exists; otherwise it
     * returns (int)(left-1), which is always below left, so the callers' middleInt > left tests
     * reject it. For 2.3..3.5 it gives 3, for 2.3..2.7 it gives 1.
     */
    private int middleInt(float left, float right) {
        int midL = (int) Math.ceil(left);
        int midR = (int) Math.floor(right);
        if (midL != midR)
            midL = (int) (left - 1);

        return midL;
    }

    public List<Float> findExtremums(final float from, float to, int n, boolean min) {
        if (to <= from)
            throw new IllegalArgumentException("from must be <  to");
        if (n <= 0)
            throw new IllegalArgumentException("n must be > 0");

        ArrayList<Float> l = new ArrayList<>();
        float step = (to - from) / n;

        float last = solve(from, model);
        float x = from + step;
        // Whether the previous step rose; it starts false, so a rise on the very first step is
        // treated as a turn from falling.
        boolean up = false;

        while (x <= to) {
            float current = solve(x, model);
            if (current > last) {
                // A rise after a non-rise means a minimum near x-step..x; if that search fails,
                // the previous interval x-2*step..x-step is tried.
                if (!up && min) {
                    SearchItem si = new SearchItem(SearchItem.Type.MIN, x - step, x, last, current);
                    findExtremum(si);

                    if (!si.success) {
                        si.reset(x - 2 * step, x - step, solve(x - 2 * step, model), last);
                        findExtremum(si);
                    }

                    if (si.success)
                        l.add(si.result);
                }

                up = true;

            } else {
                // A fall or flat step after a rise means a maximum; the retry mirrors the minimum
                // branch.
                if (up && !min) {
                    SearchItem si = new SearchItem(SearchItem.Type.MAX, x - step, x, last, current);
                    findExtremum(si);

                    if (!si.success) {
                        si.reset(x - 2 * step, x - step, solve(x - 2 * step, model), last);
                        findExtremum(si);
                    }

                    if (si.success)
                        l.add(si.result);
                }

                up = false;
            }

            last = current;
            x += step;
        }
        return l;
    }

    // narrows the interval towards the side with the smaller (MIN) or larger (MAX) value
    private SearchItem findExtremum(SearchItem item) {

        // Below 0.0001 wide the interval is settled and middle decides the answer.
        if (item.right - item.left < 0.0001f) {
            item = middle(item);

        } else {
            // Equal values at both ends suggest a turn in between, so the one integer inside is
            // tried first and accepted if it is at least as low (MIN) or as high (MAX) as both
            // ends.
            if (item.leftR == item.rightR) {
                int middleInt = middleInt(item.left, item.right);
                float middleR = solve(middleInt, model);
                if (middleInt > item.left && (item.type == SearchItem.Type.MIN ? middleR <= item.leftR && middleR <= item.rightR
                        : middleR >= item.leftR && middleR >= item.rightR)) {
                    item.success = true;
                    item.result = middleInt;
                    return item;
                }
            }

            float center = (item.left + item.right) / 2;
            if (center == item.left || center == item.right) {
                item = middle(item);

            } else {
                float centerR = solve(center, model);

                // Comparing the quarter points picks the side of the turn: for MIN, a higher left
                // quarter means the minimum is right of center, so left moves to center.
                float centralLeft = solve((item.left + center) / 2, model);
                float centralRight = solve((item.right + center) / 2, model);

                if (item.type == SearchItem.Type.MIN) {
                    if (centralLeft > centralRight) {
                        item.left = center;
                        item.leftR = centerR;
                        item = findExtremum(item);
                    } else {
                        item.right = center;
                        item.rightR = centerR;
                        item = findExtremum(item);
                    }

                } else {
                    if (centralLeft < centralRight) {
                        item.left = center;
                        item.leftR = centerR;
                        item = findExtremum(item);
                    } else {
                        item.right = center;
                        item.rightR = centerR;
                        item = findExtremum(item);
                    }
                }
            }
        }

        return item;
    }

    /**
     * Tries the inner integer first; otherwise the search fails if either edge never moved from
     * where it started, since the turn then sits on the starting interval's boundary, and succeeds
     * with the midpoint when both edges moved.
     */
    private SearchItem middle(SearchItem item) {
        int middleInt = middleInt(item.left, item.right);
        float middleR = solve(middleInt, model);
        if (middleInt > item.left && (item.type == SearchItem.Type.MIN ? middleR <= item.leftR && middleR <= item.rightR
                : middleR >= item.leftR && middleR >= item.rightR)) {
            item.success = true;
            item.result = middleInt;

        } else {
            if (item.left == item.startL) {
                item.success = false;

            } else if (item.right == item.startR) {
                item.success = false;

            } else {
                item.success = true;
                item.result = (item.left + item.right) / 2;
            }
        }

        return item;
    }

    private static class SearchItem {
        private enum Type {MIN, MAX}

        Type type;
        float left;
        float right;
        float leftR;
        float rightR;

        float result;
        boolean success;

        /**
         * The interval as given to the constructor or reset, which middle compares against to
         * detect an edge that never moved.
         */
        float startL;
        float startR;

        public SearchItem(Type type, float left, float right, float leftR, float rightR) {
            this.type = type;
            this.left = left;
            this.right = right;
            this.leftR = leftR;
            this.rightR = rightR;
            this.startL = left;
            this.startR = right;
        }

        public void reset(float left, float right, float leftR, float rightR) {
            this.left = left;
            this.right = right;
            this.leftR = leftR;
            this.rightR = rightR;
            this.startL = left;
            this.startR = right;
        }
    }
}
