/*
 * Implements a slide-out side menu as a horizontal scroll view whose single inner row holds the
 * menu first and then the main screen, each later page as wide as the display. Scroll offset 0
 * shows the menu, and the left edge of the second child is the closed position. Touch
 * interception, a fling detector, a tap-to-close check and key handling all move between these two
 * offsets through open and close. The shared opened flag records which one is the target. A
 * registered listener receives the opening progress on each scroll change.
 */
package org.ralririx.plot;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class SideMenu extends HorizontalScrollView {
    final static String TAG = "SideMenu";
    private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * Minimum horizontal fling speed, as GestureDetector reports it in pixels per second, that
     * opens or closes the menu.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    /**
     * Tracks the target state rather than the settled one: it is set as soon as a scroll starts,
     * and set to true on an edge touch before any scrolling.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);
    private Context context;
    private GestureDetector mGestureDetector;
    private LinearLayout layout;
    private int width;
    private float swipeZone;
    /**
     * Raw screen point of a down touch on the visible main-screen strip while open; it is cleared
     * when the finger drifts too far, so a release with it still set counts as a tap.
     */
    private volatile PointF touch;
    private OpeningListener listener;

    public SideMenu(Context context) {
        super(context);
        init(context);
    }

    public SideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (listener == null)
            return;
        // Progress is 1 minus the offset as a fraction of the closed position, e.g. closed
        // position 600 and x 150 give 0.75; offsets outside 0..w are not reported.
        float w = getMainScreenPosition();
        if (x > w || x < 0)
            return;
        listener.onStateChanged(1 - x / w);
    }

    public void setOpeningListener(OpeningListener listener) {
        this.listener = listener;
    }

    public static interface OpeningListener {
        /**
         * @param progress opening progress in interval [0,1], where 0 means closed
         */
        public void onStateChanged(float progress);
    }

    private void init(Context context) {
        this.context = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        // Width of the left-edge grab zone and the tap tolerance, e.g. 27 px on a 1080 by 1920
        // display.
        swipeZone = Math.min(dm.widthPixels, dm.heightPixels) / 40f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            setOverScrollMode(OVER_SCROLL_NEVER);

        layout = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Skipped while the row is empty.
                if (getChildCount() < 1)
                    return;
                // Posted so the scroll runs after the layout pass that reported the new size.
                SideMenu.this.post(new Runnable() {
                    @Override
                    public void run() {

                        // After a size change the view is jumped back to the closed position, and
                        // the state is reset to match.
                        SideMenu.this.scrollTo(getMainScreenPosition(), 0);
                        opened.set(false);
                    }
                });
            }
        };

        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Calls super.addView directly, because this class's addView overrides send children into
        // this row instead.
        super.addView(layout, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                try {
                    if (e1 == null || e2 == null)
                        return false;
                    // Negative velocity is a leftward fling, which hides the menu, and a fast
                    // rightward fling reveals it; slower flings fall through to the snap logic.
                    if (-velocityX > SWIPE_THRESHOLD_VELOCITY) {
                        close();
                        opened.set(false);
                        return true;
                    } else if (velocityX > SWIPE_THRESHOLD_VELOCITY) {
                        opened.set(true);
                        open();
                        return true;
                    }
                } catch (Exception e) {
                    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                    e.printStackTrace();
                }
                return false;
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // A down touch on the part of the main screen still visible while open starts a
                // possible tap-to-close.
                if (event.getAction() == MotionEvent.ACTION_DOWN && opened.get() && event.getRawX() > getMainScreenPosition()) {
                    touch = new PointF(event.getRawX(), event.getRawY());
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE && touch != null) {
                    // Moving more than swipeZone along either axis from the down point turns the
                    // gesture into a drag and drops the tap.
                    if (event.getRawX() < touch.x && event.getRawX() + swipeZone < touch.x)
                        touch = null;
                    else if (event.getRawX() > touch.x && event.getRawX() - swipeZone > touch.x)
                        touch = null;
                    else if (event.getRawY() < touch.y && event.getRawY() + swipeZone < touch.y)
                        touch = null;
                    else if (event.getRawY() > touch.y && event.getRawY() - swipeZone > touch.y)
                        touch = null;
                }

                // A release that stayed within the tolerance closes the menu and consumes the
                // event.
                if (event.getAction() == MotionEvent.ACTION_UP && touch != null) {
                    touch = null;
                    SideMenu.this.close();
                    return true;
                } else if (!mGestureDetector.onTouchEvent(event)) {
                    // Runs only when the detector saw no fling and opened is set, which includes a
                    // drag started from the left edge.
                    if (opened.get() && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        // snap to whichever position is closer
                        int scrollX = SideMenu.this.getScrollX();
                        int destinationX = 0;
                        // Closes if the offset is nearer the closed position than 0, e.g. with the
                        // closed position at 600, scrollX 400 gives 200 < 400 and closes, while
                        // scrollX 200 gives 400 > 200 and opens.
                        if (Math.abs(scrollX - getMainScreenPosition()) < scrollX) {
                            destinationX = getMainScreenPosition();
                        }

                        smoothScrollTo(destinationX, 0);
                        opened.set(destinationX == 0);
                        result = true;
                    }
                } else {
                    result = true;
                }
                return result;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!opened.get()) {
            // While closed, only a down touch within swipeZone of the left screen edge is taken.
            // Opened is set at once so the rest of that drag reaches the snap logic; all other
            // touches go to the children.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !(ev.getRawX() > swipeZone)) {
                opened.set(true);
                return true;
            }
            return false;
        } else if (ev.getRawX() > getMainScreenPosition()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private int getMainScreenPosition() {
        // Needs at least two children in the row; this left offset is the scroll position at which
        // the menu is hidden.
        return layout.getChildAt(1).getLeft();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Each child goes into the inner row, since the scroll view itself keeps only that row.
        wrapChild(child, index, params);
    }

    private void wrapChild(View child, int index, ViewGroup.LayoutParams params) {
        // The first child is the menu and keeps its own params; each later child gets a wrapper as
        // wide as the display width measured in init.
        if (layout.getChildCount() == 0)
            layout.addView(child, index, params);
        else {
            LinearLayout wrapper = new LinearLayout(context);
            ViewGroup.LayoutParams wrapperParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            wrapper.addView(child, params);
            layout.addView(wrapper, index, wrapperParams);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu opens a closed menu, Menu or Back closes an open one, and any other key keeps the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && !opened.get()) {
            open();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) && opened.get()) {
            close();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void open() {
        // The flag is set when the animated scroll starts, not when it ends.
        smoothScrollTo(0, 0);
        opened.set(true);
    }

    private void close() {
        smoothScrollTo(getMainScreenPosition(), 0);
        opened.set(false);
    }

    public void toggle() {
        if (opened.get())
            close();
        else
            open();
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Routes through the indexed overload so two-argument adds are wrapped too; index -1
        // appends.
        addView(child, -1, params);
    }
}
