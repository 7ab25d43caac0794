/*
 * Builds and draws a square-root node that wraps exactly one child expression. A list passed in
 * has its brackets removed before it becomes the child, and the node's font scale is multiplied by
 * scaleFactor(). measure must run before draw, because draw reads the size that measure stores for
 * this node and its child. Removing the child either leaves a fresh placeholder list in its place
 * or takes the whole root out of its parent. Both string forms wrap the child's text in
 * "sqrt(...)".
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ralririx.JustMath;
import org.ralririx.Logger;
import org.ralririx.Size;

public class NodeSqrt extends NodeList {

    /**
     * Zero means no custom color, so draw falls back to colorMath, or to colorSelected while
     * selected.
     */
    private int customColor = 0;

    public NodeSqrt(Node node, float fontScale) {
        super(fontScale);
        if (node.isList()) {
            removeBrackets((NodeList) node);
        }
        this.fontScale = scaleFactor() * fontScale;
        add(node);
        Logger.log("created sqrt node: " + children);
    }


    @Override
    public NodeType type() {
        return NodeType.SQRT;
    }

    @Override
    public Node remove(int i) {
        Node node = super.remove(i);
        // A non-empty removed list is replaced by a list holding a selected empty placeholder, so
        // the root keeps a child. Otherwise the root itself leaves its parent, and this node is
        // returned so the caller sees what disappeared.
        if (node.isList() && !((NodeList) node).children.isEmpty()) {
            select(false);
            NodeList list = new NodeList(fontScale);
            list.add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
            add(list);
        } else {
            parent.remove(this);
            // An emptied parent gets a selected placeholder so it never has zero children.
            if (parent.children.isEmpty()) {
                parent.add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
            }
            node = this;
        }

        return node;
    }

    @Override
    public String toEvaluateString() {
        return "sqrt(" + get(0).toEvaluateString() + ")";
    }

    @Override
    public String toSaveString() {
        return "sqrt(" + get(0).toSaveString() + ")";
    }

    @Override
    public Size measure(Paint paint, float fontSize) {
        // The size field is rebuilt here, while the local of the same name holds the child's size.
        size = new Size();
        Size size = children.get(0).measure(paint, fontSize);
        // Adds room for the radical: dp2px(10) in width for the hook and dp2px(5) in height for
        // the top bar; a 40×20 px child gives 40+dp2px(10) by 20+dp2px(5).
        this.size.x = size.x + JustMath.dp2px(10);
        this.size.y = size.y + JustMath.dp2px(5);
        return this.size;
    }

    @Override
    public Size draw(Paint paint, float fontSize, Canvas canvas, float x, float y) {
        Size size = new Size();
        paint.setColor(selected ? colorSelected : customColor != 0 ? customColor : colorMath);
        // The stroke width is saved and restored so later drawing on the shared Paint keeps its
        // old width.
        float strokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(2);
        float p1 = JustMath.dp2px(5);
        float p2 = JustMath.dp2px(10);
        // Three strokes: from the left at mid-height down to the bottom, up to the top bar at p1,
        // then right along the bar to the full width.
        canvas.drawLine(x, y + this.size.y / 2, x + p1, y + this.size.y, paint);
        canvas.drawLine(x + p1, y + this.size.y, x + p2, y + p1, paint);
        canvas.drawLine(x + p2, y + p1, x + this.size.x, y + p1, paint);
        paint.setStrokeWidth(strokeWidth);

        Node child = children.get(0);
        // vertically center the child below the top bar
        float childY = y + (child.size.y == this.size.y - p1 ? 0 : (this.size.y - p1 - child.size.y) / 2);
        // The child starts at x+p2 to clear the hook. Because measure added exactly p1 to the
        // child's height, the equality usually holds, so childY is y and the child is drawn at
        // y+p1.
        child.draw(paint, fontSize, canvas, x + p2, childY + p1);

        size.x = this.size.x;
        size.y = this.size.y;

        // The point's y is half this node's height and does not add the y offset.
        point = new PointF(size.x + x, this.size.y / 2);

        return size;
    }

    @Override
    public Node change(Node oldNode, Node newNode) {
        newNode.parent = this;
        Logger.log(this);
        int i = children.indexOf(oldNode);
        // Replaces oldNode at its current index and returns the node that was displaced.
        Node n = children.set(i, newNode);
        Logger.log(this);
        return n;
    }

    @Override
    public void setCustomColor(int customColor) {
        // Kept here because draw colors the radical strokes from this field; the superclass call
        // then applies its own handling.
        this.customColor = customColor;
        super.setCustomColor(customColor);
    }
}
