/*
 * Keeps function strings behind an unmodifiable view, so later changes to the passed list still
 * show through it.
 */
package org.ralririx.solvable;

import java.util.Collections;
import java.util.List;

public class SolvablePlot {
    public final List<String> functions;

    public SolvablePlot(List<String> functions) {
        this.functions = Collections.unmodifiableList(functions);
    }

}
