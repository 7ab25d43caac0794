/*
 * Plays a scripted tutorial on a live keyboard pager and a pager of mock workspaces by injecting
 * synthesized touch events into the shared frame view. onCreateView builds the handler, both
 * adapters and the touch overlay; reset then schedules this page's script on that handler. The
 * script calls the package-private commands, which work out screen coordinates from view geometry
 * and send down/up events through dispatchEvent. The running flag, set in onResume and cleared in
 * onPause, gates every dispatch, and onCreateView must run before reset or any command.
 */
package org.ralririx.tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ralririx.Editor;
import org.ralririx.JustMath;
import org.ralririx.Logger;
import org.ralririx.R;
import org.ralririx.WorkspaceFragment;
import org.ralririx.keyboard.ButtonText;
import org.ralririx.keyboard.KeyboardAdapter;
import org.ralririx.keyboard.KeyboardFragment;
import org.ralririx.keyboard.KeyboardPager;
import org.ralririx.keyboard.SimpleButton;

public class TutorialFragment extends Fragment {

    private static final String TAG="TutorialFragment";

    ViewPager workspacePager;
    KeyboardAdapter keyboardAdapter;
    KeyboardPager keyboardPager;
    View frame;
    Handler handler;
    /**
     * True between onResume and onPause; the commands check it before working and dispatchEvent
     * checks it again when a delayed step fires.
     */
    boolean running;
    Script script;
    FragmentStatePagerAdapter workspaceAdapter;
    Overlay overlay;
    /**
     * Index read from the arguments in onCreateView and passed to Scripts.get by reset.
     */
    int page;

    @Override
    public void onResume() {
        super.onResume();
        running=true;
    }

    /**
     * Workspace used inside the tutorial: it finds its keyboard through an id passed in its
     * arguments and does not persist state.
     */
    static public class MockWorkspaceFragment extends WorkspaceFragment {
        /**
         * Id of the KeyboardPager, which onCreateView assigns at runtime and passes in through
         * createMock's arguments.
         */
        int keyboardId;
        /**
         * Ignores the editor and delay; it calls findViewById on its own view and then on each
         * ancestor, because the pager sits in the tutorial layout outside the workspace's view.
         */
        @Override
        protected void showKeyboard(Editor e, int delay, boolean show) {
            // walk up the view hierarchy until the keyboard pager is found
            View v=getView();
            KeyboardPager p=null;
            while (v!=null) {
                p=(KeyboardPager)v.findViewById(keyboardId);
                if (p!=null) break;
                v = (View) v.getParent();
            }
            p.showMyKeyboard(show);
        }
        @Override
        protected void saveState(String state) {
            //no state saving in MockWorkspaceFragment
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            keyboardId=getArguments().getInt("keyboardId",0);
        }
        static MockWorkspaceFragment createMock(int keyboardId) {
            MockWorkspaceFragment ret=new MockWorkspaceFragment();
            Bundle args = new Bundle();
            args.putInt("keyboardId", keyboardId);
            ret.setArguments(args);
            return ret;
        }
    }

    /**
     * Converts a fraction of the frame to pixels, e.g. 0.9 of a 1000 px wide frame gives 900.
     */
    private float toX(double x) {
        return (float) (frame.getWidth()*x);
    }
    private float toY(double y) {
        return (float) (frame.getHeight()*y);
    }
    /**
     * Fraction of the keyboard pager's height measured from its top, e.g. 0.5 with top 600 and
     * height 400 gives 800.
     */
    private float toKeyboardY(double y) {
        return (float) (keyboardPager.getTop()+keyboardPager.getHeight()*y);
    }
    //***** the screen is animated simply by dispatching touch events ****************
    private MotionEvent createEvent(float x, float y, int action) {
        return createEvent(x, y, action, true);
    }
    /**
     * Up events are not added to the overlay, so it records only points of contact; animate=false
     * suppresses even those.
     */
    private MotionEvent createEvent(float x, float y, int action, boolean animate) {
        if (action!=MotionEvent.ACTION_UP && animate)
            overlay.addTouchEvent(new TouchEvent(x, y));
        // Down time and event time are both the current uptime and the meta state is 0, so each
        // event stands alone.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }
    private MotionEvent createSwipeEvent(float x, float y, int action, boolean left) {
        if (action!=MotionEvent.ACTION_UP)
            overlay.addTouchEvent(new SwipeEvent(x, y, left));
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }
    /**
     * The frame receives coordinates relative to itself; the event goes back to MotionEvent's pool
     * once delivered.
     */
    private void dispatchEvent(MotionEvent me) {
        if (running) {
            frame.dispatchTouchEvent(me);
            me.recycle();
        }
    }

    /**
     * Empties the current workspace and its undo history so a replay starts from a blank page.
     */
    void clear() {
        WorkspaceFragment workspace = workspace();
        if (workspace != null) {
            workspace.deleteAll();
            workspace.clearUndoStack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag first makes pending handler callbacks do nothing before the script is
        // cancelled; the pending swipe steps are dropped.
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (script != null)
            script.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is a RelativeLayout; applyOverlay relies on that cast.
        View view = inflater.inflate(R.layout.tutorial_fragment, container, false);
        handler = new Handler();
        page = getArguments().getInt("page",0);
        Logger.log(TAG, "onCreateView: "+page);

        TextView description = (TextView)view.findViewById(R.id.description);
        description.setText(getArguments().getString("description"));

        frame=view.findViewById(R.id.frame);
        workspacePager = (ViewPager) view.findViewById(R.id.workspace_pager);
        keyboardAdapter = new KeyboardAdapter(getChildFragmentManager());

        keyboardPager = (KeyboardPager)view.findViewById(R.id.pager);
        // The runtime id comes from the instance's hash code and is handed to both mock workspaces
        // so showKeyboard can find this pager.
        keyboardPager.setId(Math.abs(keyboardPager.hashCode()));
        keyboardPager.setAdapter(keyboardAdapter);

        workspacePager.setId(Math.abs(workspacePager.hashCode()));
        keyboardPager.setAttachedTo(workspacePager);
        // The keyboard starts on its second page; reset restores this before each replay.
        keyboardPager.setCurrentItem(1);
        // Two mock fragments are built once and getItem returns the same instances, both pointing
        // at this fragment's keyboard pager.
        workspaceAdapter=new FragmentStatePagerAdapter(getChildFragmentManager()) {
            MockWorkspaceFragment[] fragments={
                    MockWorkspaceFragment.createMock(keyboardPager.getId()),
                    MockWorkspaceFragment.createMock(keyboardPager.getId())
            };
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public MockWorkspaceFragment getItem(int position) {
                return fragments[position];
            }
        };
        workspacePager.setAdapter(workspaceAdapter);

        // Key presses on the real keyboard are routed to whichever workspace page is current.
        keyboardAdapter.setOnPressListener(bt->workspace().onButtonPress(bt));
        // The overlay is added after the pagers, below the description, where it shows the
        // recorded touch points.
        overlay=applyOverlay((RelativeLayout)view);

        return view;
    }

    //*** SCRIPTING SECTION ****************************************************************

    public void reset() {
        // Clearing and cancelling before scheduling keeps an old script's steps from interleaving
        // with the new one on the same handler.
        clear();
        if (script != null)
            script.cancel();
        keyboardPager.setCurrentItem(1);
        // Scripts.get gives the script for this page; it receives this fragment and the handler to
        // post its commands on.
        script = Scripts.get(page);
        script.schedule(this, handler);
    }

    public void cancel() {
        clear();
        if (script != null)
            script.cancel();
    }

    //* commands written into the script
    void pressKey(ButtonText key) {
        // Searches the current keypad's bottom_panel two levels deep (LinearLayout rows, then
        // SimpleButton children) for the button whose text is the same instance as key; if none
        // matches, nothing is sent.
        if (running) {
            KeyboardFragment currentKeypad = keyboardAdapter.instantiateItem(keyboardPager,keyboardPager.getCurrentItem());
            LinearLayout bottomPanel = (LinearLayout) currentKeypad.getView().findViewById(R.id.bottom_panel);
            float x = 0f;
            float y = 0f;
            for (int i = 0; i < bottomPanel.getChildCount(); i++) {
                View lineview = bottomPanel.getChildAt(i);
                if (lineview instanceof LinearLayout) {
                    LinearLayout line = (LinearLayout)lineview;
                    for (int j = 0; j < line.getChildCount(); j++) {
                        View buttonview = line.getChildAt(j);
                        if (buttonview instanceof SimpleButton) {
                            SimpleButton button = (SimpleButton) buttonview;
                            if (button.getButtonText() == key) {
                                // x is the button centre within its row with no row or pager left
                                // offset; y adds row top and pager top, e.g. button top 0, height
                                // 60, row top 120, pager top 900 gives y = 30+120+900 = 1050.
                                x += button.getLeft() + button.getWidth() / 2f;
                                y += button.getTop() + button.getHeight() / 2f;
                                y += line.getTop();
                                y += keyboardPager.getTop();
                                // Down and up are sent back to back, producing a tap.
                                dispatchEvent(createEvent(x, y, MotionEvent.ACTION_DOWN));
                                dispatchEvent(createEvent(x, y, MotionEvent.ACTION_UP));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Hides the keyboard by calling the workspace directly rather than by touch, and does not
     * check running.
     */
    void hideKeyboard() {
        workspace().showKeyboard(null, 0, false);
    }
    /**
     * Posts ten steps 20 ms apart (20 to 200 ms) at mid keyboard height: down at 0.9 of the frame
     * width, moves down to 0.1 in steps of 0.1, then up.
     */
    void swipeKeyboardRight(int page) {
        if (running) {
            int t = 0;
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.9f), toKeyboardY(0.5f), MotionEvent.ACTION_DOWN, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.80f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.70f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.60f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.50f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.40f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.30f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.20f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.10f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, true)), t += 20);
            handler.postDelayed(() -> {
                dispatchEvent(createSwipeEvent(toX(0.10f), toKeyboardY(0.5f), MotionEvent.ACTION_UP, true));
                // After the gesture the pager is set to the given page explicitly, whatever the
                // swipe itself did; this parameter shadows the page field.
                keyboardPager.setCurrentItem(page);
            }, t += 20);
        }
    }
    /**
     * Mirror of swipeKeyboardRight: the finger travels from 0.1 to 0.9 of the width over the same
     * 200 ms, and the overlay marks are made with left=false.
     */
    void swipeKeyboardLeft(int page) {
        if (running) {
            int t = 0;
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.1f), toKeyboardY(0.5f), MotionEvent.ACTION_DOWN, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.20f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.30f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.40f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.50f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.60f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.70f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.80f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> dispatchEvent(createSwipeEvent(toX(0.900f), toKeyboardY(0.5f), MotionEvent.ACTION_MOVE, false)), t += 20);
            handler.postDelayed(() -> {
                dispatchEvent(createSwipeEvent(toX(0.900f), toKeyboardY(0.5f), MotionEvent.ACTION_UP, false));
                keyboardPager.setCurrentItem(page);
            }, t += 20);
        }
    }
    void touchEditor(int n) {
        if (running) {
            // n is the editor index in the workspace's solver.
            Editor e = workspace().getSolver().getEditor(n);
            float y = e.getTop() + e.getHeight() / 2f;
            y += workspacePager.getTop();
            // Taps the editor's centre; x takes only half its width, and y adds the workspace
            // pager's top to reach frame coordinates.
            float x = e.getWidth() / 2f;
            dispatchEvent(createEvent(x, y, MotionEvent.ACTION_DOWN));
            dispatchEvent(createEvent(x, y, MotionEvent.ACTION_UP));
        }
    }
    void doubleTouchEditor(int n) {
        if (running) {
            Editor e = workspace().getSolver().getEditor(n);
            float y = e.getTop() + e.getHeight() / 2f;
            y += workspacePager.getTop();
            float x = e.getWidth() / 2f;
            dispatchEvent(createEvent(x, y, MotionEvent.ACTION_DOWN));
            dispatchEvent(createEvent(x, y, MotionEvent.ACTION_UP));
            // The second tap is offset by JustMath.dp2px(10) along x and follows the first with no
            // delay.
            dispatchEvent(createEvent(x+JustMath.dp2px(10), y, MotionEvent.ACTION_DOWN));
            dispatchEvent(createEvent(x+JustMath.dp2px(10), y, MotionEvent.ACTION_UP));
        }
    }
    void touchToCreateEditor() {
        if (running) {
            WorkspaceFragment workspace = workspace();
            View wsview = workspace.getView();
            // The tap target is the workspace's label for adding a new line, hit at its centre the
            // same way as touchEditor.
            View label = wsview.findViewById(R.id.labelTapToAddNewLine);
            float y = label.getTop() + label.getHeight() / 2f;
            y += workspacePager.getTop();
            float x = label.getWidth() / 2f;
            dispatchEvent(createEvent(x, y, MotionEvent.ACTION_DOWN));
            dispatchEvent(createEvent(x, y, MotionEvent.ACTION_UP));
        }
    }
    //*** PRIVATE METHODS ***********************************
    private MockWorkspaceFragment workspace() {
        // The current page's fragment is always cast to the mock type. This holds because
        // workspaceAdapter only ever supplies MockWorkspaceFragment.
        return ((MockWorkspaceFragment)workspaceAdapter.instantiateItem(workspacePager, workspacePager.getCurrentItem()));
    }
    /**
     * The parameter is the inflated root layout and shadows the frame field; the overlay fills the
     * space below the description.
     */
    private Overlay applyOverlay(RelativeLayout frame) {
        Overlay o=new Overlay(getActivity());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.description);
        frame.addView(o, lp);
        return o;
    }

    //**boilerplate code ******************************************
    public static TutorialFragment create(int page, String description) {
        // Both values are read back in onCreateView: page selects the script and description fills
        // the text view.
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("description", description);
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
