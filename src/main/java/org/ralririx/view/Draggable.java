package org.ralririx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draggables form a doubly linked chain through prev and next; the setters below update both sides
 * of one link but leave any former neighbour pointing here.
 */
public abstract class Draggable<T extends Draggable> extends View {

	public Draggable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public Draggable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public Draggable(Context context) {
		super(context);
	}
	// cell on ne peut pas avoir de prev/next impossibles
	protected T prev, next;
	
	public T next() { return next; }
	public T prev() { return prev; }
	
	/**
	 * Connecte this à next.
	 * @param next Le nouveau next du Draggable.
	 */
	public void next(T next) {
		this.next = next;
		// Only the back link of the new neighbour is set; a null next just cuts the chain after
		// this.
		if(next != null) next.prev = this;
	}
	
	/**
	 * Connecte this à prev.
	 * @param prev Le nouveau prev du Draggable.
	 */
	public void prev(T prev) {
		this.prev = prev;
		if(prev != null) prev.next = this;
	}
	
	/**
	 * @return Le décalage horizontal du Draggable.
	 */
	public abstract int getOffsetX();
	
	/**
	 * @return Le décalage vertical du Draggable.
	 */
	public abstract int getOffsetY();
	
	/**
	 * Fixe la marge supérieure du Draggable.
	 * @param marginTop La nouvelle marge supérieure.
	 */
	public void marginTop(int marginTop) {
		// Any ClassCastException from a parent with other layout params, or a NullPointerException
		// before layout params exist, is printed and the margin is left unchanged.
		try {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
			// Skipping equal values avoids a needless relayout through setLayoutParams.
			if(params.topMargin != marginTop) {
				params.topMargin = marginTop;
				setLayoutParams(params);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cette méthode est appelée lorsque la cellule est relachée.
	 */
	public abstract void onDrop();
}
