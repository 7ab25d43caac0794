/*
 * Stacks lines vertically, with each child being one line. measure adds a 15-unit left indent and
 * 4 units above each line, and draw places every line at those same offsets. Both text forms join
 * the lines with newlines inside braces. remove always leaves at least one line, because it adds
 * an empty line when the last one goes.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ralririx.Size;

public class NodeBlock extends NodeList {

	static int offsets[] = { 4, 0, 0, 15 }; //top, right, bottom, left

	public NodeBlock(float _fontScale) {
		super(_fontScale);
	}

	@Override
	public NodeType type() {
		return NodeType.BLOCK;
	}

	public String toEvaluateString() {
		return lines(false);
	}

	@Override
	public String toSaveString() {
		return lines(true);
	}

	private String lines(boolean save) {
		StringBuilder tmp = new StringBuilder("{");
		for (Node n : children) {
			// The builder starts as "{", so a newline is written only once some earlier line has
			// added text.
			if (tmp.length() > 1) {
				tmp.append('\n');
			}
			tmp.append(save ? n.toSaveString() : n.toEvaluateString());
		}
		tmp.append('}');
		return tmp.toString();
	}

	/**
	 * A line is replaced in place, so a new line given as a list stays one line.
	 */
	@Override
	public Node change(Node oldChild, Node newChild) {
		newChild.parent = this;
		return children.set(children.indexOf(oldChild), newChild);
	}

	@Override
	public Size measure(Paint p, float baseTextSize) {
		this.size = new Size();
		for (Node n : children) {
			Size tmp = n.measure(p, baseTextSize);
			size.x = Math.max(tmp.x + offsets[3] + offsets[1], size.x);
			size.y = size.y + tmp.y + offsets[0] + offsets[2];
		}
		return size;
	}

	@Override
	public Size draw(Paint p, float baseTextSize, Canvas canvas, float offX, float offY) {
		Size s = new Size();
		for (Node n : children) {
			// Each line steps down by its height and the top and bottom offsets, as measured.
			n.draw(p, baseTextSize, canvas, offX + offsets[3], s.y + offY + offsets[0]);
			s.y += n.size.y + offsets[0] + offsets[2];
			// The returned width is the widest line without the 15-unit indent that measure
			// includes.
			s.x = Math.max(s.x, n.size.x);
		}

		point = new PointF(s.x + offX, this.size.y / 2 + offY);
		return s;
	}

	/**
	 * Each new line is a list holding a selected empty placeholder scaled by fontScale *
	 * scaleFactor().
	 */
	public void addLine() {
		NodeList tmp = new NodeList(fontScale);
		tmp.add(new NodeText("%empty%", fontScale * scaleFactor()).select(true));
		add(tmp);
	}

	public void addLine(int position) {
		NodeList tmp = new NodeList(fontScale);
		tmp.add(new NodeText("%empty%", fontScale * scaleFactor()).select(true));
		add(position, tmp);

	}	
	@Override
	public Node remove(int index) {
		Node n = children.remove(index);
		// Refilling here keeps the block from ever being left with zero lines.
		if (children.isEmpty()) {
			addLine();
		}
		return n;
	}
}
