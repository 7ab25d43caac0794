/*
 * Holds a range as three children: left, middle and right. List sides lose their outer brackets.
 * There are no measure or draw overrides, so the node lays out as a plain NodeList row, and its
 * save text is the inherited concatenation. The evaluate text brackets both sides only when the
 * node is nested.
 */
package org.ralririx.node;

import org.ralririx.Logger;

public class NodeRange extends NodeList {

	public NodeRange(Node left, Node middle, Node right, float _fontScale) {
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

	}

	@Override
	public NodeType type() {
		return NodeType.RANGE;
	}

	@Override
	public String toEvaluateString() {
		if (size() != 3) {
			return super.toEvaluateString();
		} else {
			StringBuilder b = new StringBuilder();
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
	public Node change(Node oldChild, Node newChild) {
		newChild.parent = this;
		Logger.log(this);
		int index = children.indexOf(oldChild);
		Node tmp = children.set(index, newChild);
		Logger.log(this);
		return tmp;
	}
}
