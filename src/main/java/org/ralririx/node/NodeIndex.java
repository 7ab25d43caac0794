/*
 * Renders an index as a list whose children are scaled to 0.7 of its font scale. The text forms
 * enclose the children in square brackets. draw shifts the row down by half of this node's
 * measured height.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.ralririx.Size;

public class NodeIndex extends NodeList {

	public NodeIndex(float _fontScale) {
		super(_fontScale);
	}

	@Override
	protected float scaleFactor() {
		return  0.7f;
	}
	
	@Override
	public NodeType type() {
		return NodeType.INDEX;
	}

	@Override
	public String toEvaluateString() {
		StringBuilder tmp = new StringBuilder("[");
		for (Node n : children) {
			tmp.append(n.toEvaluateString());
		}
		tmp.append(']');
		return tmp.toString();
	}

	@Override
	public String toSaveString() {
		return "[" + super.toSaveString() + "]";
	}

	@Override
	public Size draw(Paint p, float baseTextSize, Canvas canvas, float offX, float offY) {
		
		
		// For example, a measured height of 20 draws the children 10 units below offY.
		return super.draw(p, baseTextSize, canvas, offX, offY + size.y  / 2);
	}
}
