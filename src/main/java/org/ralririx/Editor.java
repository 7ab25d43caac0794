/*
 * Shows one math expression as an editable tree of nodes and lets it be tapped, edited, dragged
 * and plotted. Touches either select the node nearest the finger or, after a long press, move the
 * view into an overlay for dragging. append and backspace edit the tree, then run pattern
 * detection and trimming again and ask the workspace solver to recompute. draw parses the tree
 * lazily, measures and paints it, places the answer and sets the expression height, then paints
 * any graph bitmap below that height. toJson and fromJson keep the expression, the selection path
 * and the plot view; a restored plot view is applied once, on the next plot call.
 */
package org.ralririx;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wizzardo.tools.collections.Range;
import com.wizzardo.tools.evaluation.EvalTools;
import com.wizzardo.tools.evaluation.UserFunction;
import com.wizzardo.tools.json.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ralririx.keyboard.ButtonText;
import org.ralririx.node.Node;
import org.ralririx.node.NodeBlock;
import org.ralririx.node.NodeFor;
import org.ralririx.node.NodeFunction;
import org.ralririx.node.NodeIndex;
import org.ralririx.node.NodeList;
import org.ralririx.node.NodeText;
import org.ralririx.plot.Plotter;
import org.ralririx.plot.PlotterBundle;
import org.ralririx.solvable.SolvableFor;
import org.ralririx.solvable.SolvablePlot;
import org.ralririx.solvable.SolvableRange;
import org.ralririx.view.Draggable;

/**
 * Canvas view for one math expression in the workspace. The parsed tree lives in root and is built
 * lazily from value. A long press lifts the view into the overlay so it can be dragged. The
 * plotted graph, when there is one, is drawn below the expression area.
 */
public class Editor extends Draggable<Editor> {
    public final static String TAG = "Editor";
    /**
     * Given in dp; init converts it to pixels for fontSize.
     */
    public static float DEFAULT_FONT_SIZE = 25;

    /**
     * Stays null until draw, getText, getSaveText or getSelectedNode parses value; setExpression
     * and append build it at once.
     */
    private NodeList root;
    /**
     * "%empty%" is what setExpression stores for an empty or "()" input.
     */
    private String value = "%empty%";
    /**
     * Minimum height in pixels of the expression area; init replaces it with 30dp plus the font
     * size.
     */
    private float defaultHeight = 90;
    private boolean isSelected = false;
    private float fontSize = 45;
    /**
     * Draws the error-colored left bar, but only when the editor is not selected.
     */
    private boolean error = false;

    /**
     * These three are set when a long press starts a drag; overlayParams is created once, using
     * the view size at that first drag.
     */
    private RelativeLayout.LayoutParams overlayParams;
    private RelativeLayout overlay;
    private LinearLayout parent;

    /**
     * Position of the last ACTION_DOWN; it is used for the tap slop test and as the drag offset.
     */
    private volatile float touchX = -1;
    private volatile float touchY = -1;
    /**
     * A new instance is made for each press, so a pending long-press runnable only sees the press
     * that scheduled it.
     */
    private volatile AtomicBoolean pressed;
    /**
     * True from a long press until onDrop; while it is set, touches are ignored and a dashed
     * border is drawn.
     */
    private volatile boolean dragged = false;
    private Handler handler = new Handler();

    private String answer;
    /**
     * The expression the current answer was computed for; isChanged compares against it.
     */
    private String lastExpression;
    private long lastClick;
    private PointF point;
    /**
     * select shifts these, so prevSelected is the node chosen before the latest one.
     */
    private Node lastSelected, prevSelected;
    /**
     * Drawn starting at y = height; its height is added to the measured height.
     */
    private Bitmap graph;
    private PlotterBundle plotterBundle;
    private WorkspaceFragment workspace;
    /**
     * Plot view read by fromJson; plot applies it once and then clears it.
     */
    private JsonObject savedPlotterBundle;
    private View.OnClickListener onTopEdgeClickListener, onBottomEdgeClickListener;

    /**
     * Stays -1 until onMeasure gets a positive width; after that it no longer changes.
     */
    private int width = -1;
    /**
     * Height of the expression area only, not counting the graph.
     */
    private int height = (int) (defaultHeight + 0.5f);

    public Editor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public Editor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The other constructors leave workspace null, so setWorkspace must be called before touch,
     * append or backspace, which use it.
     */
    public Editor(Context context, WorkspaceFragment workspace) {
        super(context);
        this.workspace = workspace;
        init(context);
    }

    /**
     * Deselecting also clears the node selection in the tree, which needs root to be built
     * already.
     */
    public void setSelected(boolean b) {
        isSelected = b;

        if (!isSelected)
            root.select(false);

        invalidate();
    }

    public boolean selected() {
        return isSelected;
    }

    /**
     * The touch point inside the view, so the dragged view keeps the same spot under the finger.
     */
    @Override
    public int getOffsetX() {
        return (int) touchX;
    }

    @Override
    public int getOffsetY() {
        return (int) touchY;
    }

    @Override
    public void onDrop() {
        dragged = false;
    }

    public void setWorkspace(WorkspaceFragment workspace) {
        this.workspace = workspace;
    }

    public void setOnTopEdgeClickListener(View.OnClickListener listener) {
        onTopEdgeClickListener = listener;
    }

    public void setOnBottomEdgeClickListener(View.OnClickListener listener) {
        onBottomEdgeClickListener = listener;
    }

    /**
     * Hands the model and functions to the workspace solver, with this editor as the source.
     */
    public void prepareModel(Map<String, Object> model, Map<String, UserFunction> functions) {
        workspace.getSolver().prepareModel(model, functions, this);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While dragging, all events are passed on unhandled.
        if (dragged)
            return false;
        // Releasing or cancelling clears the flag, so the pending long-press runnable does
        // nothing.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            if (pressed != null)
                pressed.set(false);

        float slop = JustMath.dp2px(10);

        // A tap is an ACTION_UP within 10dp of the down point on both axes.
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - touchX) < slop && Math.abs(event.getY() - touchY) < slop) {
            // A tap within 10dp of the top edge, or below of the bottom edge, goes to the edge
            // listener instead of selecting anything.
            if (onTopEdgeClickListener != null && event.getY() < slop) {
                onTopEdgeClickListener.onClick(this);
                return false;
            }
            if (onBottomEdgeClickListener != null && (getHeight() - event.getY()) < slop) {
                onBottomEdgeClickListener.onClick(this);
                return false;
            }

            // Taps below the expression area land on the graph and open the plotter.
            if (event.getY() > height && graph != null) {
                JustMath.openPlotter(this);
                return false;
            } else {
                workspace.selectEditor(this);
                if (root != null) {

                    long time = System.currentTimeMillis();
                    // a quick second tap selects the parent of the previous selection
                    if (prevSelected != null && prevSelected.parent != null && time - lastClick < 400) {
                        select(prevSelected);
                        selectParent();
                    } else {
                        // The chosen node's point is kept in point.
                        Node n = nearest(root, event.getX(), event.getY());
                        select(n);
                        point = n.point;
                        invalidate();
                    }

                    // Updated only for taps that reach node selection, so the next quick tap is
                    // measured from this one.
                    lastClick = time;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = new AtomicBoolean(true);
            touchX = event.getX();
            touchY = event.getY();
            // The runnable holds this instance, not the field, so a newer press cannot trigger it.
            final AtomicBoolean localPressed = pressed;

            // a long press moves the editor into the overlay for dragging
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (localPressed.get() && !dragged) {
                        dragged = true;
                        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(50);
                        JustMath.showMyKeyboard(false);
                        overlay = JustMath.getOverlay();
                        if (overlayParams == null) {
                            overlayParams = new RelativeLayout.LayoutParams(getWidth(), getHeight());
                        }
                        parent = (LinearLayout) getParent();
                        // Takes this view out of the neighbour chain; the next editor gets this
                        // view's height as its top margin, so the column keeps the gap while this
                        // view is lifted out.
                        if (next != null) {
                            next.marginTop(getHeight());
                            next.prev(prev);
                        } else if (prev != null) {
                            prev.next(null);
                        }
                        next = null;
                        prev = null;

                        // The view's top minus the workspace scroll puts it at the same screen
                        // position in the overlay.
                        overlayParams.setMargins(0, getTop() - JustMath.workspace().getScroll(), 0, 0);
                        workspace.onStartDragging(Editor.this);
                        // The parent's layout transition is removed while the view is taken out,
                        // so it leaves without animation; the transition is then put back.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            LayoutTransition transition = parent.getLayoutTransition();
                            parent.setLayoutTransition(null);
                            parent.removeView(Editor.this);
                            parent.setLayoutTransition(transition);
                        } else {
                            parent.removeView(Editor.this);
                        }
                        overlay.addView(Editor.this, overlayParams);
                        JustMath.setDraggable(Editor.this);
                    }
                }
            }, ViewConfiguration.getLongPressTimeout());
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * The whole tree is deselected first, so only one node is marked; null is ignored and leaves
     * the history unchanged.
     */
    public void select(Node n) {
        if (n != null) {
            root.select(false);
            n.select(true);
            prevSelected = lastSelected;
            lastSelected = n;
        }
    }

    /**
     * The path holds child indices separated by "/", counted from root; empty segments, such as
     * the leading one, are skipped. "/1/0" selects root.get(1).get(0). A segment that is not a
     * number throws NumberFormatException. A non-list node or an out-of-range index stops the walk
     * and leaves the selection unchanged.
     */
    public void select(String selectedPath) {
        if (selectedPath.equals("/")){
            select(root);
            return;
        }

        String[] path = selectedPath.split("/");
        Logger.log(selectedPath);
        Logger.log(Arrays.toString(path));
        Node current = root;

        for (String i : path) {
            if (i.length() == 0)
                continue;

            Logger.log("current: " + current);
            int index = Integer.valueOf(i);
            if (current.isList() && index < ((NodeList) current).size())
                current = ((NodeList) current).get(index);
            else {
                Logger.log("can't select =(");
                return;
            }
        }

        select(current);
    }

    /**
     * Recursive search: a text leaf returns itself if it has a point. A list returns whichever
     * descendant leaf has the smallest squared distance to (x, y), or null if none has a point.
     * Children without a point are skipped along with their subtrees. For leaves at (10,0) and
     * (30,0) and a tap at (22,0), the distances are 144 and 64, so the second leaf wins. Squared
     * distance keeps the same order as real distance without a square root.
     */
    private Node nearest(Node node, float x, float y) {
        float minDist = 0;
        Node nearest = null;

        if (node.isText()) {
            if (node.point == null)
                return null;
            return node;
        }
        NodeList list = (NodeList) node;
        Logger.log(TAG, list.children().toString());
        for (Node n : list.children()) {
            if (n.point == null) {
                Logger.log(TAG, "point is null:\t" + n.toString());
                continue;
            }
            Logger.log(TAG, n.toString() + "\tpoint is:\t" + n.point.x + "x" + n.point.y);
            Node nn = nearest(n, x, y);
            if (nn == null)
                continue;

            float dist = (float) (Math.pow(x - nn.point.x, 2) + Math.pow(y - nn.point.y, 2));
            // The nearest == null test accepts the first candidate, whatever the starting minDist.
            if (dist < minDist || nearest == null) {
                minDist = dist;
                nearest = nn;
            }
        }
        return nearest;
    }

    private void init(Context context) {

        Logger.log("init");
        fontSize = JustMath.dp2px(DEFAULT_FONT_SIZE);

        defaultHeight = calculateDefaultHeightForFontSize(fontSize);
    }

    /**
     * 30dp of padding plus the font size; at density 2 with a 25dp font, that is 60 + 50 = 110 px.
     */
    final static float calculateDefaultHeightForFontSize(float fontSize) {
        return JustMath.dp2px(30) + fontSize;
    }

    @Override
    public void draw(Canvas c) {
        Paint p = new Paint();

        p.setTypeface(JustMath.font);

        p.setColor(Color.WHITE);
        p.setAntiAlias(true);

        float size = fontSize;

        // Measuring comes before drawing, so node sizes and points are ready.
        if (root == null)
            root = Node.parse(value);

        measureNodes(root, p, size);

        float startX = JustMath.dp2px(15);
        float startY = JustMath.dp2px(10);

        drawNodes(root, p, size, c, startX, startY);

        // The answer uses 70% of the expression font size.
        size *= .7f;
        // The tree height plus 10dp of padding above and below.
        int newHeight = (int) (root.size.y + startY * 2);

        if (answer != null && answer.length() != 0) {
            p.setTextSize(size);
            p.setColor(Color.parseColor("#bebebe"));
            float w = p.measureText(answer);
            // The answer is right-aligned, 25dp from the right edge. With width 1000, a 200 px
            // answer and 25dp = 50 px, x = 750. If the tree is wider than that, say 800, the
            // answer moves below the expression and the height grows by the answer size. Otherwise
            // it sits beside the expression.
            float answerPositionX = width - w - JustMath.dp2px(25);
            if (root.size.x > answerPositionX) {
                c.drawText(answer, answerPositionX, root.size.y + size + startY, p);
                newHeight = (int) (root.size.y + startY * 2 + size);
            } else {
                c.drawText(answer, answerPositionX, root.size.y / 2f + startY + size, p);
                newHeight = Math.max(newHeight, (int) (root.size.y / 2f + startY * 2 + size));
            }
        }

        // The height grows whenever the new height exceeds the default, and shrinks only back to
        // the default. With default 110: a new height of 140 sets height to 140; a later 90 sets
        // it to 110; a later 100 then leaves it at 110.
        if (newHeight != height && ((newHeight <= defaultHeight && height != defaultHeight) || newHeight > defaultHeight)) {
            height = (int) (Math.max(defaultHeight, newHeight) + 0.5f);


            // setMeasuredDimension inside onMeasure applies the new height and requests a layout.
            onMeasure(0, 0);
        }
        if (isSelected) {
            p.setColor(Color.parseColor("#FF8800"));

            c.drawRect(0, 0, JustMath.dp2px(4), getHeight(), p);
        } else if (error) {

            p.setColor(getResources().getColor(R.color.error));

            c.drawRect(0, 0, JustMath.dp2px(4), getHeight(), p);
        }

        // If the bundle is marked updated, the bitmap is replotted; a failure is logged and the
        // existing bitmap is drawn.
        if (graph != null) {
            PlotterBundle bundle = getPlotterBundle();
            if (bundle.isUpdated()) {
                try {
                    updateGraph();
                } catch (Exception e) {
                    Logger.log(e.getMessage(), e);
                }
            }
            c.drawBitmap(graph, 0, height, null);
        }

        // A dashed border marks a dragged editor; otherwise top and bottom divider lines are
        // drawn.
        if (dragged) {

            float w = JustMath.dp2px(2);
            p.setColor(getResources().getColor(R.color.border));
            p.setStrokeWidth(w);
            p.setStyle(Paint.Style.STROKE);
            p.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
            c.drawRect(w / 2, w / 2, getWidth() - w / 2, getHeight() - w / 2, p);
        } else {
            p.setColor(getResources().getColor(R.color.border));
            p.setStrokeWidth(JustMath.dp2px(1));
            p.setStyle(Paint.Style.STROKE);
            c.drawLine(0, 0, getWidth(), 0, p);
            c.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, p);
        }
    }

    /**
     * Empty input and "()" both become "%empty%". Only the direct list children of root are
     * trimmed after pattern detection.
     */
    public void setExpression(String s) {
        this.value = s;
        if (s.length() == 0 || s.equals("()"))
            value = "%empty%";
        root = Node.parse(value);
        Node.findPatterns(root);
        Logger.log("after patterns: " + root);
        for (Node ch : root.children())
            if (ch.isList())
                ((NodeList) ch).trim();
        Logger.log("after trim: " + root);
    }

    /**
     * The edit targets the selected node, or root when nothing is selected. The workspace stack is
     * given this editor both before and after the change.
     */
    public void append(String s) {
        workspace.addToStack(this);
        NodeList parsed;
        Paint p = new Paint();
        p.setTypeface(JustMath.font);
        p.setTextSize(fontSize);
        Node n = root.getSelected();
        if (n == null)
            n = root;
        Logger.log("getText: " + getText());
        Logger.log("append to: " + n);

        // If the whole expression plus "=" matches the functionMatches pattern, the tree is rebuilt
        // from that text. With n set to null, the parsed tree replaces the root.
        if (s.equals(ButtonText.equally.out)) {
            String temp = EvalTools.trimBrackets(getText()) + "=";
            if (JustMath.functionMatches.execute(temp)) {
                parsed = Node.parse(temp);
                n = null;
            } else
                parsed = null;
        } else
            parsed = null;

        if (parsed == null) {
            // An operator typed on a list applies to the whole group. Its save string gets
            // brackets unless it already starts or ends with one, or it is a two-element list
            // whose second element is an INDEX. For example, "a+b" with "*" parses "(a+b)*".
            if (n.isList() && Node.actionsMatch.execute(s)) {
                String eval = n.toSaveString();
                if (!eval.startsWith("(") && !eval.endsWith(")"))
                    if (!(((NodeList) n).size() == 2 && ((NodeList) n).get(1).type() == Node.NodeType.INDEX))
                        eval = "(" + eval + ")";
                Logger.log(eval + "\t" + s);
                parsed = Node.parse(eval + s, n.fontScale);
            } else if (n.isText() && Node.numbersMatch.execute(n.toEvaluateString()) && (!Node.startsWithNumbersMatch.execute(s) && !Node.actionsMatch.execute(s))) {
                parsed = Node.parse(n.toEvaluateString() + "*" + s, n.fontScale);
            } else {
                // Otherwise text is concatenated with the input, and a list is replaced by the
                // parsed input.
                parsed = Node.parse(n.isText() ? ((NodeText) n).concat(s) : s, n.fontScale);
            }
        }

        Logger.log("parse result: " + parsed);
        // Selection moves to the empty placeholder or last node of the new subtree before it is
        // spliced in.
        select(parsed.getEmptyOrLast());

        // A node with no parent, including the n = null case from "=", makes the parsed tree the
        // new root.
        if (n != null && n.parent != null)
            n.parent.change(n, parsed);
        else
            root = parsed;

        Logger.log("root: " + root);

        Node.findPatterns(root);
        Logger.log("after patterns: " + root);
        for (Node ch : root.children())
            if (ch.isList())
                ((NodeList) ch).trim();

        Logger.log("after trim: " + root);

        // Measuring here refreshes node sizes before the solver runs and the layout is updated.
        measureNodes(root, p, fontSize);


        workspace.getSolver().checkAndSolve();

        workspace.addToStack(this);
        onMeasure(0, 0);
        invalidate();
    }

    private Size drawNodes(Node node, Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        return node.draw(p, fontSize, c, offsetX, offsetY);
    }

    private Size measureNodes(Node node, Paint p, float fontSize) {
        return node.measure(p, fontSize);
    }

    /**
     * Measured height is the expression area plus the graph height. Both branches do the same
     * thing, and requestLayout is called each time.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.width <= 0)
            width = MeasureSpec.getSize(widthMeasureSpec);
        if (root == null) {
            setMeasuredDimension(width, height + (graph != null ? graph.getHeight() : 0));
            requestLayout();

        } else {
            setMeasuredDimension(width, height + (graph != null ? graph.getHeight() : 0));
            requestLayout();
        }
    }

    public String getText() {
        if (root == null)
            root = Node.parse(value);
        return root.toEvaluateString();
    }

    public String getSaveText() {
        if (root == null)
            root = Node.parse(value);
        return root.toSaveString();
    }

    /**
     * last is the expression this answer belongs to; isChanged compares getText with it.
     */
    public void setAnswer(String s, String last) {
        lastExpression = last;
        answer = s;
        invalidate();
    }

    /**
     * A null selection returns at once. If the editor holds only one empty text node, either
     * selected itself or with root selected, the workspace is asked to delete the editor, and a
     * true result ends here. Otherwise the parent first gets onBackspaceChild; the node's own
     * backspace runs only when there is no parent or that call returns true.
     */
    public void backspace() {
        if (root != null) {
            Node selected = root.getSelected();
            if (selected == null ||
                    ((selected.parent == root && root.size() == 1 && selected.isText() && ((NodeText) selected).isEmpty())
                            || (selected == root && root.size() == 1 && root.get(0).isText() && ((NodeText) root.get(0)).isEmpty()))
                    && workspace.deleteEditor(Editor.this))
                return;
            workspace.addToStack(Editor.this);
            NodeList parent = selected.parent;
            if (parent == null || parent.onBackspaceChild(selected))
                selected.backspace();
            workspace.addToStack(Editor.this);
            Logger.log(root);
            workspace.getSolver().checkAndSolve();
            onMeasure(0, 0);
            invalidate();
        }
    }

    /**
     * Moves the selection one level up. If that parent is a FUNCTION node at index 1 of its own
     * parent, it moves one more level. It then repeats while the original node's parent has just
     * one child, so single-child wrappers are passed over.
     */
    public void selectParent() {
        if (root == null)
            return;
        Node n = root.getSelected();
        if (n == null || n.parent == null)
            return;

        Logger.log("current: " + n);
        Logger.log("select: " + n.parent);
        select(n.parent);
        Node selected = n.parent;
        if (selected.parent != null && selected.type() == Node.NodeType.FUNCTION && selected.parent.indexOf(selected) == 1)
            select(selected.parent);

        if (n.parent.size() == 1)
            selectParent();
        invalidate();
    }

    public Node getSelectedNode() {
        if (root == null)
            root = Node.parse(value);
        Node n = root.getSelected();
        if (n == null)
            n = root;
        return n;
    }

    /**
     * Clears the selection and walks up until a BLOCK or FOR node. i keeps the index just after
     * the child the walk came from. A BLOCK gets a new line at i; a FOR gets one at the start of
     * its body block. If the walk reaches a root of neither type, nothing is added. root must
     * already be built.
     */
    public void appendNewLine() {
        Node block = root.getSelected();
        root.select(false);
        int i = 0;
        while (block != null && block.parent != null && block.type() != Node.NodeType.BLOCK && block.type() != Node.NodeType.FOR) {
            i = block.parent.indexOf(block) + 1;
            block = block.parent;
        }
        if (block != null) {
            if (block.type() == Node.NodeType.BLOCK)
                ((NodeBlock) block).addLine(i);
            else if (block.type() == Node.NodeType.FOR)
                ((NodeFor) block).getBlock().addLine(0);

            invalidate();
        }
    }

    /**
     * Only the first top-level child is checked; the same holds for isPlot.
     */
    public boolean isFor() {
        return root.get(0).type() == Node.NodeType.FOR;
    }

    public SolvableFor getSolvableFor() {
        if (!isFor())
            return null;

        return new SolvableFor(
                ((NodeFor) root.get(0)).getVariable(),
                ((NodeFor) root.get(0)).getIterable(),
                ((NodeFor) root.get(0)).getBlock()
        );
    }

    /**
     * At most four function arguments are accepted; more throws IllegalArgumentException.
     */
    public SolvablePlot getSolvablePlot() {
        if (!isPlot())
            return null;
        NodeFunction f = (NodeFunction) root.get(0);

        List<String> args = f.getArgs();
        if (args.size() > 4)
            throw new IllegalArgumentException("you are trying to plot too many functions! (" + args + ")");

        return new SolvablePlot(args);
    }

    /**
     * True only for a first child that is a function named "plot" with at least one argument.
     */
    public boolean isPlot() {
        return root.get(0).type() == Node.NodeType.FUNCTION && ((NodeFunction) root.get(0)).get(0).toEvaluateString().equals("plot") && ((NodeFunction) root.get(0)).getArgs().size() >= 1;
    }

    /**
     * The bitmap is the full screen width and half the screen height. Clearing the updated flag
     * stops draw from replotting on every frame.
     */
    private void updateGraph() throws Exception {
        int height = JustMath.displayMetrics().heightPixels / 2;
        int width = JustMath.displayMetrics().widthPixels;
        graph = Plotter.plot(width, height, getPlotterBundle());
        getPlotterBundle().setUpdated(false);
        onMeasure(0, 0);
        invalidate();
    }

    /**
     * width and height here are local screen sizes, not the view fields. The first call creates
     * the bundle centered on the middle of from..to (from -10, to 30 gives center x 10, y 0).
     * Later calls only update the model and functions. A restored view then overrides the zoom and
     * center once.
     */
    public void plot(Map<String, Object> model, Map<String, UserFunction> functions, List<String> functionsToPlot, float from, float to) throws Exception {
        int height = JustMath.displayMetrics().heightPixels / 2;
        int width = JustMath.displayMetrics().widthPixels;

        if (plotterBundle == null) {
            plotterBundle = new PlotterBundle(getContext(), this, model, functions, functionsToPlot);
            plotterBundle.setCenter((from + to) / 2f, 0);
        } else
            plotterBundle.update(model, functions);

        if (savedPlotterBundle != null) {
            plotterBundle.setZoomX(savedPlotterBundle.getAsFloat("zoomX"));
            plotterBundle.setZoomY(savedPlotterBundle.getAsFloat("zoomY"));
            plotterBundle.setCenter(savedPlotterBundle.getAsFloat("centerX"), savedPlotterBundle.getAsFloat("centerY"));
            savedPlotterBundle = null;
        }

        plotterBundle.setFunctionsToPlot(functionsToPlot);
        graph = Plotter.plot(width, height, plotterBundle);
        onMeasure(0, 0);
        invalidate();
    }

    /**
     * Matches the form name[i] = ..., where name maps to a List in the model and i maps to exactly
     * the Range class.
     */
    public boolean isSolvableRange(Map<String, Object> model) {
        if (root.size() >= 3 && root.get(2).isText() && root.get(2).toEvaluateString().equals("=") && root.get(0).isText()) {
            Object temp = model.get(root.get(0).toEvaluateString());
            if (temp != null && List.class.isAssignableFrom(temp.getClass())) {
                if (root.get(1).type() == Node.NodeType.INDEX) {
                    NodeIndex index = (NodeIndex) root.get(1);
                    if (index.size() == 1 && index.get(0).isText()) {
                        temp = model.get(index.get(0).toEvaluateString());
                        if (temp != null && temp.getClass() == Range.class)
                            return true;
                    }

                }
            }
        }

        return false;
    }

    /**
     * The expression is the text after the first "=": "a[i]=i*2" gives "i*2", and the index
     * variable is "i".
     */
    public SolvableRange getSolvableRange(Map<String, Object> model) {
        if (!isSolvableRange(model))
            return null;

        return new SolvableRange(
                (List) model.get(root.get(0).toEvaluateString()),
                (Range) model.get(((NodeIndex) root.get(1)).get(0).toEvaluateString()),
                getText().split("=", 2)[1],
                ((NodeIndex) root.get(1)).get(0).toEvaluateString()
        );
    }

    /**
     * Created lazily, without a model, if plot has not made one.
     */
    public PlotterBundle getPlotterBundle() {
        if (plotterBundle == null)
            plotterBundle = new PlotterBundle(getContext(), this);

        return plotterBundle;
    }

    /**
     * With no tree, it saves "%empty%". The selection path is written only when the editor is
     * selected, and the plot center and zoom only when a bundle exists.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (root == null)
            json.append("expression", "%empty%");
        else {
            json.append("expression", root.toSaveString());
            if (selected())
                json.append("selected", selected())
                        .append("selectedPath", getSelectedNode().getPath());

            if (plotterBundle != null) {
                JsonObject pb = new JsonObject();
                pb.append("centerX", plotterBundle.getCenter().x);
                pb.append("centerY", plotterBundle.getCenter().y);
                pb.append("zoomX", plotterBundle.getZoomX());
                pb.append("zoomY", plotterBundle.getZoomY());
                json.append("plotterBundle", pb);
            }
        }

        return json;
    }

    /**
     * setExpression runs first, so root exists before the saved path is resolved.
     */
    public void fromJson(JsonObject json) {
        Logger.log("fromJson: " + json);
        setExpression(json.get("expression").asString());
        if (json.getAsBoolean("selected", false)) {
            setSelected(true);
            select(json.get("selectedPath").asString());
        }

        if (json.get("plotterBundle") != null) {
            savedPlotterBundle = json.get("plotterBundle").asJsonObject();
        }
    }

    public void setError(boolean b) {
        error = b;
        invalidate();
    }

    public NodeList getNode() {
        return root;
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * True when no answer has been set, because equals(null) is false.
     */
    public boolean isChanged() {
        return !getText().equals(lastExpression);
    }

    /**
     * Dropping the bundle as well means the next plot builds a fresh one, and the measured height
     * shrinks back to the expression area.
     */
    public void clearPlot() {
        graph = null;
        plotterBundle = null;
        onMeasure(0, 0);
        invalidate();
    }
}
