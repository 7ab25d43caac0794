/*
 * Holds a fraction as three children: the numerator, a middle operator node and the denominator.
 * List numerators and denominators lose their outer brackets. measure stacks the numerator over
 * the denominator, and draw centres the narrower of the two and strokes a white line between them.
 * The evaluate text brackets both sides only when the node has a parent, while the save text
 * always brackets them.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ralririx.Logger;
import org.ralririx.Size;

public class NodeDivision extends NodeList {

	public NodeDivision(Node left, Node middle, Node right, float _fontScale) {
		super(_fontScale);

		add(left);
		add(middle);
		add(right);
		if (left.isList()) {
			super.removeBrackets((NodeList) left);
		}

		if (right.isList()) {
			super.removeBrackets((NodeList) right);
		}

		Logger.log("created division node: " + children);
	}

	@Override
	public NodeType type() {
		return NodeType.DIVISION;
	}

	@Override
	public Node remove(int index) {

		Node n = super.remove(index);
		// Removing the middle child (index 1) replaces this whole node in its parent with the
		// numerator. Removing index 0 inserts a selected placeholder at the front. Removing index
		// 2 appends one unless the removed node was empty text.
		if (index == 1) {
			parent.change(this, get(0));
		} else if (index == 0) {
			select(false);
			add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
		} else if (index == 2) {
			if (!n.isText() || !((NodeText) n).isEmpty()) {
				select(false);
				add(new NodeText("%empty%", fontScale * scaleFactor()).select(true));
			}
		}
		Logger.log(this);
		return n;
	}

	@Override
	public String toEvaluateString() {
		// With anything other than exactly three children, the plain list concatenation is used.
		if (size() != 3) {
			return super.toEvaluateString();
		} else {
			StringBuilder b = new StringBuilder();
			// A top-level division has no parent, so its sides stay unbracketed. A nested one
			// gives (num) followed by the middle text and then (den).
			if (parent != null)
				b.append("(");
			b.append(get(0).toEvaluateString());
			if (parent != null)
				b.append(")");
			b.append(get(1).toEvaluateString());
			if (parent != null)
				b.append("(");
			b.append(get(2).toEvaluateString());
			if (parent != null)
				b.append(")");
			return b.toString();
		}
	}

	@Override
	public String toSaveString() {
		if (size() != 3) {
			return super.toEvaluateString();
		} else {
			StringBuilder b = new StringBuilder();
			b.append("(");
			b.append(get(0).toSaveString());
			b.append(")");
			b.append(get(1).toEvaluateString());
			b.append("(");
			b.append(get(2).toSaveString());
			b.append(")");
			return b.toString();
		}
	}

	@Override
	public Size measure(Paint p, float baseTextSize) {
		size = new Size();
		Size s1 = children.get(0).measure(p, baseTextSize);
		Size s2 = children.get(2).measure(p, baseTextSize);
		size.x = Math.max(s1.x, s2.x);
		size.y = s1.y + s2.y;
		return size;
	}

	@Override
	public Size draw(Paint p, float baseTextSize, Canvas canvas, float offX, float offY) {
		Size s = new Size();
		// If the numerator is 60 wide and the denominator 20, dx is 20, so the numerator starts at
		// offX and the denominator at offX+20. With the widths swapped, dx is -20 and the
		// numerator shifts to offX+20.
		float dx = (children.get(0).size.x - children.get(2).size.x) / 2;
		Size s1 = children.get(0).draw(p, baseTextSize, canvas, offX - (dx > 0 ? 0 : dx), offY);
		Size s2 = children.get(2).draw(p, baseTextSize, canvas, offX + (dx < 0 ? 0 : dx),
				offY + children.get(0).size.y);

		// The bar sits at the bottom of the numerator's measured height and spans the wider side.
		float lenX = Math.max(s1.x, s2.x), coordY = offY + children.get(0).size.y;
		p.setColor(Color.WHITE);
		canvas.drawLine(offX, coordY, offX + lenX, coordY, p);
		s.x = lenX;
		s.y = s1.y + s2.y;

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
}
