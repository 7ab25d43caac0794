/*
 * Holds one text token of a formula tree, such as a number, operator, name or bracket. The
 * sentinel "%empty%" marks a placeholder that is drawn as a filled square, and "*" is shown as a
 * multiplication sign. measure sizes the token from the paint's text width plus padding, and draw
 * reuses that size, so measure must come first. The color comes from a fixed order of checks on
 * selection, custom color, position in a function and the text's shape. backspace deletes
 * characters and, once the token is gone, removes it from its parent and moves selection and
 * deletion to the previous sibling.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ralririx.Logger;
import org.ralririx.Size;

public class NodeText extends Node {

    /**
     * isEmpty compares against this sentinel, so storing it is how a node becomes a placeholder.
     */
    private String value = "%empty%";
    /**
     * When false, select returns null and draw leaves point unchanged.
     */
    private boolean selectable = true;
    private int customColor = 0;
    /**
     * Shared by every text node and not final: indices 0 and 2 pad the height, 1 and 3 pad the
     * width, and 0 and 3 shift where the text is drawn.
     */
    static int[] offsets = new int[]{0, 2, 0, 2};

    public NodeText() {
    }

    public NodeText(float fontScale) {
        this.fontScale = fontScale;
    }

    public NodeText(String string) {
        value = string;
    }

    public NodeText(String string, float fontScale) {
        value = string;
        this.fontScale = fontScale;
    }

    public NodeText(String string, float fontScale, boolean selectable) {
        this.value = string;
        this.fontScale = fontScale;
        this.selectable = selectable;
    }

    public NodeText(String string, float fontScale, boolean selectable, int color) {
        this(string, fontScale, selectable);
        customColor = color;
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    @Override
    public Size draw(Paint paint, float fontSize, Canvas canvas, float x, float y) {
        paint.setColor(color());
        paint.setTextSize(fontScale * fontSize);
        String string = view();
        // Baseline example: with fontSize 40, scale 1 and zero vertical offsets, size.y is 40, so
        // the text sits at y+(40+40)/2-3, which is y+37.
        canvas.drawText(string, offsets[3] + x, y + offsets[0] + (size.y + fontScale * fontSize) / 2 - 3, paint);
        if (selectable) {
            point = new PointF(size.x + x, size.y / 2 + y);
        }
        return size;
    }

    @Override
    public Size measure(Paint paint, float fontSize) {
        paint.setTextSize(fontScale * fontSize);
        String string = view();
        // Width is measured at the scaled text size, but height is the unscaled fontSize before
        // padding.
        size = new Size(paint.measureText(string), fontSize);
        size.y += offsets[0] + offsets[2];
        size.x += offsets[1] + offsets[3];

        return size;
    }

    private String view() {
        return isEmpty() ? "\u25a0" : "*".equals(value) ? "\u00d7" : value;
    }

    private int color() {
        // The first matching rule wins: selected, then custom color, then the name of a FUNCTION
        // parent, then operators like "-", numbers like "2.5" or "2.", identifiers like "x1", and
        // finally the default color. A mix such as "2x" matches none and gets color.
        return selected ? colorSelected
                : customColor != 0 ? customColor
                : parent != null && parent.type() == NodeType.FUNCTION && parent.indexOf(this) == 0 ? colorFunctions
                : value.matches("[-+*<>=,\\.]+") ? colorMath
                : value.matches("\\d+(\\.\\d*)?") ? colorNumbers
                : value.matches("[a-zA-Z_]+([\\w]*)?") ? colorVariables : color;
    }

    @Override
    public String toEvaluateString() {
        return value;
    }

    @Override
    public void backspace() {
        Logger.log("backspace: " + value + "\tparent: " + parent);
        if (!isEmpty()) {
            // Deleting an opening bracket also removes a closing bracket that ends the parent.
            if ("(".equals(value) && parent.last().toEvaluateString().equals(")")) {
                parent.remove(parent.size() - 1);
            }
            value = value.substring(0, value.length() - 1);
        } else {
            int i = parent.indexOf(this);
            // An empty placeholder is removed unless it is the only child of a root list. Focus
            // then goes to the previous sibling, which is backspaced in turn, or to the parent if
            // it is now empty.
            if (parent.size() > 1 || parent.parent != null) {
                parent.remove(i);
                if (i > 0) {
                    parent.get(--i).selected = true;
                    parent.get(i).backspace();
                } else {
                    if (parent.size() == 0) {
                        parent.backspace();
                    }
                }
            }
        }
        // Only a non-empty token whose last character was deleted reaches length zero; it gives
        // way to its previous sibling or becomes the placeholder again.
        if (value.length() == 0) {
            if (parent.parent != null || parent.size() > 1) {
                int i = parent.indexOf(this);
                if (i > 0) {
                    parent.get(i - 1).select(true);
                    parent.remove(i);
                    if (parent.size() == 0) {
                        parent.backspace();
                    }
                } else {
                    value = "%empty%";
                }
            } else {
                value = "%empty%";
            }
        }
    }

    @Override
    public NodeType type() {
        return NodeType.TEXT;
    }

    @Override
    public String toString() {
        return value;
    }

    public String text() {
        return value;
    }

    public String concat(String string) {
        // Appending to a placeholder replaces it, so an empty node with "5" yields "5".
        return !isEmpty() ? value + string : string;
    }

    public void text(String text) {
        value = text;
    }

    public boolean isEmpty() {
        return value.equals("%empty%");
    }

    @Override
    public Node select(boolean select) {
        // The flag is always set, but a node that is not selectable returns null to callers that
        // chain on the result.
        selected = select;
        return selectable ? this : null;
    }



}
