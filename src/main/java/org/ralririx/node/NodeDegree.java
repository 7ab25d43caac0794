/*
 * Marks its first child as degrees, so the evaluate text wraps that child in toRadians(...).
 * Removing a child first puts a selected empty placeholder in this node's slot in the parent.
 */
package org.ralririx.node;

public class NodeDegree extends NodeList {

	public NodeDegree(float _fontScale) {
		super(_fontScale);
	}

	@Override
	public NodeType type() {
		return NodeType.DEGREE;
	}

	@Override
	public String toEvaluateString() {
		return "toRadians(" + get(0).toEvaluateString() + ")";
	}

	@Override
	public boolean onBackspaceChild(Node caller) {
		// A backspace from the child itself is allowed to proceed. From anywhere else, this node
		// is replaced in its parent by its first child, now selected.
		if (caller == this.get(0)) {
			return true;
		} else {
			int i = parent.indexOf(this);
			parent.set(i, this.get(0).select(true));
			return false;
		}
	}
	
	@Override
	public Node remove(int i){
		int index = parent.indexOf(this);
		parent.set(index, new NodeText("%empty%", parent.fontScale).select(true));
		return super.remove(i);
	}
}
