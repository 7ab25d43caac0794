/*
 * Builds an absolute-value node around one argument. The constructor strips the outer brackets
 * from a list argument and adopts it as the only child. measure widens the child by 10 units, and
 * draw strokes a vertical bar 5 units inside each edge and draws the child between them. draw
 * reads the size left by the latest measure, so measure must run first. Both text forms wrap the
 * child in abs(...).
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ralririx.Logger;
import org.ralririx.Size;

public class NodeAbs extends NodeList {

	/**
	 * Zero means no custom colour is set, so draw uses colorMath.
	 */
	private int customColor = 0;

	public NodeAbs(Node args, float _fontScale) {
		super(_fontScale);

		if (args.isList()) {
			super.removeBrackets((NodeList) args);
		}
		add(args);
		Logger.log("created abs node: " + children);
	}

	@Override
	public Node.NodeType type() {
		return NodeType.ABS;
	}

	@Override
	public Node remove(int index) {
		Node n = super.remove(index);
		// A removed non-empty list is replaced by a new list holding a selected empty placeholder.
		// Otherwise this node detaches itself from its parent, puts a placeholder in the parent if
		// the parent became empty, and returns itself.
		if (n.isList() && !((NodeList) n).children.isEmpty()) {
			select(false);
			NodeList l = new NodeList(fontScale);
			l.add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
			add(l);
		} else {
			parent.remove(this);
			if (parent.children.isEmpty()) {
				parent.add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
			}
			return this;
		}
		return n;
	}

	@Override
	public String toEvaluateString() {
		return "abs(" + get(0).toEvaluateString() + ")";
	}

	@Override
	public String toSaveString() {
		return "abs(" + get(0).toSaveString() + ")";
	}

	@Override
	public Size measure(Paint p, float baseTextSize) {
		this.size = new Size();
		Size tmp = children.get(0).measure(p, baseTextSize);
		// The extra 10 is 5 units of padding on each side, where the bars go; for example, a child
		// 40 wide gives 50.
		size.x = tmp.x + 10;
		size.y = tmp.y;
		return size;
	}

	@Override
	public Size draw(Paint p, float baseTextSize, Canvas canvas, float offX, float offY) {
		Size s = new Size();
		// Selection takes precedence over the custom colour, which takes precedence over the
		// default maths colour.
		int color = selected ? colorSelected : customColor != 0 ? customColor : colorMath;
		p.setColor(color);
		float tmp = p.getStrokeWidth();
		p.setStrokeWidth(2);
		canvas.drawLine(offX + 5, offY + 5, offX + 5, offY + this.size.y, p);
		canvas.drawLine(this.size.x + offX - 5, offY + 5, this.size.x + offX - 5, offY
				+ this.size.y, p);
		p.setStrokeWidth(tmp);
		Size s1 = children.get(0).draw(p, baseTextSize, canvas, offX + 5, offY);
		s.x = s1.x + 10;
		s.y = s1.y;
		point = new PointF(s.x+ offX, this.size.y / 2 + offY);
		return s;
	}

	@Override
	public Node change(Node oldChild, Node newChild) {
		newChild.parent = this;
		Logger.log(this);
		int index = children.indexOf(oldChild);
		Node tmp = children.set(index, newChild);
		Logger.log(this);
		return tmp;
	}

	@Override
	public void setCustomColor(int color) {
		customColor = color;
		// The colour is also pushed down to the children through NodeList.
		super.setCustomColor(color);
	}

}
