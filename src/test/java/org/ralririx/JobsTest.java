/*
 * End-to-end tests, one per job of the app. Each starts MainActivity through the AppTest helpers
 * and acts only as a user does: tapping editors, touching keyboard keys, swiping, dragging and
 * clicking menu items. It then checks editor text, answers, selection, editor counts and drawn
 * pixels. Every test begins from the state that launch leaves, a single editor showing "%empty%"
 * with the keyboard hidden. The plotter, tutorial and store-page tests follow the Intent that the
 * app starts, and build the next activity from it.
 */
package org.ralririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.ralririx.keyboard.ButtonText;
import org.ralririx.keyboard.KeyboardFragment;
import org.ralririx.keyboard.SimpleButton;
import org.ralririx.node.NodeFor;
import org.ralririx.node.NodeFunction;
import org.ralririx.node.NodeList;
import org.ralririx.plot.Plotter;
import org.ralririx.plot.PlotterActivity;
import org.ralririx.plot.PlotterBundle;
import org.ralririx.tutorial.NewTutorialActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One test a job of the app, each driven from MainActivity as a user drives it.
 */
public class JobsTest extends AppTest {

    @Test
    public void start() {
        // The list holds the editors plus one more child, the tap-to-add label, so two children
        // mean a single editor.
        LinearLayout list = (LinearLayout) workspace().getView().findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("%empty%", editor(0).getText());
        assertEquals(View.VISIBLE, list.getChildAt(1).getVisibility());
        assertEquals(4, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        // The keyboard stays hidden until an editor is selected, so the press below must leave the
        // text unchanged.
        assertEquals(View.INVISIBLE, keyboardPager().getVisibility());
        // keys do nothing until an editor is tapped
        press(ButtonText._1);
        assertEquals("%empty%", editor(0).getText());
    }

    @Test
    public void calculate() {
        Editor editor = editor(0);
        // Tapping selects the editor and shows the keyboard opened on index 1 of its pages.
        tapEditor(editor);
        assertTrue(editor.selected());
        assertEquals(View.VISIBLE, keyboardPager().getVisibility());
        assertEquals(1, keyboardPager().getCurrentItem());
        type("2+3*4");
        assertEquals("2+3*4", editor.getText());
        // Multiplication binds first, so 2+12 gives 14, shown without a decimal part.
        assertEquals("14", editor.getAnswer());

        Editor division = newLine();
        // 7/2 gives 3.5, so division here is not integer division.
        type("7/2");
        assertEquals("3.5", division.getAnswer());

        Editor unfinished = newLine();
        // "7/" has no answer. The red mark is only drawn on an editor that is not selected, which
        // is why another line is added before the mark is checked.
        type("7/");
        newLine();
        assertNull(unfinished.getAnswer());
        assertTrue(errorMarked(unfinished));
        assertFalse(errorMarked(division));
    }

    @Test
    public void keyboard() {
        Editor editor = editor(0);
        tapEditor(editor);
        // There are four pages and the keyboard starts at index 1, so one swipe left reaches 2 and
        // two swipes right reach 0.
        assertEquals(4, keyboardPager().getAdapter().getCount());
        swipe(true);
        assertEquals(2, keyboardPager().getCurrentItem());
        swipe(false);
        swipe(false);
        assertEquals(0, keyboardPager().getCurrentItem());

        // Backspace removes only the last digit: "12" becomes "1".
        type("12");
        press(ButtonText.backspace);
        assertEquals("1", editor.getText());
        type("+3");
        // up moves the selection from the inner node to the line's root node, so "*4" multiplies
        // the whole 1+3. The text then shows it bracketed, and (1+3)*4 gives 16.
        press(ButtonText.up);
        assertSame(editor.getNode(), editor.getSelectedNode());
        type("*4");
        assertEquals("(1+3)*4", editor.getText());
        assertEquals("16", editor.getAnswer());

        // Holding backspace past the long-press timeout clears the whole line to the placeholder,
        // but keeps the same editor at index 0 instead of removing it.
        SimpleButton backspace = button(ButtonText.backspace);
        touch(backspace, MotionEvent.ACTION_DOWN, 1, 1);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(backspace, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("%empty%", editor.getText());
        assertSame(editor, editor(0));

        // a finger that slides off a key before it lifts types nothing
        SimpleButton seven = button(ButtonText._7);
        touch(seven, MotionEvent.ACTION_DOWN, 1, 1);
        touch(seven, MotionEvent.ACTION_MOVE, -20, 1);
        touch(seven, MotionEvent.ACTION_UP, -20, 1);
        assertEquals("%empty%", editor.getText());
        // backspace on the whole line leaves a placeholder that can be tapped and edited
        type("12");
        press(ButtonText.up, ButtonText.backspace);
        // tapNode taps one pixel left of the node's drawn point, which selects the placeholder
        // node itself.
        tapNode(editor, editor.getNode().get(0));
        press(ButtonText.backspace);
        assertEquals("%empty%", editor.getText());

        // The newLine key inside a for loop adds a second line to the loop's block.
        press(ButtonText._for, ButtonText.newLine);
        assertEquals(2, ((NodeFor) editor.getNode().get(0)).getBlock().size());
    }

    @Test
    public void variables() {
        tapEditor(editor(0));
        type("a=2");
        // An assignment answers with the value it assigns.
        assertEquals("2", editor(0).getAnswer());
        newLine();
        type("b=3");
        Editor sum = newLine();
        // Both earlier assignments are visible here: 2*4+3 gives 11.
        type("a*4+b");
        assertEquals("11", sum.getAnswer());

        Editor unknown = newLine();
        // c is never assigned, so the answer stays null.
        type("c*2");
        assertNull(unknown.getAnswer());
    }

    @Test
    public void functions() {
        tapEditor(editor(0));
        // A call placed above the definition that follows; the last assertion checks it.
        type("y(2");
        Editor definition = newLine();
        // The typed keys yield y(x)=3*x+5: the closing bracket and "=" follow x, and the typed 3x
        // is written 3*x.
        type("y(x=3x+5");
        assertEquals("y(x)=3*x+5", definition.getText());
        assertEquals(activity.getString(R.string.functionCreated), definition.getAnswer());
        Editor call = newLine();
        type("y(2");
        // y(2) = 3*2+5 = 11.
        assertEquals("11", call.getAnswer());
        // only the editors below a definition can call it
        assertNull(editor(0).getAnswer());
    }

    @Test
    public void equations() {
        tapEditor(editor(0));
        type("2x=x+3");
        // The equation is solved for its one unknown, and the answer is written as "x = 3".
        assertEquals("x = 3", editor(0).getAnswer());
        Editor none = newLine();
        type("2x=2x+1");
        // 2x=2x+1 can hold for no x, so the answer is the noRoots string.
        assertEquals(activity.getString(R.string.noRoots), none.getAnswer());
    }

    @Test
    public void mathKeys() {
        tapEditor(editor(0));
        press(ButtonText.sin);
        // The ° key makes 30 a degree value, so sin gives 0.5.
        type("30°");
        assertEquals("0.5", editor(0).getAnswer());
        // Each row holds a key, the text typed after it, and the expected answer. Answers keep at
        // most five decimals or five significant digits: tg(1) gives 1.5574, toDegrees(1) gives
        // 57.296, and asin(1), acos(0) and actg(0) all give 1.5708.
        Object[][] cases = {
                {ButtonText.cos, "0", "1"}, {ButtonText.tg, "1", "1.5574"}, {ButtonText.ctg, "1", "0.64209"},
                {ButtonText.asin, "1", "1.5708"}, {ButtonText.acos, "0", "1.5708"}, {ButtonText.atg, "1", "0.7854"},
                {ButtonText.actg, "0", "1.5708"}, {ButtonText.ln, "1", "0"}, {ButtonText.lg, "100", "2"},
                {ButtonText.sqrt, "9", "3"}, {ButtonText.abs, "-5", "5"}, {ButtonText.toDegrees, "1", "57.296"}
        };
        for (Object[] c : cases) {
            Editor editor = newLine();
            press((ButtonText) c[0]);
            type((String) c[1]);
            // The message names the call, such as tg(1), so a failing row can be told apart.
            assertEquals(c[0] + "(" + c[1] + ")", c[2], editor.getAnswer());
        }
        Editor power = newLine();
        type("2");
        // The power key raises 2 to 3, which gives 8.
        press(ButtonText.power);
        type("3");
        assertEquals("8", power.getAnswer());

        // log takes two arguments. After the 2, the node at index 3 of the bracketed argument list
        // is tapped and 8 typed there, giving log(2,8), the logarithm of 8 to base 2, which is 3.
        Editor log = newLine();
        press(ButtonText.log);
        type("2");
        NodeFunction function = (NodeFunction) log.getNode().get(0);
        tapNode(log, ((NodeList) function.get(1)).get(3));
        type("8");
        assertEquals("log(2,8)", log.getText());
        assertEquals("3", log.getAnswer());

        Editor unfinished = newLine();
        // sqrt with nothing in its brackets gets no answer.
        press(ButtonText.sqrt);
        newLine();
        assertNull(unfinished.getAnswer());
    }

    @Test
    public void listsAndRanges() {
        tapEditor(editor(0));
        // A list answers in comma-space form.
        type("l=[0,0,0]");
        assertEquals("[0, 0, 0]", editor(0).getAnswer());
        Editor range = newLine();
        // A range answers with its own text.
        type("r=0..2");
        assertEquals("0..2", range.getAnswer());
        Editor squares = newLine();
        // The index key opens l[...]. r goes inside, up leaves the index, and "=r*r" makes the
        // line assign to the element at each index of the range.
        type("l");
        press(ButtonText.index);
        type("r");
        press(ButtonText.up);
        type("=r*r");
        assertEquals("l[r]=r*r", squares.getText());
        Editor list = newLine();
        type("l");
        // Indexes 0, 1 and 2 each got their square.
        assertEquals("[0, 1, 4]", list.getAnswer());

        Editor unknownIndex = newLine();
        // An unknown index gives no answer.
        type("l[k]");
        assertNull(unknownIndex.getAnswer());
    }

    @Test
    public void forLoop() {
        tapEditor(editor(0));
        type("l=[0,0,0]");
        Editor loop = newLine();
        press(ButtonText._for);
        type("i");
        // Child 3 of the for node holds the iterable. Its first node is tapped to type the range,
        // then the first node of the block's first line is tapped to type the body.
        NodeFor node = (NodeFor) loop.getNode().get(0);
        tapNode(loop, ((NodeList) node.get(3)).get(0));
        type("0..2");
        tapNode(loop, ((NodeList) node.getBlock().get(0)).get(0));
        type("l");
        press(ButtonText.index);
        type("i");
        press(ButtonText.up);
        type("=i*2");
        // The text brackets each bound of the range and puts the block in braces.
        assertEquals("for(i)in((0)..(2)) {l[i]=i*2}", loop.getText());
        Editor list = newLine();
        type("l");
        // i*2 for i in 0..2 gives [0, 2, 4].
        assertEquals("[0, 2, 4]", list.getAnswer());

        Editor notIterable = newLine();
        press(ButtonText._for);
        type("i");
        tapNode(notIterable, ((NodeList) ((NodeFor) notIterable.getNode().get(0)).get(3)).get(0));
        // Looping over the number 5 is an error, which shows once the editor is left.
        type("5");
        newLine();
        assertTrue(errorMarked(notIterable));
    }

    /**
     * Defines y(x)=x*x in the first editor and plots y from a second one, then lets the clock run
     * 10 ms before returning the plot editor.
     */
    private Editor plotSquare() {
        tapEditor(editor(0));
        type("y(x=x*x");
        Editor plot = newLine();
        press(ButtonText.plot);
        type("y");
        idle(10);
        return plot;
    }

    @Test
    public void plotInEditor() {
        Editor plot = plotSquare();
        // A shown plot makes the editor taller than half the screen height.
        int graph = JustMath.displayMetrics().heightPixels / 2;
        assertTrue(plot.getHeight() > graph);
        assertFalse(errorMarked(plot));

        // Five functions in one plot give an error mark, and the editor falls back below half the
        // screen.
        type(",y,y,y,y");
        assertEquals("plot(y,y,y,y,y)", plot.getText());
        newLine();
        assertTrue(errorMarked(plot));
        assertTrue(plot.getHeight() < graph);
    }

    @Test
    public void plotter() {
        Editor plot = plotSquare();
        // A tap near the bottom of the plot editor starts PlotterActivity; the test builds that
        // activity from the Intent.
        tap(plot, plot.getWidth() / 2f, plot.getHeight() - 50);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlotterActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PlotterActivity> controller = Robolectric.buildActivity(PlotterActivity.class, intent).setup();
        PlotterActivity plotter = controller.get();
        Plotter view = (Plotter) plotter.findViewById(R.id.surfaceView);
        // surface(view, true) runs every registered surfaceCreated callback with the view's
        // holder.
        surface(view, true);
        // The bundle that JustMath took from the editor; the plotter's settings are later compared
        // against it.
        PlotterBundle bundle = JustMath.getPlotterBundle();

        // the toolbar's navigation button opens the side menu
        Toolbar toolbar = (Toolbar) plotter.findViewById(R.id.toolbar);
        View sideMenu = plotter.findViewById(R.id.menu);
        // The side menu starts scrolled off (scrollX > 0). A second after the navigation button is
        // clicked, it is scrolled back to 0.
        assertTrue(sideMenu.getScrollX() > 0);
        toolbar.getChildAt(0).performClick();
        idle(plotter, 1000);
        assertEquals(0, sideMenu.getScrollX());

        // Menu entries toggle: one click selects minimums and sets isDrawMinimums, and two clicks
        // leave zeros unselected with isDrawZeros false.
        View minimums = plotter.findViewById(R.id.plotter_menu_min);
        minimums.performClick();
        assertTrue(minimums.isSelected());
        assertTrue(bundle.isDrawMinimums());
        View zeros = plotter.findViewById(R.id.plotter_menu_zeros);
        zeros.performClick();
        zeros.performClick();
        assertFalse(zeros.isSelected());
        assertFalse(bundle.isDrawZeros());

        Menu menu = toolbar.getMenu();
        // Items 1 to 3 are zoom, trace and move. Each click on zoom steps its icon through x only,
        // y only and both axes.
        MenuItem zoom = menu.getItem(1), trace = menu.getItem(2), move = menu.getItem(3);
        int[] zoomIcons = {R.drawable.ic_action_zoom_x, R.drawable.ic_action_zoom_y, R.drawable.ic_action_zoom};
        for (int icon : zoomIcons) {
            clickAction(plotter, zoom);
            assertIcon(plotter, icon, zoom);
        }

        // Trace mode shows the target icon and the dimmed move icon, and a tap on the graph then
        // sets a trace point.
        clickAction(plotter, trace);
        assertIcon(plotter, R.drawable.ic_action_target, trace);
        assertIcon(plotter, R.drawable.ic_action_move_transparent, move);
        tap(view, 100, 100);
        assertNotNull(view.getTracePoint());
        // a rotation keeps trace mode, though the new menu is built after the state is restored
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        ActivityController<PlotterActivity> rotated = Robolectric.buildActivity(PlotterActivity.class, intent).setup(state);
        idle(rotated.get(), 10);
        Menu rotatedMenu = ((Toolbar) rotated.get().findViewById(R.id.toolbar)).getMenu();
        assertIcon(rotated.get(), R.drawable.ic_action_target, rotatedMenu.getItem(2));
        assertIcon(rotated.get(), R.drawable.ic_action_move_transparent, rotatedMenu.getItem(3));
        // The rotated copy is torn down before the first plotter is used again.
        rotated.pause().stop().destroy();
        // Move mode dims the trace icon and clears the trace point.
        clickAction(plotter, move);
        assertIcon(plotter, R.drawable.ic_action_target_transparent, trace);
        assertNull(view.getTracePoint());

        // In move mode, a drag 50 px right and 20 px up leaves both center coordinates negative.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 80);
        touch(view, MotionEvent.ACTION_UP, 150, 80);
        float centerX = view.getCenterX(), centerY = view.getCenterY();
        assertTrue(centerX < 0 && centerY < 0);

        // Item 0 finishes the plotter. The bundle then holds the view's center, half its x zoom,
        // and the updated flag.
        clickAction(plotter, menu.getItem(0));
        assertTrue(plotter.isFinishing());
        assertEquals(centerX, bundle.getCenter().x, 0);
        assertEquals(centerY, bundle.getCenter().y, 0);
        assertEquals(view.getZoomX() / 2, bundle.getZoomX(), 0);
        assertTrue(bundle.isUpdated());
        surface(view, false);
        controller.pause().stop().destroy();

        // Once the workspace has idled, the bundle's updated flag is false again.
        idle(10);
        assertFalse(bundle.isUpdated());

        // a function that is no longer there leaves the plotter empty, and it still closes
        bundle.setFunctionsToPlot(Collections.singletonList("z"));
        // The bundle now names only z, and the plotter must still get through creating and
        // destroying its surface.
        ActivityController<PlotterActivity> empty = Robolectric.buildActivity(PlotterActivity.class, intent).setup();
        surface((Plotter) empty.get().findViewById(R.id.surfaceView), true);
        surface((Plotter) empty.get().findViewById(R.id.surfaceView), false);
        empty.pause().stop().destroy();
    }

    /** The host creates or destroys the plotter's surface. */
    private static void surface(Plotter view, boolean created) {
        // Robolectric's fake holder keeps the callbacks the Plotter registered, and each one is
        // called as the framework would call it when the surface appears or goes.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            if (created)
                callback.surfaceCreated(view.getHolder());
            else
                callback.surfaceDestroyed(view.getHolder());
    }

    /**
     * Action items are found by a content description that matches the item title, and the first
     * match is clicked, as a finger on the toolbar would.
     */
    private static void clickAction(PlotterActivity plotter, MenuItem item) {
        ArrayList<View> views = new ArrayList<>();
        plotter.findViewById(R.id.toolbar).findViewsWithText(views, item.getTitle(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
    }

    /**
     * Icons are compared by constant state, because getDrawable returns a new Drawable on each
     * call while drawables from one resource share their constant state.
     */
    private static void assertIcon(PlotterActivity plotter, int icon, MenuItem item) {
        assertEquals(plotter.getDrawable(icon).getConstantState(), item.getIcon().getConstantState());
    }

    @Test
    public void addAndDeleteEditors() {
        Editor first = editor(0);
        tapEditor(first);
        type("1");
        Editor added = newLine();
        assertEquals(2, editorCount());
        assertTrue(added.selected());
        assertFalse(first.selected());

        // A tap 2 px below an editor's top edge inserts a selected empty editor above it, which
        // moves first to index 1.
        tap(first, first.getWidth() / 2f, 2);
        assertEquals(3, editorCount());
        assertSame(first, editor(1));
        assertTrue(editor(0).selected());
        // A tap 2 px above the bottom edge inserts a selected editor below it, at index 2.
        tap(first, first.getWidth() / 2f, first.getHeight() - 2);
        assertEquals(4, editorCount());
        assertSame(first, editor(1));
        assertTrue(editor(2).selected());

        // Backspace on the selected empty editor removes it.
        press(ButtonText.backspace);
        assertEquals(3, editorCount());
        tapEditor(first);
        // first holds "1": the first backspace clears the digit and the second removes the now
        // empty editor, leaving added at index 1.
        press(ButtonText.backspace, ButtonText.backspace);
        assertEquals(2, editorCount());
        assertSame(added, editor(1));
        tapEditor(added);
        press(ButtonText.backspace);
        // Backspace brings the count to one editor, and a further backspace keeps it there: the
        // count never drops below 1.
        assertEquals(1, editorCount());
        tapEditor(added);
        press(ButtonText.backspace);
        assertEquals(1, editorCount());
    }

    @Test
    public void dragAndDrop() {
        tapEditor(editor(0));
        type("a=2");
        Editor product = newLine();
        type("a*3");
        assertEquals("6", product.getAnswer());
        Editor assignment = editor(0);

        // The assignment is dropped just above the product's bottom and lands below it. The
        // product then comes before a is assigned, so it loses its answer.
        drag(assignment, product.getBottom() - 5);
        assertFalse(JustMath.isDragging());
        assertSame(product, editor(0));
        assertSame(assignment, editor(1));
        assertNull(product.getAnswer());
        assertEquals("2", assignment.getAnswer());
    }

    @Test
    public void undoRedoAndClearAll() {
        Editor editor = editor(0);
        // Undo with no history still leaves the single editor.
        shadowOf(activity).clickMenuItem(R.id.undo);
        assertEquals(1, editorCount());
        tapEditor(editor);
        type("1+2");
        newLine();
        type("5");
        // Two undos take back the typed 5 and the added line.
        shadowOf(activity).clickMenuItem(R.id.undo);
        shadowOf(activity).clickMenuItem(R.id.undo);
        assertEquals(1, editorCount());
        assertEquals("1+2", editor.getText());
        // Undo goes back one key at a time: "1+2" becomes "1+", which has no answer until redo
        // restores it.
        shadowOf(activity).clickMenuItem(R.id.undo);
        assertEquals("1+", editor.getText());
        assertNull(editor.getAnswer());
        shadowOf(activity).clickMenuItem(R.id.redo);
        assertEquals("1+2", editor.getText());
        assertEquals("3", editor.getAnswer());

        // Clear all can be undone, which brings back both the text and its answer.
        shadowOf(activity).clickMenuItem(R.id.clearAll);
        assertEquals("%empty%", editor(0).getText());
        shadowOf(activity).clickMenuItem(R.id.undo);
        assertEquals("1+2", editor(0).getText());
        assertEquals("3", editor(0).getAnswer());
    }

    @Test
    public void savedWork() {
        tapEditor(editor(0));
        type("a=2");
        newLine();
        type("a+1");
        // A new activity after destroy shows the same editors and answers and keeps the undo
        // history, since undo turns "a+1" back into "a+".
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        assertEquals("a=2", editor(0).getText());
        assertEquals("a+1", editor(1).getText());
        assertEquals("3", editor(1).getAnswer());
        shadowOf(activity).clickMenuItem(R.id.undo);
        assertEquals("a+", editor(1).getText());
    }

    @Test
    public void fullVersionPage() {
        ((ViewPager) activity.findViewById(R.id.workspace_pager)).setCurrentItem(1);
        idle(10);
        // The second workspace page is a FakeWorkspaceFragment, and the menu's undo goes to it as
        // the current workspace.
        assertTrue(workspace() instanceof FakeWorkspaceFragment);
        shadowOf(activity).clickMenuItem(R.id.undo);
        View store = workspace().getView().findViewById(R.id.central_layout);
        // on a device with no store to open the page, the tap does nothing
        shadowOf(activity.getApplication()).checkActivities(true);
        store.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).checkActivities(false);
        // With activity checking off, the tap starts an ACTION_VIEW Intent for the full version's
        // store page.
        store.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=org.ralririx.full", intent.getDataString());
    }

    @Test
    public void tutorial() {
        shadowOf(activity).clickMenuItem(R.id.tutorial);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTutorialActivity.class.getName(), intent.getComponent().getClassName());
        NewTutorialActivity tutorial = Robolectric.buildActivity(NewTutorialActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        Button next = (Button) tutorial.findViewById(R.id.nextButton);
        // Page 0's fragment view holds the first tutorial text as its first child.
        assertEquals(tutorial.getString(R.string.tutorial_00), ((TextView) ((ViewGroup) ((Fragment) adapter.instantiateItem(pager, 0)).getView()).getChildAt(0)).getText().toString());

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // the first page's script plays on its demo workspace; its last steps clear it
        for (int i = 0; i < 330; i++)
            idle(tutorial, 100);
        // After 33 s of script, the indicator underlines page 1 and the demo's third editor holds
        // a*4+b with the answer 11.
        assertUnderlined(tutorial, 1);
        List<Editor> editors = editorsIn(((Fragment) adapter.instantiateItem(pager, 1)).getView());
        assertEquals("a*4+b", editors.get(2).getText());
        assertEquals("11", editors.get(2).getAnswer());
        // Three more seconds of script leave the demo's first editor empty.
        idle(tutorial, 3000);
        assertEquals("%empty%", editorsIn(((Fragment) adapter.instantiateItem(pager, 1)).getView()).get(0).getText());

        // Pages 2 to 4 follow, with the button still reading Next; half a second after each click
        // the underline has moved to the new page.
        for (int page = 2; page < 5; page++) {
            assertEquals(tutorial.getString(R.string.next), next.getText().toString());
            next.performClick();
            idle(tutorial, 500);
            assertUnderlined(tutorial, page);
        }
        assertEquals(4, pager.getCurrentItem());
        // each page keeps its demo workspaces and keyboard to itself
        for (Fragment fragment : tutorial.getSupportFragmentManager().getFragments())
            assertFalse(fragment instanceof WorkspaceFragment || fragment instanceof KeyboardFragment);
        // On the last page the button reads close and finishes the tutorial.
        assertEquals(tutorial.getString(R.string.tutorial_close), next.getText().toString());
        next.performClick();
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Collects editors depth-first, including the given view itself.
     */
    private static List<Editor> editorsIn(View view) {
        List<Editor> editors = new ArrayList<>();
        if (view instanceof Editor)
            editors.add((Editor) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editors.addAll(editorsIn(((ViewGroup) view).getChildAt(i)));
        return editors;
    }

    /** The indicator's underline stands under the page's fifth of the width, and only there. */
    private static void assertUnderlined(NewTutorialActivity tutorial, int page) {
        // The width is split into five, one part per page. The pixel at the center of each fifth,
        // at half height, counts as underlined when it is not 0, that is, not fully transparent.
        Bitmap indicator = draw(tutorial.findViewById(R.id.indicator));
        int fifth = indicator.getWidth() / 5;
        for (int i = 0; i < 5; i++)
            assertEquals(i == page, indicator.getPixel(fifth * i + fifth / 2, indicator.getHeight() / 2) != 0);
    }
}
