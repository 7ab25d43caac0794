/*
 * Bundles a raw list, a Range, an expression string and the name of the range variable as final
 * fields set only by the constructor.
 */
package org.ralririx.solvable;

import com.wizzardo.tools.collections.Range;

import java.util.List;

public class SolvableRange {
        public final List list;
        public final Range range;
        public final String expression;
        public final String rangeVariable;

        public SolvableRange(List list, Range range, String expression, String rangeVariable) {
            this.list = list;
            this.range = range;
            this.expression = expression;
            this.rangeVariable = rangeVariable;
        }
    }
