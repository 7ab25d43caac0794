package org.ralririx;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.ralririx.keyboard.ButtonText;
import org.ralririx.keyboard.KeyboardAdapter;
import org.ralririx.keyboard.KeyboardPager;
import org.ralririx.keyboard.SimpleButton;
import org.ralririx.node.Node;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Helpers that drive the app as a user does: MainActivity started, editors tapped and keys
 * touched on the keyboard's current page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private long lastEditorTap;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This runs what onCreate posted and draws once, so views have sizes and positions before
        // the first tap.
        idle(0);
    }

    /** Lets the clock run, then draws a frame of the window, as the screen does. */
    protected void idle(long millis) {
        idle(activity, millis);
    }

    protected static void idle(Activity activity, long millis) {
        // Drawing after the clock runs brings node positions and pixels up to date, because
        // tapNode and errorMarked read them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        draw(activity.getWindow().getDecorView());
    }

    protected WorkspaceFragment workspace() {
        return JustMath.workspace();
    }

    protected Editor editor(int i) {
        return workspace().getSolver().getEditor(i);
    }

    protected KeyboardPager keyboardPager() {
        return (KeyboardPager) activity.findViewById(R.id.pager);
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(10);
    }

    protected static Bitmap draw(View view) {
        // createBitmap throws on a zero width or height, which a view not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected void tapEditor(Editor editor) {
        tapEditor(editor, editor.getWidth() / 2f, editor.getHeight() / 2f);
    }

    /** Taps the node as it is drawn. */
    protected void tapNode(Editor editor, Node node) {
        tapEditor(editor, node.point.x - 1, node.point.y);
    }

    /** Taps on editors come apart, so that none is taken for a double tap. */
    private void tapEditor(Editor editor, float x, float y) {
        // The wait is 450 ms of real time since the last editor tap; idle() advances only the
        // looper clock, not this one.
        long wait = lastEditorTap + 450 - System.currentTimeMillis();
        try {
            Thread.sleep(Math.max(0, wait));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        tap(editor, x, y);
        lastEditorTap = System.currentTimeMillis();
    }

    protected void page(int page) {
        keyboardPager().setCurrentItem(page, false);
        idle(50);
    }

    /** A finger swipe across the keyboard, to the next page (left) or the previous one. */
    protected void swipe(boolean left) {
        KeyboardPager pager = keyboardPager();
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (left ? 0.8f : 0.2f), to = pager.getWidth() * (left ? 0.2f : 0.8f);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(500);
    }

    /** Touches the keys, swiping to the page that has each one. */
    protected void press(ButtonText... keys) {
        for (ButtonText key : keys) {
            SimpleButton button = button(key);
            // (1, 1) is just inside the key's top-left corner.
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            touch(button, MotionEvent.ACTION_UP, 1, 1);
            idle(10);
        }
    }

    /** Types the text key by key: "*" is the multiply key and "(" the brackets key. */
    protected void type(String text) {
        // Other characters go to ButtonText.get, so each must be the text of a key.
        for (char c : text.toCharArray())
            press(c == '*' ? ButtonText.multiply : c == '(' ? ButtonText.brackets : ButtonText.get(String.valueOf(c)));
    }

    protected SimpleButton button(ButtonText key) {
        KeyboardPager pager = keyboardPager();
        // i = -1 first looks on the current page without switching pages, then pages 0 to 3 are
        // tried in turn.
        for (int i = -1; i < 4; i++) {
            if (i >= 0)
                page(i);
            View page = ((KeyboardAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem()).getView();
            SimpleButton button = find((ViewGroup) page, key);
            if (button != null)
                return button;
        }
        throw new AssertionError(key + " is on no page");
    }

    protected int editorCount() {
        // The list holds the editors and one more child, the label that adds a line.
        return ((LinearLayout) workspace().getView().findViewById(R.id.list)).getChildCount() - 1;
    }

    /** A long press lifts the editor, the finger moves down to y in the list and lets go. */
    protected void drag(Editor editor, int y) {
        touch(editor, MotionEvent.ACTION_DOWN, 20, 20);
        // Waiting past the long-press timeout lifts the editor into the overlay.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        assertSame(JustMath.getOverlay(), editor.getParent());

        int[] overlay = new int[2];
        JustMath.getOverlay().getLocationInWindow(overlay);
        View window = activity.getWindow().getDecorView();
        // Moves go in 10 px steps and are sent to the decor view, which hands them to the
        // activity. The overlay's window top is added because JustMath.dispatchTouchEvent
        // subtracts it.
        for (int move = editor.getTop() + 20; move < y; move += 10) {
            touch(window, MotionEvent.ACTION_MOVE, 20, overlay[1] + move);
            idle(10);
        }
        touch(window, MotionEvent.ACTION_UP, 20, overlay[1] + y);
        idle(10);
    }

    /** The red mark at the left of an editor that is not selected. */
    protected boolean errorMarked(Editor editor) {
        Bitmap bitmap = draw(editor);
        // The pixel at x = 1, halfway down, is compared with the error colour.
        return bitmap.getPixel(1, bitmap.getHeight() / 2) == activity.getResources().getColor(R.color.error);
    }

    /** Taps the label under the editors and gives the editor it adds. */
    protected Editor newLine() {
        View label = workspace().getView().findViewById(R.id.labelTapToAddNewLine);
        tap(label, label.getWidth() / 2f, label.getHeight() / 2f);
        return workspace().getView(-1);
    }

    private static SimpleButton find(ViewGroup group, ButtonText key) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SimpleButton && ((SimpleButton) child).getButtonText() == key)
                return (SimpleButton) child;
            if (child instanceof ViewGroup) {
                SimpleButton found = find((ViewGroup) child, key);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
