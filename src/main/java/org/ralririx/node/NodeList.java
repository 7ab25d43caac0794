/*
 * Serves as the base container that keeps ordered children, each with a parent link and a font
 * scale derived from this node's scale times scaleFactor(). measure sums the child widths and
 * takes the tallest height, then forces every child to that height. draw then lays the children
 * out left to right with those sizes and records the right-middle point. The editing methods
 * remove, change, set, backspace and trim rewire parent links, and subclasses override them for
 * their fixed slots.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.ralririx.Size;

public class NodeList extends Node {

	/**
	 * children() returns this same list, so changes made by callers act directly on the tree.
	 */
	protected List<Node> children = new ArrayList<Node>();

	public NodeList(float _fontScale) {
		fontScale = _fontScale;
	}

	public void add(Node n) {
		n.parent = this;
		children.add(n);
		// Only the added node's own scale is set here. Its descendants are rescaled only through
		// setFontScale.
		n.fontScale = fontScale * scaleFactor();
	}

	public void add(int index, Node n) {
		n.parent = this;
		children.add(index, n);
		n.fontScale = fontScale * scaleFactor();
	}

	public void addAll(Collection<Node> ch) {
		for (Node a : ch) {
			a.parent = this;
			children.add(a);
			a.fontScale = fontScale * scaleFactor();
		}

	}

	public int indexOf(Node n) {
		return children.indexOf(n);
	}

	protected void removeBrackets(NodeList list) {
		// Stripping needs more than two children and a first child whose evaluate text is "(". The
		// last child is then removed too; for example, "(", "x", ")" becomes "x".
		if (list.size() > 2 && list.get(0).toEvaluateString().equals("(")) {
			list.remove(0);
			list.remove(list.size() - 1);

		}
	}

	@Override
	public void setFontScale(float _fontScale) {
		fontScale = _fontScale;
		for (Node n : children) {
			n.setFontScale(_fontScale * scaleFactor());
		}
	}

	public Node remove(int index) {
		return children.remove(index);
	}

	public void remove(Node n) {
		// If n is not a child, indexOf gives -1 and ArrayList.remove throws.
		remove(indexOf(n));
	}

	public Node change(Node oldChild, Node newChild) {
		newChild.parent = this;
		Node tmp = null;
		int index = children.indexOf(oldChild);
		if (index != -1) {
			// A list replacement is flattened, with its children spliced in at the old position;
			// for example, replacing b in [a, b, c] with [x, y] gives [a, x, y, c].
			if (newChild.isList()) {
				tmp = children.remove(index);
				for (Node ch : ((NodeList) newChild).children) {
					ch.parent = this;
					ch.fontScale = fontScale * scaleFactor();
				}

				children.addAll(index, ((NodeList) newChild).children);
			} else {
				tmp = children.set(index, newChild);
			}
		} else {
			// An oldChild that is not found causes newChild to be appended, and null is returned.
			children.add(newChild);
		}

		return tmp;
	}

	public Node last() {
		// On an empty list, this throws IndexOutOfBoundsException.
		return children.get(children.size() - 1);
	}

	public Node get(int i) {
		return children.get(i);
	}

	public int size() {
		return children.size();
	}

	@Override
	public boolean isText() {
		return false;
	}

	@Override
	public boolean isList() {
		return true;
	}

	@Override
	public Size draw(Paint p, float baseTextSize, Canvas canvas, float offX, float offY) {
		Size s = new Size();
		for (int i = 0; i < children.size(); i++) {
			// Each child's height is re-forced to the row height from measure, in case it changed
			// since.
			if (children.get(i).size.y != size.y) {
				children.get(i).size.y = size.y;
			}
			Size s1 = children.get(i).draw(p, baseTextSize, canvas, offX + s.x, offY);
			s.append(s1);
		}
		point = new PointF(s.x+ offX, this.size.y / 2 + offY);

		return s;
	}

	@Override
	public Size measure(Paint p, float baseTextSize) {
		size = new Size();
		for (Node n : children) {
			Size s = n.measure(p, baseTextSize);
			size.x += s.x;
			size.y = Math.max(s.y, size.y);
		}
		for (Node n : children) {
			n.size.y = size.y;
		}
		return size;
	}

	@Override
	public String toEvaluateString() {
		StringBuilder tmp = new StringBuilder();
		for (Node n : children) {
			tmp.append(n.toEvaluateString());
		}
		return tmp.toString();
	}

	@Override
	public void setCustomColor(int color) {
		for (Node n : children)
			n.setCustomColor(color);
	}

	@Override
	public String toSaveString() {
		StringBuilder tmp = new StringBuilder();
		for (Node n : children) {
			tmp.append(n.toSaveString());
		}
		return tmp.toString();
	}

	@Override
	public void backspace() {
		if (parent != null) {
			int i = parent.indexOf(this);
			// The previous sibling is selected, then this list is removed from its parent. A
			// top-level parent left empty gets a selected placeholder, and a root list resets
			// itself to a single placeholder.
			if (i > 0) {
				parent.get(i - 1).select(true);
			}
			if (i != -1) {
				parent.remove(i);
			}

			if (parent.parent == null && parent.size() == 0) {
				parent.add(new NodeText("%empty%",parent.fontScale).select(true));
			}
		} else {
			children.clear();
			add(new NodeText("%empty%", fontScale).select(true));
		}
	}

	@Override
	public NodeType type() {
		return NodeType.LIST;
	}

	@Override
	public String toString() {
		String tmp = this.type() + ": (";
		for (int i = 0; i < children.size(); i++) {
			if (i > 0)
				tmp += " ";
			tmp += children.get(i);
		}
		tmp += ")";
		return tmp;
	}

	public List<Node> children() {
		return children;
	}

	public void trim() {
		for (Node ch : children) {
			if (ch.isList())
				((NodeList) ch).trim();
		}
		if (children.size() == 1) {
			// The tree is trimmed bottom-up. A plain LIST whose only child is also a LIST is
			// replaced in its parent by that child.
			if (parent != null && type() == NodeType.LIST && children.get(0).type() == NodeType.LIST) {
				int i = parent.indexOf(this);
				parent.set(i, children.get(0));
				
			}
		}
	}

	public Node getEmptyOrLast() {
		for (Node ch : children) {
			// The search is depth-first for the first empty text node. If none is found, it falls
			// back to the last direct child.
			if (ch.isText() && ((NodeText) ch).isEmpty()) return ch;
			if (ch.isList()){
				ch = ((NodeList) ch).getEmptyOrLast();
				if (ch.isText() && ((NodeText) ch).isEmpty()){
					return ch;
				}
			}
		}
		return last();
	}

	public void set(int i, Node n) {
		n.parent = this;
		// Unlike add, set does not update the new node's font scale.
		children.set(i, n);
	}

	public boolean onBackspaceChild(Node caller) {
		// By default, backspace from a child proceeds. NodeDegree overrides this.
		return true;	
	}
}
