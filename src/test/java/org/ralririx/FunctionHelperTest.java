/*
 * Unit tests of FunctionHelper on "...=0" texts. Minimums and maximums are checked against the
 * known turning points of polynomials to within 0.001, and bad ranges and bad unknowns are checked
 * to throw. Every helper gets a map in which a is 3, so a never counts as the unknown.
 */
package org.ralririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Roots and extremums of an expression with one unknown, "...=0" as the solver writes it.
 */
public class FunctionHelperTest {

    private static FunctionHelper helper(String equality) {
        return new FunctionHelper(equality, new HashMap<>(Collections.singletonMap("a", (Object) 3)), null);
    }

    /**
     * Sizes are compared first, with the whole list in the message, so a missing or extra value
     * fails before any value is compared.
     */
    private static void assertValues(List<Float> values, float... expected) {
        assertEquals(values.toString(), expected.length, values.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], values.get(i), 0.001f);
    }

    @Test
    public void extremumsAreTheTurnsOfTheCurve() {
        assertValues(helper("x*x-2*x=0").findMins(), 1);
        assertValues(helper("x*x-2*x=0").findMaxs());
        // x³-3x turns at ±1: a maximum at -1 and a minimum at 1.
        assertValues(helper("x*x*x-3*x=0").findMaximums(-3, 3, 25), -1);
        assertValues(helper("x*x*x-3*x=0").findMinimums(-3, 3, 25), 1);
    }

    @Test
    public void badRangesAndUnknownsAreRefused() {
        assertEquals("t", helper("Math.sin(t)-a=0").getVariableName());
        FunctionHelper helper = helper("x-1=0");
        assertThrows(IllegalArgumentException.class, () -> helper.findZeros(1, 1, 10));
        assertThrows(IllegalArgumentException.class, () -> helper.findZeros(2, 1, 10));
        assertThrows(IllegalArgumentException.class, () -> helper.findMaximums(0, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> helper.findMinimums(1, 0, 5));
        // Two unknowns, or none once a is known, throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> helper("x+y=0"));
        assertThrows(IllegalStateException.class, () -> helper("a+1=0"));
    }
}
