/*
 * Holds a loop's variable name, its iterable expression as text and the NodeBlock body, all set
 * once by the constructor.
 */
package org.ralririx.solvable;

import org.ralririx.node.NodeBlock;

public class SolvableFor {
    public final String variable;
    public final String iterable;
    public final NodeBlock block;

    public SolvableFor(String variable, String iterable, NodeBlock block) {
        this.variable = variable;
        this.iterable = iterable;
        this.block = block;
    }
}
