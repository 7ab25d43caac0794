/*
 * Hosts one page of stacked math editors in a scrollable LinearLayout whose last child is the
 * tap-to-add label, keeping editors both in layout order and chained through prev/next links.
 * Keypresses, edge taps and label taps edit, insert and delete editors, and changes are pushed
 * onto an UndoStack that undo and redo replay, recursing through runs of related entries. Dragging
 * opens a gap with top margins, and dropping relinks and reinserts the editor. The Solver
 * serializes the editors as JSON, which is kept in the instance Bundle and in per-page
 * SharedPreferences. init must build the layout, solver and listeners before restore runs.
 */
package org.ralririx;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.wizzardo.tools.json.JsonArray;
import com.wizzardo.tools.json.JsonTools;

import org.ralririx.keyboard.ButtonText;
import org.ralririx.view.Draggable;
import org.ralririx.view.ListenableScrollView;

public class WorkspaceFragment extends Fragment {
    private static final String TAG = "WorkspaceFragment";

    private View view;
    private Solver solver;
    private ListenableScrollView scrollView;
    /**
     * Receives key input; at most one editor is marked selected, since selectEditor clears the
     * flag on the previous one.
     */
    private Editor selectedEditor;
    private View.OnClickListener onTopEdgeClickListener, onBottomEdgeClickListener;
    /**
     * Holds the editors followed by the tap-to-add label, so editor indexes run from 0 to
     * getChildCount() - 2.
     */
    private LinearLayout ll;
    private UndoStack undoStack = new UndoStack();
    private int page;

    public WorkspaceFragment() {
    }

    protected void showKeyboard(Editor editor, int delay) {
        showKeyboard(editor, delay, true);
    }

    protected void showKeyboard(Editor editor, int delay, boolean show) {
        JustMath.showKeyboard(show, editor, scrollView, delay);
    }

    public void clearUndoStack() {
        undoStack.clear();
    }

    /**
     * A button with a null out value is treated as backspace; up and newLine get their own editor
     * calls, and any other button inserts its text at the cursor.
     */
    public void onButtonPress(ButtonText bt) {
        Logger.log(TAG, "onButtonPress: " + bt);
        if (editor() != null) {
            if (bt.out != null) {
                if (bt == ButtonText.up) {
                    editor().selectParent();
                } else if (bt == ButtonText.newLine) {
                    editor().appendNewLine();
                } else {
                    editor().append(bt.out);
                }
            } else {
                editor().backspace();
            }
        }
    }

    /**
     * Only a long backspace is consumed: it replaces the selected editor's content with the
     * "%empty%" placeholder and re-solves without recording an undo entry. Returning false lets
     * the caller handle every other button.
     */
    public boolean onLongButtonPress(ButtonText bt) {
        boolean handled = true;
        Logger.log(TAG, "onLongButtonPress: " + bt);
        if (editor() != null && bt == ButtonText.backspace) {
            editor().setExpression("%empty%");
            getSolver().checkAndSolve();
            editor().setSelected(true);
            editor().invalidate();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Reads the page's saved editor JSON and undo JSON from preferences into the arguments, under
     * the same "editors" and "undo" keys that doSaveInstanceState writes, so init can read either
     * bundle the same way.
     */
    public static WorkspaceFragment create(int page) {
        Bundle bundle = new Bundle();
        String editors = JustMath.getPreferences().getString("workspace.page." + page + ".state", null);
        String undo = JustMath.getPreferences().getString("workspace.page." + page + ".undo", null);
        bundle.putString("editors", editors);
        bundle.putString("undo", undo);
        bundle.putInt("page", page);
        Logger.log("restoring (" + page + "): " + editors);
        Logger.log("restoring undo (" + page + "): " + undo);

        WorkspaceFragment fragment = new WorkspaceFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.workspace, container, false);
        // The page number comes from the arguments even when a saved instance state is used,
        // because doSaveInstanceState does not store it.
        page = getArguments().getInt("page");
        if (savedInstanceState != null) {
            init(savedInstanceState);
        } else {
            init(getArguments());
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        doSaveInstanceState(outState);
    }

    protected void doSaveInstanceState(Bundle outState) {
        outState.putString("editors", toJsonString());
        outState.putString("undo", JsonTools.serialize(undoStack));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists on every pause so the next create(page) can rebuild the page from preferences.
        saveState(toJsonString());
    }

    protected void saveState(String state) {
        Logger.log("saving (" + page + "): " + state);
        Logger.log("saving undo (" + page + "): " + JsonTools.serialize(undoStack));
        SharedPreferences.Editor preferences = JustMath.getPreferences().edit();
        preferences.putString("workspace.page." + page + ".state", state);
        preferences.putString("workspace.page." + page + ".undo", JsonTools.serialize(undoStack));
        // commit writes synchronously, so the state is on disk before the pause finishes.
        preferences.commit();
    }

    /**
     * Records the editor's current content under its layout index; the same state is attached to
     * crash reports as custom keys per page.
     */
    public void addToStack(Editor editor) {
        undoStack.put(ll.indexOfChild(editor), editor);
        Crashlytics.setString("undostack." + page, undoStack.toString());
        Crashlytics.setString("editors." + page, toJsonString());
    }

    public void deleteAll() {
        deleteAll(true);
    }

    /**
     * Snapshots the whole page as JSON before clearing, so a DELETE_ALL undo can hand it back to
     * restore. Redo passes false so replaying does not push a second entry.
     */
    private void deleteAll(boolean putToStack) {
        Editor editor;
        if (ll != null) {

            if (putToStack) {
                String s = toJsonString();
                undoStack.putClear(s);
            }

            // Removes at index 1 until only the first editor (index 0) and the label remain, e.g.
            // 4 editors plus label (5 children) takes three removals.
            while (ll.getChildCount() > 2) {
                ll.removeViewAt(1);
            }

            editor = solver.getEditor(0);
            editor.setExpression("");
            // The surviving editor is the whole chain, so both of its links are cleared.
            editor.prev(null);
            editor.next(null);
            selectEditor(editor);
            editor.select(editor.getSelectedNode());
            solver.checkAndSolve();

            if (putToStack) addToStack(editor);
        }
    }

    /**
     * Replays the newest entry in reverse. Structural entries recurse into the previous entry
     * unless that entry is itself a create or delete, so a structural change and the edits
     * recorded with it are reverted together. ATTACHED always recurses, so a drag, recorded as a
     * detach followed by an attach, is undone in one call. checkAndSolve runs once per recursion
     * level.
     */
    void undo() {
        UndoStack.Item item = undoStack.undo();
        if (item != null) {
            Logger.log("undo: " + item);
            switch (item.getType()) {
                case EXPRESSION: {
                    Editor editor = solver.getEditor(item.getEditorIndex());
                    editor.setExpression(item.getExpression());
                    editor.select(item.getPath());
                    selectEditor(editor);
                    break;
                }
                case CREATE:
                    deleteEditor(item.getEditorIndex());
                    if (!undoStack.isPreviousCreateOrDelete())
                        undo();
                    break;
                case DELETE:
                    // The editor is recreated empty and unselected; its content comes back from
                    // the entries undone by the recursive call.
                    createAndAddEditor(item.getEditorIndex(), false);
                    if (!undoStack.isPreviousCreateOrDelete())
                        undo();
                    break;
                case DELETE_ALL:
                    restore(item.getExpression());
                    if (!undoStack.isPreviousCreateOrDelete())
                        undo();
                    break;
                case ATTACHED:
                    deleteEditor(item.getEditorIndex());
                    undo();
                    break;
                case DEATTACHED: {
                    createAndAddEditor(item.getEditorIndex(), false);
                    Editor editor = solver.getEditor(item.getEditorIndex());
                    editor.setExpression(item.getExpression());
                    if (item.getPath() != null) {
                        editor.select(item.getPath());
                        selectEditor(editor);
                    }
                    if (!undoStack.isPreviousCreateOrDelete())
                        undo();
                    break;
                }
            }
            solver.checkAndSolve();
        }
    }

    /**
     * Mirror of undo: each type performs the opposite action and recursion runs toward newer
     * entries, with DEATTACHED always recursing so a drag is redone in one call.
     */
    void redo() {
        UndoStack.Item item = undoStack.redo();
        if (item != null) {
            Logger.log("redo: " + item);
            switch (item.getType()) {
                case EXPRESSION: {
                    Editor editor = solver.getEditor(item.getEditorIndex());
                    editor.setExpression(item.getExpression());
                    editor.select(item.getPath());
                    selectEditor(editor);
                    break;
                }
                case CREATE:
                    createAndAddEditor(item.getEditorIndex(), false);
                    if (!undoStack.isNextCreateOrDelete())
                        redo();
                    break;
                case DELETE:
                    deleteEditor(item.getEditorIndex());
                    if (!undoStack.isNextCreateOrDelete())
                        redo();
                    break;
                case DELETE_ALL:
                    deleteAll(false);
                    if (!undoStack.isNextCreateOrDelete())
                        redo();
                    break;
                case ATTACHED: {
                    createAndAddEditor(item.getEditorIndex(), false);
                    Editor editor = solver.getEditor(item.getEditorIndex());
                    editor.setExpression(item.getExpression());
                    if (item.getPath() != null) {
                        editor.select(item.getPath());
                        selectEditor(editor);
                    }
                    if (!undoStack.isNextCreateOrDelete())
                        redo();
                    break;
                }
                case DEATTACHED:
                    deleteEditor(item.getEditorIndex());
                    redo();
                    break;
            }
            solver.checkAndSolve();
        }
    }

    public Solver getSolver() {
        return solver;
    }

    public Editor getView(int index) {
        // the last child is the "tap to add" label, so the last editor sits at childCount - 2
        index = index >= 0 ? index >= ll.getChildCount() - 1 ? ll.getChildCount() - 2 : index : ll.getChildCount() - 2;
        return ((Editor) ll.getChildAt(index));
    }

    /**
     * Returns the first editor whose bottom lies below y, skipping the label, or -1 when y is
     * below all of them; getView turns -1 into the last editor.
     */
    public int findViewIndexForY(int y) {
        for (int i = 0; i < ll.getChildCount() - 1; i++) {
            if (ll.getChildAt(i).getBottom() > y) {
                return i;
            }
        }
        return -1;
    }

    public int getScroll() {
        return scrollView.getScrollY();
    }

    public void drag(Editor item, int y) {
        drag(item, y, true);
    }

    /**
     * Called with the dragged editor outside the list, in a RelativeLayout parent. With no editor
     * left to drop near, it becomes the only child before the label.
     */
    public void drop(Editor item, int y) {
        int top = findViewIndexForY(y);
        Editor topItem = getView(top);
        if (topItem == null) {
            ((RelativeLayout) item.getParent()).removeView(item);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(item.getWidth(), item.getHeight());
            ll.addView(item, 0, lp1);

            item.onDrop();
            solver.checkAndSolve(true);
        } else {
            int inItemY = y - topItem.getTop();
            // A pointer above the target's top (negative offset) is shifted by the dragged item's
            // height before the half-height test.
            inItemY = inItemY < 0 ? item.getHeight() + y - topItem.getTop() : inItemY;
            // Pointer in the lower half inserts after topItem, otherwise before it.
            if (inItemY >= topItem.getHeight() / 2) {
                if (topItem.next() != null) {
                    topItem.next().prev(item);
                }
                item.prev(topItem);
                top += 1;
                // top is 0 here only when findViewIndexForY returned -1, so the item goes just
                // before the label, e.g. 2 editors plus label gives index 2.
                top = top == 0 ? ll.getChildCount() - 1 : top;
            } else {
                if (topItem.prev() != null) {
                    topItem.prev().next(item);
                }
                item.next(topItem);
            }
            ((RelativeLayout) item.getParent()).removeView(item);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(item.getWidth(), item.getHeight());
            ll.addView(item, top, lp1);
            // Removes the gap margins drag left on the neighbours now that the item occupies the
            // slot.
            clearMargins();

            item.onDrop();
            solver.checkAndSolve(true);
        }

        // Records the attach only after insertion, so the stored index is the drop position.
        onStopDragging(item);
    }

    /**
     * Opens a gap the size of the dragged item above the editor that would follow it on drop,
     * zeroing the margins of the neighbours around that spot.
     */
    private void drag(Draggable item, int y, boolean redrag) {
        int top = findViewIndexForY(y);
        Editor topItem = getView(top);

        if (topItem != null) {
            int inItemY = y - topItem.getTop();
            inItemY = inItemY < 0 ? item.getHeight() + y - topItem.getTop() : inItemY;
            if (inItemY >= topItem.getHeight() / 2) {
                if (topItem.next() != null) {
                    topItem.next().marginTop(item.getHeight());

                    if (topItem.next().next() != null)
                        topItem.next().next().marginTop(0);
                }

                topItem.marginTop(0);
            } else {
                topItem.marginTop(item.getHeight());

                if (topItem.prev() != null)
                    topItem.prev().marginTop(0);

                if (topItem.next() != null)
                    topItem.next().marginTop(0);
            }

            // check compares the expected layout height with the last editor's bottom; the gap is
            // expected unless the target is the last editor. If stale margins elsewhere break the
            // sum, all margins are reset and the gap is recomputed once, and redrag false stops
            // further recursion.
            if (redrag && !check(top == ll.getChildCount() - 2 ? 0 : item.getHeight())) {
                clearMargins();
                drag(item, y, false);
            }
        }
    }

    /**
     * Walks the prev/next chain from the first child rather than the layout, so only linked
     * editors are reset.
     */
    private void clearMargins() {
        Draggable d = (Draggable) ll.getChildAt(0);
        while (d != null) {
            d.marginTop(0);
            d = d.next();
        }
    }

    private int count() {
        Draggable d = (Draggable) ll.getChildAt(0);
        int count = 0;
        while (d != null) {
            d = d.next();
            count++;
        }
        return count;
    }

    /**
     * Sums heights along the chain from the first child and tests whether that plus offset equals
     * the bottom of the last editor, i.e. whether the only extra space is the intended gap.
     */
    private boolean check(int offset) {
        int sum = 0;
        Draggable d = (Draggable) ll.getChildAt(0);
        while (d != null) {
            sum += d.getHeight();
            d = d.next();
        }
        return sum + offset == ll.getChildAt(ll.getChildCount() - 2).getBottom();
    }

    private void init(Bundle savedInstanceState) {
        ll = (LinearLayout) view.findViewById(R.id.list);
        scrollView = (ListenableScrollView) view.findViewById(R.id.main_layout);
        solver = new Solver(ll);
        // A top-edge tap inserts above the tapped editor at its own index, and a bottom-edge tap
        // inserts below it at index + 1; the creation is recorded first so undo can remove it.
        onTopEdgeClickListener = (View v) -> {
            Logger.log(TAG, "click top: " + ll.indexOfChild(v));
            undoStack.putCreation(ll.indexOfChild(v));
            createAndAddEditor(ll.indexOfChild(v));
        };
        onBottomEdgeClickListener = (View v) -> {
            Logger.log(TAG, "click bottom: " + ll.indexOfChild(v));
            undoStack.putCreation(ll.indexOfChild(v) + 1);
            createAndAddEditor(ll.indexOfChild(v) + 1);
        };

        // Label and empty-area taps append at getChildCount() - 1, the label's index, so the new
        // editor lands just before the label at the end.
        View.OnClickListener labelClick = ((v) -> {
            Logger.log(TAG, "click label: " + (ll.getChildCount() - 2));
            undoStack.putCreation(ll.getChildCount() - 1);
            createAndAddEditor(ll.getChildCount() - 1);
        });
        View labelTapToAddNewLine = view.findViewById(R.id.labelTapToAddNewLine);
        labelTapToAddNewLine.setOnClickListener(labelClick);

        Editor firstEditor = (Editor) view.findViewById(R.id.editor);
        firstEditor.setWorkspace(this);
        firstEditor.setOnTopEdgeClickListener(onTopEdgeClickListener);
        firstEditor.setOnBottomEdgeClickListener(onBottomEdgeClickListener);

        scrollView.setOnClickListener(labelClick);
        // Scrolling hides the keyboard.
        scrollView.setOnScrollChangeListener((ListenableScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) -> {
            showKeyboard(null, 0, false);
        });

        // Runs after the listeners exist because restore gives them to each editor it creates.
        if (savedInstanceState != null) {
            String editors = savedInstanceState.getString("editors");
            Logger.log("editors: " + editors);
            restore(editors);
            if (savedInstanceState.getString("undo") != null) {
                // The parsed stack replaces the empty one built with the field.
                undoStack = JsonTools.parse(savedInstanceState.getString("undo"), UndoStack.class);
            }
        }
    }

    /**
     * Unlinks the editor from its chain before removing it; when there is no previous editor the
     * next one only loses its prev link and becomes the head.
     */
    private void deleteEditor(final int index) {
        Editor e = ((Editor) ll.getChildAt(index));
        Editor p = e.prev();
        Editor n = e.next();

        if (p != null) {
            p.next(n);
        } else if (n != null) {
            n.prev(null);
        }
        ll.removeView(e);
    }

    /**
     * Refuses to delete when only one editor and the label remain, and records the deletion only
     * for an editor actually in the layout.
     */
    boolean deleteEditor(Editor editor) {
        if (ll.getChildCount() == 2)
            return false;

        int index = ll.indexOfChild(editor);
        if (index >= 0) {
            undoStack.putDeletion(index);
            deleteEditor(index);
            return true;
        }

        return false;
    }

    private void createAndAddEditor(final int index) {
        createAndAddEditor(index, true);
    }

    /**
     * An index equal to the label's position appends after the last editor, otherwise the editor
     * currently at index becomes the new one's successor; e.g. with 2 editors plus label, index 2
     * links after editor 1 and index 0 links before editor 0. undo and redo pass select false so
     * replay does not move the selection or show the keyboard.
     */
    private void createAndAddEditor(final int index, boolean select) {
        Editor newEditor = createEditor();
        if (index == ll.getChildCount() - 1) {
            Editor before = ((Editor) ll.getChildAt(index - 1));
            before.next(newEditor);
        } else {
            Editor after = ((Editor) ll.getChildAt(index));
            if (after.prev() != null) {
                after.prev().next(newEditor);
            }
            after.prev(newEditor);
        }
        ll.addView(newEditor, index);

        if (select) {
            selectEditor(newEditor);
            newEditor.select(newEditor.getSelectedNode());
        }
    }

    /**
     * Each new editor gets the same edge listeners as the first, so any editor can spawn
     * neighbours.
     */
    private Editor createEditor() {
        Editor e = new Editor(getActivity(), this);
        e.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));

        e.setOnTopEdgeClickListener(onTopEdgeClickListener);
        e.setOnBottomEdgeClickListener(onBottomEdgeClickListener);

        return e;
    }

    public String toJsonString() {
        // Null until onCreateView has built the solver.
        return solver == null ? null : solver.getExpressions();
    }

    public void restore(String json) {
        if (json != null) {
            restore(JsonTools.parse(json).asJsonArray());
        }
    }

    /**
     * The first editor is reused and only the expression of element 0 is read, while each later
     * element becomes a new editor linked and inserted right after the previous one. A selected
     * element is selected with duration -1, so no keyboard appears during restore.
     */
    public void restore(JsonArray json) {
        final Editor firstEditor = ((Editor) ll.getChildAt(0));
        firstEditor.setWorkspace(this);
        firstEditor.setOnTopEdgeClickListener(onTopEdgeClickListener);
        firstEditor.setOnBottomEdgeClickListener(onBottomEdgeClickListener);

        Editor last = firstEditor;
        last.setExpression(json.get(0).asJsonObject().get("expression").asString());

        for (int i = 1; i < json.size(); i++) {
            Editor et = createEditor();
            last.next(et);
            et.fromJson(json.get(i).asJsonObject());
            if (json.get(i).asJsonObject().getAsBoolean("selected", false)) {
                selectEditor(et, -1);
                selectedEditor = et;
            }
            ll.addView(et, ll.indexOfChild(last) + 1);
            last = et;
        }
        solver.checkAndSolve();
    }

    public void selectEditor(Editor editor) {
        selectEditor(editor, 0);
    }

    /**
     * duration -1 selects without showing the keyboard; any other value is passed to showKeyboard
     * as its delay.
     */
    public void selectEditor(Editor editor, int duration) {
        if (selectedEditor != null && selectedEditor != editor) {
            selectedEditor.setSelected(false);
        }

        selectedEditor = editor;
        selectedEditor.setSelected(true);

        if (duration != -1)
            showKeyboard(editor, duration);
    }

    public Editor editor() {
        return selectedEditor;
    }

    public void setSolver(Solver solver) {
        this.solver = solver;
    }

    public void onStartDragging(Editor editor) {
        // Called while the editor is still in the layout, so the recorded index is where the drag
        // started.
        undoStack.putDetach(ll.indexOfChild(editor), editor);
    }

    public void onStopDragging(Editor editor) {
        undoStack.putAttach(ll.indexOfChild(editor), editor);
    }
}
