/*
 * Evaluates the editors in a LinearLayout from top to bottom, sharing one variable model and one
 * copy of the user-function table per pass so each editor sees names defined above it. Each
 * editor's text is classified in order as a for loop, a plot, a range, a variable assignment, a
 * function definition, an equation or a plain expression, and the result or an error flag is
 * written back to that editor. run and checkAndSolve redo this only when some editor has changed
 * or the caller forces it.
 */
package org.ralririx;

import android.widget.LinearLayout;

import com.wizzardo.tools.collections.CollectionTools;
import com.wizzardo.tools.evaluation.EvalTools;
import com.wizzardo.tools.evaluation.UserFunction;
import com.wizzardo.tools.json.JsonArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.ralririx.solvable.SolvableFor;
import org.ralririx.solvable.SolvablePlot;
import org.ralririx.solvable.SolvableRange;

public class Solver implements Runnable {
    /**
     * Built-in functions copied into every pass; log takes the base first, so log(2, 8) is
     * Math.log(8)/Math.log(2).
     */
    private static Map<String, UserFunction> functions = new HashMap<String, UserFunction>() {{
        put("ctg", new UserFunction("ctg", "1/Math.tan(x)", "x"));
        put("arcctg", new UserFunction("arcctg", "Math.PI/2-Math.atan(x)", "x"));
        put("log", new UserFunction("log", "Math.log(x)/Math.log(base)", "base", "x"));
    }};

    private LinearLayout ll;

    public Solver(LinearLayout ll) {
        this.ll = ll;
    }

    Solver() {
    }

    /**
     * Child 0 must be an Editor; the rest of the chain is reached through next() rather than
     * through the layout.
     */
    private Editor first() {
        return (Editor) ll.getChildAt(0);
    }

    public String getExpressions() {
        JsonArray json = new JsonArray();
        Editor e = first();
        while (e != null) {
            json.append(e.toJson());
            e = e.next();
        }
        return json.toString();
    }

    /**
     * Counts along the next() chain, returning null when i is negative or past the end.
     */
    public Editor getEditor(int i) {
        int k = 0;
        Editor e = first();
        while (e != null) {
            if (k == i)
                return e;

            k++;
            e = e.next();
        }
        return null;
    }

    public int getEditorIndex(Editor editor) {
        int i = 0;
        Editor e = first();
        while (e != null) {
            if (editor == e)
                return i;

            i++;
            e = e.next();
        }
        return -1;
    }

    @Override
    public void run() {
        checkAndSolve();
    }

    public void checkAndSolve() {
        checkAndSolve(false);
    }

    public void checkAndSolve(boolean force) {
        Editor e = first();
        while (e != null) {
            // Short-circuiting stops calling isChanged once force is true, so editors after the
            // first changed one are not queried.
            if (!force && e.isChanged()) {
                force = true;
            }

            e = e.next();
        }

        if (force) {
            solve();
        }
    }

    /**
     * A fresh model per pass means values removed from an editor do not linger from the previous
     * pass.
     */
    private void solve() {
        Map<String, Object> model = new HashMap<>();
        Editor e = first();
        Map<String, UserFunction> functions = getFunctionsToSolve();
        while (e != null) {
            solve(e, model, functions);
            e = e.next();
        }
    }

    /**
     * Replays every editor above the given one without touching their answers, so model and
     * functions hold what that editor would see; if editor is not found, all editors are replayed.
     */
    public void prepareModel(Map<String, Object> model, Map<String, UserFunction> functions, Editor editor) {
        Editor e = first();
        while (e != null) {
            if (e == editor)
                break;

            solve(e, model, functions, false);
            e = e.next();
        }
    }

    public void solve(Editor editor, Map<String, Object> model, Map<String, UserFunction> functions) {
        solve(editor, model, functions, true);
    }

    public void solve(Editor editor, Map<String, Object> model, Map<String, UserFunction> functions, boolean updateEditor) {
        String exp = editor.getText();
        String last = EvalTools.trimBrackets(exp.trim());

        Logger.log("functions: " + functions);
        Logger.log("try to solve: " + last);

        Matcher m;
        boolean error = false;
        final String answer;
        // Branch order matters: a line matching JustMath.field is stored as a variable before the
        // function and equation checks are reached.
        if (editor.isFor()) {
            try {
                SolvableFor sf = editor.getSolvableFor();
                Iterable iterable = (Iterable) EvalTools.evaluate(JustMath.addMath(sf.iterable), model, functions);
                for (Object item : iterable) {
                    // Each iteration works on a copy of the model, so the loop variable and
                    // assignments inside the block do not reach later editors.
                    Map<String, Object> m2 = new HashMap<>(model);
                    m2.put(sf.variable, item);
                    for (String line : CollectionTools.collect(sf.block.children(), o -> JustMath.addMath(o.toEvaluateString()))) {
                        EvalTools.evaluate(line, m2, functions);
                    }
                }
            } catch (Exception e) {
                error = true;
                // Editors whose text contains %empty% still get the error flag, but their failures
                // are not logged.
                if (!last.contains("%empty%")) {
                    Logger.log("can not evaluate: " + last, e);
                }
            }
            editor.setError(error);
        } else if (editor.isPlot()) {
            Logger.log("trying to plot");

            // Plots over the fixed range -10 to 10; a failure clears any previous plot.
            int from = -10;
            int to = 10;

            try {
                // more than four functions throw here, and that marks the editor as an error
                SolvablePlot sp = editor.getSolvablePlot();
                editor.plot(model, functions, sp.functions, from, to);
            } catch (Exception e) {
                if (!last.contains("%empty%")) {
                    Logger.log("can not evaluate: " + last, e);
                }
                error = true;
                editor.clearPlot();
            }
            editor.setError(error);
        } else if (editor.isSolvableRange(model)) {
            SolvableRange sr = editor.getSolvableRange(model);

            try {
                for (int i : sr.range) {
                    Map<String, Object> m2 = new HashMap<>(model);
                    m2.put(sr.rangeVariable, i);
                    // Pads the list with nulls so set(i) has a slot: for i = 3 on an empty list,
                    // four nulls are added before slot 3 is set.
                    while (sr.list.size() <= i) {
                        sr.list.add(null);
                    }
                    sr.list.set(i, EvalTools.evaluate(sr.expression, m2, functions));
                }
            } catch (Exception e) {
                error = true;
                if (!last.contains("%empty%")) {
                    Logger.log("can not evaluate: " + last, e);
                }
            }
            editor.setError(error);
        } else if ((m = JustMath.field.matcher(last)).find()) {
            try {
                Object r = EvalTools.evaluate(JustMath.addMath(last.substring(m.end())), model, functions);
                // The value goes into the shared model so editors below can use the variable; a
                // null result fails at toString and is reported as an error.
                model.put(m.group(1), r);
                answer = r.toString();

                if (updateEditor)
                    editor.setAnswer(answer, exp);
            } catch (Exception e) {
                if (updateEditor)
                    editor.setAnswer(null, exp);

                error = true;
                if (!last.contains("%empty%")) {
                    Logger.log("can not evaluate: " + last, e);
                }
            }
            editor.setError(error);
        } else if ((m = JustMath.function.matcher(last)).find()) {
            String[] args = null;
            if (m.groupCount() > 1) {
                // For a second group of (a, b), strips the outer characters and splits on commas,
                // giving a and b after trimming.
                args = m.group(2).substring(1, m.group(2).length() - 1).trim().split(",");
            }
            for (int i = 0; i < args.length; i++) {
                args[i] = args[i].trim();
            }
            UserFunction userFunction = new UserFunction(m.group(1), JustMath.addMath(last.substring(m.end())), args);
            // Registered in this pass's function copy, so only editors solved after this one can
            // call the new function.
            functions.put(userFunction.getName(), userFunction);

            if (updateEditor)
                editor.setAnswer(JustMath.resources().getString(R.string.functionCreated), exp);

            editor.setError(error);
        } else if (last.contains("=") && !last.contains("+=") && !last.contains("-=") && !last.contains("*=") && !last.contains("/=")) {
            // an equation: move everything to the left side and search for roots
            String equality;
            // Compound assignments such as x+=1 skip this branch and fall through to plain
            // evaluation; an equation already ending in =0 is used as is.
            if (last.endsWith("=0")) {
                equality = last;
            } else {
                String[] temp = last.split("=", 2);
                // Only the first = splits: x*x=4 becomes x*x-(4)=0, and the brackets keep a sum on
                // the right from losing its signs.
                equality = temp[0] + "-(" + temp[1] + ")=0";
            }

            try {
                String expression = JustMath.addMath(equality);
                FunctionHelper helper = new FunctionHelper(expression, model, functions);
                List<Float> zeroes = helper.findZeros();

                if (zeroes.isEmpty()) {
                    answer = JustMath.resources().getString(R.string.noRoots);
                } else {
                    // One root prints as a single value, several print as a collected list.
                    answer = helper.getVariableName() + " = " + (zeroes.size() == 1 ? JustMath.format(zeroes.get(0)) : CollectionTools.collect(zeroes, o -> JustMath.format(o)));
                }

                if (updateEditor)
                    editor.setAnswer(answer, exp);

            } catch (Exception e) {
                if (updateEditor)
                    editor.setAnswer(null, exp);

                error = true;
                if (!last.contains("%empty%")) {
                    Logger.log("can not evaluate: " + last, e);
                }
            }

            editor.setError(error);
        } else {
            try {
                String expression = JustMath.addMath(last);
                Object r = EvalTools.evaluate(expression, model, functions);
                // A null result leaves the editor's answer unchanged.
                if (r != null) {
                    if (r instanceof Number) {
                        answer = JustMath.format(((Number) r).floatValue());
                    } else {
                        answer = r.toString();
                    }

                    if (updateEditor)
                        editor.setAnswer(answer, exp);
                }
            } catch (Exception e) {
                if (updateEditor)
                    editor.setAnswer(null, exp);

                error = true;
                if (!last.contains("%empty%")) {
                    Logger.log("can not evaluate: " + last, e);
                }
            }
            editor.setError(error);
        }
    }

    private Map<String, UserFunction> getFunctionsToSolve() {
        // A copy keeps definitions made by editors out of the static table.
        return new HashMap<>(functions);
    }
}
