/*
 * Each test parses text with Node.parse and runs Node.findPatterns on the list. It then checks the
 * node types, the text used for evaluation and the text used for saving. The first test also
 * parses the saved text again to check that it gives the same evaluation text.
 */
package org.ralririx.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parsing, the patterns that build the math nodes, and editing by backspace.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    /**
     * Every test goes through this helper, so the asserts see a list on which findPatterns has
     * already run.
     */
    private static NodeList parse(String s) {
        NodeList list = Node.parse(s);
        Node.findPatterns(list);
        return list;
    }

    @Test
    public void patternsBuildTheMathNodes() {
        // Each row gives the input, the type of the first node, the evaluation text and the save
        // text. For example, 2^3 evaluates as pow(2,3) but saves as 2^(3), and 30° evaluates as
        // toRadians(30) but saves unchanged.
        Object[][] cases = {
                {"sqrt(4)", Node.NodeType.SQRT, "sqrt(4)", "sqrt(4)"},
                {"abs(-2)", Node.NodeType.ABS, "abs(-2)", "abs(-2)"},
                {"2^3", Node.NodeType.POWER, "pow(2,3)", "2^(3)"},
                {"1/2", Node.NodeType.DIVISION, "(1)/(2)", "(1)/(2)"},
                {"30°", Node.NodeType.DEGREE, "toRadians(30)", "30°"},
                {"f(x)", Node.NodeType.FUNCTION, "f(x)", "f(x)"},
                {"0..2", Node.NodeType.RANGE, "(0)..(2)", "0..2"},
                {"for (i) in (0..2) {l[i]=i}", Node.NodeType.FOR, "for(i)in((0)..(2)) {l[i]=i}", "for(i)in(0..2) {l[i]=i}"},
        };
        for (Object[] c : cases) {
            NodeList list = parse((String) c[0]);
            assertEquals((String) c[0], c[1], list.get(0).type());
            assertEquals(c[2], list.toEvaluateString());
            assertEquals(c[3], list.toSaveString());
            // the saved text is parsed back to the same expression
            assertEquals(c[2], parse(list.toSaveString()).toEvaluateString());
        }
    }

    @Test
    public void definitionsGatherTheirBodyAndCallsSplitTheirArguments() {
        // The definition becomes three nodes, and the third holds the body 3*x+5.
        NodeList definition = parse("y(x)=3*x+5");
        assertEquals(Node.NodeType.FUNCTION, definition.get(0).type());
        assertEquals(3, definition.size());
        assertEquals("3*x+5", definition.get(2).toEvaluateString());
        // a header typed with "=" gets an empty body to type into
        NodeFunction header = (NodeFunction) parse("y(x)=").get(0);
        assertEquals("y(x)=%empty%", header.toEvaluateString());
        assertSame(header.get(3).getSelected(), ((NodeList) header.get(3)).get(0));

        // getArgs splits only at top-level commas, so the commas inside g(1,2) and [3,4] stay in
        // their arguments. An empty argument list yields one %empty% argument.
        assertEquals(Arrays.asList("f", "g(1,2)", "[3,4]"), ((NodeFunction) parse("plot(f,g(1,2),[3,4])").get(0)).getArgs());
        assertEquals(Arrays.asList("%empty%"), ((NodeFunction) parse("plot(%empty%)").get(0)).getArgs());
    }

    @Test
    public void unclosedBracketsFallBackToPlainText() {
        // An unmatched bracket on either side leaves the whole input as a single text node that
        // evaluates as typed.
        for (String s : new String[]{"(1+2", "1+2)", "l=[0,"}) {
            NodeList list = parse(s);
            assertEquals(1, list.size());
            assertEquals(Node.NodeType.TEXT, list.get(0).type());
            assertEquals(s, list.toEvaluateString());
        }
    }

    @Test
    public void backspaceEditsTextAndLeavesAPlaceholder() {
        // The first backspace on 12 drops the last digit. The second empties the node, which then
        // reads %empty% rather than disappearing.
        NodeList list = parse("12+(3)");
        NodeText twelve = (NodeText) list.get(0);
        twelve.backspace();
        assertEquals("1+(3)", list.toEvaluateString());
        twelve.backspace();
        assertEquals("%empty%+(3)", list.toEvaluateString());

        NodeList brackets = (NodeList) list.get(2);
        brackets.get(0).backspace();
        assertEquals("%empty%3", brackets.toEvaluateString());

        // Emptying the only node leaves a placeholder whose parent is the list itself.
        NodeList single = parse("7");
        single.get(0).backspace();
        single.get(0).backspace();
        assertEquals("%empty%", single.toEvaluateString());
        assertSame(single, single.get(0).parent);
    }
}
