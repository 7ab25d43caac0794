/*
 * Three plot pieces are tested on their own: the axis step chooser, the Solver's evaluation of one
 * function from two threads at once, and the SideMenu's starting scroll position.
 */
package org.ralririx.plot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.wizzardo.tools.collections.Pair;
import com.wizzardo.tools.evaluation.UserFunction;
import com.wizzardo.tools.evaluation.Variable;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlotterTest {

    @Test
    public void axisStepsAreOneTwoOrFiveTimesAPowerOfTen() {
        // For 0 to 100 with 4 the step is 20, and for -10 to 10 it is 5. For 0 to 1.2 it is 0.2.
        // Every expected value is 1, 2 or 5 times a power of ten.
        assertEquals(20f, Plotter.getLowerDegree(0, 100, 4), 0);
        assertEquals(5f, Plotter.getLowerDegree(-10, 10, 4), 0);
        assertEquals(100f, Plotter.getLowerDegree(0, 1000, 6), 0);
        assertEquals(0.2f, Plotter.getLowerDegree(0, 1.2f, 4), 1e-6);
        assertEquals(0.05f, Plotter.getLowerDegree(-0.1f, 0.1f, 4), 1e-6);
        assertEquals(0.001f, Plotter.getLowerDegree(0, 0.006f, 4), 1e-7);
    }

    @Test
    public void theDrawerAndTheSolverThreadEachGetTheirOwnX() throws Exception {
        // Both threads share this one UserFunction and its one Variable x. If the x value of one
        // call reached the other thread's evaluation, solve would return something other than 9 or
        // 4.
        UserFunction square = new UserFunction("y", "x*x", "x");
        square.setNotCreateOwnModel(true);
        Variable x = new Variable("x", 0);
        square.setVariable(x);
        Plotter.Solver solver = new Plotter.Solver(100, 100, new HashMap<>(), Collections.singletonList(new Pair<>(square, x)));
        AtomicInteger wrong = new AtomicInteger();
        // Each side makes 20000 calls with its own value, 3 or 2, and any result other than its
        // square is counted.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 20000; i++)
                if (solver.solve(0, 3) != 9)
                    wrong.incrementAndGet();
        });
        other.start();
        for (int i = 0; i < 20000; i++)
            if (solver.solve(0, 2) != 4)
                wrong.incrementAndGet();
        other.join();
        assertEquals(0, wrong.get());
    }

    @Test
    public void theSideMenuStartsClosedWhateverItsWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SideMenu sideMenu = new SideMenu(activity);
        // The first child is 600 wide and the second fills the parent.
        sideMenu.addView(new View(activity), new ViewGroup.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT));
        sideMenu.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(sideMenu);
        // Layout runs only once the main looper is idled. After that, scrollX equals the first
        // child's width, 600.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, sideMenu.getScrollX());
    }
}
