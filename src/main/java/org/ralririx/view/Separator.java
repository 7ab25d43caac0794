/*
 * Fills its whole area with one shared color; each constructor copies that color into the
 * instance's paint, so the line's size and thickness come entirely from the layout.
 */
package org.ralririx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Représente une ligne graphique.
 */
public class Separator extends View {
	
	/**
	 * Parsed once and shared by every instance.
	 */
	private static int color = Color.parseColor("#5Fbebebe");
	private Paint p = new Paint();

	public Separator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		p.setColor(color);
	}

	public Separator(Context context, AttributeSet attrs) {
		super(context, attrs);
		p.setColor(color);
	}

	public Separator(Context context) {
		super(context);
		p.setColor(color);
	}

	@Override
	public void onDraw (Canvas c) {
		// drawPaint covers the whole canvas clip, so there is no shape or border to draw.
		c.drawPaint(p);
	}
}
