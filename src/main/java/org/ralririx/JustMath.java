package org.ralririx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.wizzardo.tools.collections.CollectionTools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import org.ralririx.keyboard.KeyboardAdapter;
import org.ralririx.keyboard.KeyboardPager;
import org.ralririx.plot.PlotterActivity;
import org.ralririx.plot.PlotterBundle;
import org.ralririx.tutorial.NewTutorialActivity;
import org.ralririx.view.ListenableScrollView;

/**
 * The workspace screen: a pager of workspaces with the on-screen keyboard below it. Its statics
 * are the state that editors, nodes, the solver and the plotter share, so onCreate sets them
 * before any view is built.
 */
public class JustMath extends ActionBarActivity {
    /**
     * An assignment "name = expression"; "==", a function header and "l[r] = ..." do not match.
     */
    public static Pattern field = Pattern.compile("^([a-zA-Z_]\\w*)\\s*=(?!=)\\s*");
    /**
     * A definition "name(a, b) = body"; group 2 is the bracketed list of argument names.
     */
    public static Pattern function = Pattern.compile("^([a-zA-Z_]\\w*)\\s*(\\(\\s*[a-zA-Z_]\\w*(?:\\s*,\\s*[a-zA-Z_]\\w*)*\\s*\\))\\s*=(?!=)\\s*");
    /**
     * True when the whole text is only a function header and "=", such as "y(x)=".
     */
    public static CollectionTools.Closure<Boolean, String> functionMatches = s -> function.matcher(s).matches();
    /**
     * The lookbehind stops "asin(" matching as "sin(" and keeps an already written "Math.sin("
     * from becoming "Math.Math.sin(", so running this twice changes nothing.
     */
    private static Pattern math = Pattern.compile("(?<![\\w.])(sin|cos|tan|asin|acos|atan|sqrt|abs|pow|toRadians|toDegrees)\\(");
    /**
     * ln is the natural logarithm, so it becomes Math.log, while lg becomes Math.log10.
     */
    private static Pattern ln = Pattern.compile("(?<![\\w.])ln\\(");
    private static Pattern lg = Pattern.compile("(?<![\\w.])lg\\(");
    public static Typeface font = Typeface.DEFAULT;

    private static Resources resources;
    private static SharedPreferences preferences;
    private static Handler handler;
    private static ViewPager workspacePager;
    private static WorkspaceAdapter workspaceAdapter;
    private static KeyboardPager keyboardPager;
    private static RelativeLayout overlay;
    private static Editor draggable;
    private static PlotterBundle plotterBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are set before super.onCreate, which may re-create saved fragments that read these
        // statics.
        resources = getResources();
        preferences = getSharedPreferences("workspace", MODE_PRIVATE);
        handler = new Handler();
        // The statics outlive the activity, and a drag left over from an earlier instance would
        // take every touch in dispatchTouchEvent.
        draggable = null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        overlay = (RelativeLayout) findViewById(R.id.overlay);
        workspacePager = (ViewPager) findViewById(R.id.workspace_pager);
        workspaceAdapter = new WorkspaceAdapter(getSupportFragmentManager());
        workspacePager.setAdapter(workspaceAdapter);

        KeyboardAdapter keyboardAdapter = new KeyboardAdapter(getSupportFragmentManager());
        // The workspace is looked up on each press, so keys act on whichever workspace page is on
        // screen.
        keyboardAdapter.setOnPressListener(bt -> workspace().onButtonPress(bt));
        keyboardAdapter.setOnLongPressListener(bt -> workspace().onLongButtonPress(bt));
        keyboardPager = (KeyboardPager) findViewById(R.id.pager);
        keyboardPager.setAdapter(keyboardAdapter);
        keyboardPager.setAttachedTo(workspacePager);
        // The keyboard shows page 1 first, not page 0.
        keyboardPager.setCurrentItem(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.undo:
                workspace().undo();
                return true;
            case R.id.redo:
                workspace().redo();
                return true;
            case R.id.clearAll:
                workspace().deleteAll();
                return true;
            case R.id.tutorial:
                startActivity(new Intent(this, NewTutorialActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While an editor is dragged it follows the finger in the overlay, and the workspace makes
     * room for it and takes it on release. y is in the workspace list's coordinates.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (draggable == null)
            return super.dispatchTouchEvent(ev);

        int[] location = new int[2];
        overlay.getLocationInWindow(location);
        // ev is in window coordinates; subtracting the overlay's top gives y inside the overlay.
        int y = (int) ev.getY() - location[1];
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) draggable.getLayoutParams();
        // Subtracting the grab offset keeps the point where the finger took the editor under the
        // finger.
        params.topMargin = y - draggable.getOffsetY();
        draggable.setLayoutParams(params);

        // Adding the scroll turns the overlay y into the y of the scrolled workspace list.
        y += workspace().getScroll();
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            workspace().drag(draggable, y);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // The drag is cleared before drop, so isDragging() is already false while drop runs,
            // and even if drop throws, later touches reach the views again.
            Editor editor = draggable;
            draggable = null;
            workspace().drop(editor, y);
        }
        // Every event is consumed during a drag, so no view below reacts to the finger.
        return true;
    }

    /**
     * Writes what the keys and nodes give as calls of java.lang.Math; user functions and the
     * solver's built-ins (ctg, arcctg, log) stay as they are.
     */
    public static String addMath(String s) {
        // For example, "sin(" becomes "Math.sin(", but "mysin(" and "x.sin(" stay as they are.
        s = math.matcher(s).replaceAll("Math.$1(");
        s = ln.matcher(s).replaceAll("Math.log(");
        return lg.matcher(s).replaceAll("Math.log10(");
    }

    /**
     * The answer text: five significant digits but the whole integer part, at most 5 decimals and
     * no trailing zeros. 3.0 gives "3", 1/3 "0.33333", and a root found as 2.9999943 "3".
     */
    public static String format(float f) {
        // The BigDecimal constructor throws NumberFormatException on NaN and infinities, so these
        // come out as "NaN", "Infinity" or "-Infinity".
        if (Float.isNaN(f) || Float.isInfinite(f))
            return String.valueOf(f);
        // This is the float's exact binary value: 0.1f becomes 0.100000001490116..., so it must be
        // rounded.
        BigDecimal d = new BigDecimal(f);
        // precision minus scale is the number of integer digits. 123.456 has 3, giving 2 decimals
        // and "123.46". 123456.7 has 6, giving 0 decimals. 0.0333 has -1, capped to 5 decimals,
        // giving "0.03333".
        int decimals = Math.max(0, Math.min(5, 5 - (d.precision() - d.scale())));
        // toPlainString follows stripTrailingZeros because 30 stripped is 3E+1, which would
        // otherwise print in exponent form.
        return d.setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * A size in dp, in pixels.
     */
    public static float dp2px(float dp) {
        // With a density of 2, 16 dp is 32 px. This needs onCreate to have set the resources.
        return dp * displayMetrics().density;
    }

    public static Resources resources() {
        return resources;
    }

    public static DisplayMetrics displayMetrics() {
        return resources.getDisplayMetrics();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Shows the keyboard and, once it is up, scrolls the editor into view after delay ms; or hides
     * it.
     */
    public static void showKeyboard(boolean show, Editor editor, ListenableScrollView scrollView, int delay) {
        // The scroll waits for the keyboard to be up, so the editor is scrolled into the space
        // left above the keyboard.
        if (show)
            keyboardPager.setOnShow(() -> handler.postDelayed(() -> scrollView.scrollTo(editor), delay));
        keyboardPager.showMyKeyboard(show);
    }

    public static void showMyKeyboard(boolean show) {
        keyboardPager.showMyKeyboard(show);
    }

    public static WorkspaceFragment workspace() {
        // This is the fragment of the page on screen; keys and menu items act on it, and the
        // second page may be a FakeWorkspaceFragment.
        return workspaceAdapter.instantiateItem(workspacePager, workspacePager.getCurrentItem());
    }

    public static RelativeLayout getOverlay() {
        return overlay;
    }

    public static void setDraggable(Editor editor) {
        // Once this is set, dispatchTouchEvent routes every touch to the drag until the finger
        // lifts.
        draggable = editor;
    }

    public static boolean isDragging() {
        return draggable != null;
    }

    public static void openPlotter(Editor editor) {
        // The bundle travels in a static because the intent carries no extras, and PlotterActivity
        // reads it back through getPlotterBundle.
        plotterBundle = editor.getPlotterBundle();
        editor.getContext().startActivity(new Intent(editor.getContext(), PlotterActivity.class));
    }

    public static PlotterBundle getPlotterBundle() {
        return plotterBundle;
    }
}
