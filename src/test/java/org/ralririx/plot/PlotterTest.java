package org.ralririx.plot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlotterTest {

    @Test
    public void axisStepsAreOneTwoOrFiveTimesAPowerOfTen() {
        assertEquals(20f, Plotter.getLowerDegree(0, 100, 4), 0);
        assertEquals(5f, Plotter.getLowerDegree(-10, 10, 4), 0);
        assertEquals(100f, Plotter.getLowerDegree(0, 1000, 6), 0);
        assertEquals(0.2f, Plotter.getLowerDegree(0, 1.2f, 4), 1e-6);
        assertEquals(0.05f, Plotter.getLowerDegree(-0.1f, 0.1f, 4), 1e-6);
        assertEquals(0.001f, Plotter.getLowerDegree(0, 0.006f, 4), 1e-7);
    }
}
