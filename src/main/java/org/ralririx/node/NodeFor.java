/*
 * Lays out a for-loop as five children: the "for " keyword, the variable list, the " in " keyword,
 * the iterable list and the block. The first four form a header row at a common height, and the
 * block sits below it, flush left. The getters return the evaluate text of the variable and
 * iterable lists. getBlock casts, so the fifth child must be a NodeBlock.
 */
package org.ralririx.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ralririx.Size;

public class NodeFor extends NodeList {

	public NodeFor(NodeList variable, NodeList in, NodeList block, float _fontScale) {
		super(_fontScale);
		add(new NodeText("for ", _fontScale * scaleFactor(), false, Node.colorReservedWords));
		super.removeBrackets(variable);
		add(variable);
		add(new NodeText(" in ", _fontScale * scaleFactor(), false, Node.colorReservedWords));
		super.removeBrackets(in);
		add(in);
		add(block);

	}

	@Override
	public NodeType type() {
		return NodeType.FOR;
	}

	@Override
	public String toEvaluateString() {
		// For example, variable i, iterable xs and a block give for(i)in(xs) followed by the
		// block's braces.
		return "for(" + get(1).toEvaluateString() + ")in(" + get(3).toEvaluateString() + ") " + get(4).toEvaluateString();
	}

	@Override
	public String toSaveString() {
		return "for(" + get(1).toSaveString() + ")in(" + get(3).toSaveString() + ") " + get(4).toSaveString();
	}
	
	@Override
	public Node remove(int i){
		((NodeList) get(i)).children().clear();
		((NodeList) get(i)).add( new NodeText(fontScale));
		return null;
	}

	@Override
	public Size measure(Paint p, float baseTextSize) {
		size = new Size();
		for (int i = 0; i < 4; i++) {
			Node n = children.get(i);
			Size s = n.measure(p, baseTextSize);
			size.x += s.x;
			size.y = Math.max(s.y, size.y);
		}
		// Every header child gets the tallest header height, so the keywords line up with a taller
		// variable or iterable.
		for (int i = 0; i < 4; i++) {
			Node n = children.get(i);
			n.size.y = size.y;
		}

		NodeList block = (NodeList) get(4);
		block.measure(p, baseTextSize);

		size.x = Math.max(size.x, block.size.x);
		size.y = size.y + block.size.y;

		return size;
	}

	@Override
	public Size draw(Paint p, float baseTextSize, Canvas canvas, float offX, float offY) {
		Size s = new Size();
		for (int i = 0; i < 4; i++) {
			Node n = children.get(i);
			Size s1 = n.draw(p, baseTextSize, canvas, offX + s.x, offY);
			s.append(s1);
		}
		// The header height comes from the first child, which measure stretched to the shared
		// header height.
		s.y = children.get(0).size.y;
		NodeList block = (NodeList) get(4);
		block.draw(p, baseTextSize, canvas, offX, offY + s.y);

		point = new PointF(s.x+ offX, this.size.y / 2 + offY);

		return s;
	}

	public String getVariable() {
		return get(1).toEvaluateString();
	}

	public String getIterable() {
		return get(3).toEvaluateString();
	}

	public NodeBlock getBlock() {
		return (NodeBlock) get(4);
	}

}
