/*
 * Holds a base and an exponent as two children, with the exponent at 0.6 of the node's font scale.
 * The evaluate text is pow(base,exp), and the save text is base^(exp). measure makes the width the
 * sum of both children and the height the base height plus half the exponent height. draw puts the
 * exponent at the top, right after the base.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ralririx.Logger;
import org.ralririx.Size;

public class NodePower extends NodeList {

	public NodePower(Node left, Node right, float _fontScale) {
		super(_fontScale);
		add(left);
		add(right);
		// This runs after add, so it overrides add's scaling and also rescales all of the
		// exponent's descendants.
		right.setFontScale(_fontScale * 0.6f);
		if (left.isList() && ((NodeList) left).size() == 1) {
			super.removeBrackets((NodeList) left);

		}

		if (right.isList()) {
			super.removeBrackets((NodeList) right);

		}

		Logger.log("created power node: " + children);

	}

	@Override
	public NodeType type() {
		return NodeType.POWER;

	}

	@Override
	public Node remove(int index) {
		Node n = super.remove(index);
		// If the removed node was empty text or an empty list, this node is replaced in its parent
		// by whichever child now sits at index 0, and that child is selected. Removing a non-empty
		// exponent (index 1) appends a selected placeholder at 0.6 scale.
		if ((n.isText() && ((NodeText) n).isEmpty())
				|| (n.isList() && ((NodeList) n).size() == 0)) {
			parent.change(this, get(0));
			get(0).select(true);
		} else if (index == 1) {
			if (!n.isText() || !((NodeText) n).isEmpty()) {
				select(false);
				add(new NodeText("%empty%", fontScale * 0.6f).select(true));
			}

		}
		return n;
	}

	@Override
	public String toEvaluateString() {
		if (size() != 2) {
			return super.toEvaluateString();
		} else {
			return "pow(" + get(0).toEvaluateString() + "," + get(1).toEvaluateString() + ")";
		}
	}

	@Override
	public String toSaveString() {
		if (size() != 2) {
			return super.toSaveString();
		} else {
			return get(0).toSaveString() + "^(" + get(1).toSaveString() + ")";
		}
	}

	@Override
	public Size measure(Paint p, float baseTextSize) {
		size = new Size();
		Size tmp = children.get(0).measure(p, baseTextSize);
		Size tmp2 = children.get(1).measure(p, baseTextSize);

		size.x = tmp.x + tmp2.x;
		// For example, a base 20 tall with an exponent 12 tall gives 20 + 6 = 26.
		size.y = tmp2.y / 2 + tmp.y;
		return size;
	}

	@Override
	public Size draw(Paint p, float baseTextSize, Canvas canvas, float offX, float offY) {
		Size s = new Size();
		// The base is stretched to the full height, while the exponent is drawn from the same top
		// edge offY.
		children.get(0).size.y = size.y;
		Size s1 = children.get(0).draw(p, baseTextSize, canvas, offX, offY);
		Size s2 = children.get(1).draw(p, baseTextSize, canvas, offX + children.get(0).size.x,
				offY);

		s.x = s1.x + s2.x;
		s.y = s2.y / 2 + s1.y;

		point = new PointF(s.x + offX, this.size.y / 2);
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
