/*
 * Each test passes its lines to answers, which restores them as saved work, then reads back each
 * editor's answer in order. The asserts pin how a line's result depends on the lines above it. A
 * null answer, often checked with errorMarked, is how a line with no result shows up.
 */
package org.ralririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The solver's branches, on lines restored into the workspace as saved work is.
 */
public class SolverTest extends AppTest {

    /**
     * The JSON is built by hand, so each line must already be escaped for a JSON string. The comma
     * goes before every element but the first, because until then the builder holds only "[".
     */
    private String[] answers(String... lines) {
        StringBuilder json = new StringBuilder("[");
        for (String line : lines)
            json.append(json.length() > 1 ? "," : "").append("{\"expression\":\"").append(line).append("\"}");
        workspace().restore(json.append("]").toString());
        idle(10);
        String[] answers = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
            answers[i] = editor(i).getAnswer();
        return answers;
    }

    @Test
    public void assignmentsFeedTheLinesBelowOnly() {
        // The first line reads b before any line sets it, so it gets no answer, while line four
        // sees b=5 and gives 10. The assignment keeps 5.0 from 2.5*2, and c=%empty% has nothing to
        // assign and is error-marked.
        String[] answers = answers("b*2", "a = 2.5", "b=a*2", "b*2", "c=%empty%");
        assertNull(answers[0]);
        assertEquals("2.5", answers[1]);
        assertEquals("5.0", answers[2]);
        assertEquals("10", answers[3]);
        assertNull(answers[4]);
        assertTrue(errorMarked(editor(4)));
        assertFalse(errorMarked(editor(1)));
    }

    @Test
    public void definitionsTakeTheirArgumentsByPosition() {
        // f(5,2) binds a=5 and b=2 by position, giving 3. g(3) is f(3,1)*k = 2*10 = 20, because k
        // is set on a line between g's definition and the call. f(1) passes too few arguments and
        // gets no answer.
        String[] answers = answers("f(a, b)=a-b", "f(5,2)", "g(x)=f(x,1)*k", "k=10", "g(3)", "f(1)");
        assertEquals(activity.getString(R.string.functionCreated), answers[0]);
        assertEquals("3", answers[1]);
        assertEquals("20", answers[4]);
        assertNull(answers[5]);
    }

    @Test
    public void equationsFindEveryRootOfTheirOneUnknown() {
        // With a=3, a*x=a+3 becomes 3x=6, giving x = 2. x=y+1 has two unknowns and gets no answer.
        String[] answers = answers("x*x=4", "x-7=0", "a=3", "a*x=a+3", "x*x=-1", "x=y+1");
        assertEquals("x = [-2, 2]", answers[0]);
        assertEquals("x = 7", answers[1]);
        assertEquals("x = 2", answers[3]);
        assertEquals(activity.getString(R.string.noRoots), answers[4]);
        assertNull(answers[5]);
    }

    @Test
    public void rangeAssignmentsFillAndGrowTheList() {
        // l[r]=r*10 with r=1..3 writes 10, 20 and 30 at indexes 1 to 3, which grows [9] to four
        // elements. l[n]=1 with n=5 gets no answer on that four-element list.
        String[] answers = answers("l=[9]", "r=1..3", "l[r]=r*10", "l", "n=5", "l[n]=1");
        assertEquals("[9, 10, 20, 30]", answers[3]);
        assertNull(answers[5]);
    }

    @Test
    public void loopsChangeListsButNotVariables() {
        // The escaped \n splits the loop body into two statements. Over 0..1 it sets l to [5, 6],
        // yet s still reads 0 on the line below. A loop over (3), which is not a range, is
        // error-marked.
        String[] answers = answers("l=[0,0]", "s=0", "for (i) in (0..1) {l[i]=i+5\\ns=s+1}", "l", "s", "for (i) in (3) {s}");
        assertEquals("[5, 6]", answers[3]);
        assertEquals("0", answers[4]);
        assertFalse(errorMarked(editor(2)));
        assertTrue(errorMarked(editor(5)));
    }

    @Test
    public void plotsNeedFunctionsThatExist() {
        answers("y(x)=x", "plot(y)", "plot(z)", "plot(%empty%)");
        assertFalse(errorMarked(editor(1)));
        assertTrue(errorMarked(editor(2)));
        assertTrue(errorMarked(editor(3)));
    }

    @Test
    public void plainExpressions() {
        String[] answers = answers("(2+3)*4", "1/3", "[1,2]", "2+");
        assertEquals("20", answers[0]);
        assertEquals("0.33333", answers[1]);
        assertEquals("[1, 2]", answers[2]);
        assertNull(answers[3]);
        assertTrue(errorMarked(editor(3)));
    }
}
