/*
 * A TouchEvent whose rings are 120° arcs: angles 120 to 240 (left side) when left, otherwise 300
 * to 60 (right side).
 */
package org.ralririx.tutorial;

import android.graphics.Canvas;
import android.graphics.RectF;

class SwipeEvent extends TouchEvent {
    private RectF rectF = new RectF();
    private boolean left;

    SwipeEvent(float x, float y, boolean left) {
        super(x, y);
        this.left = left;
    }

    @Override
    protected void drawElement(Canvas c, float r) {
        rectF.set(x - r, y - r, x + r, y + r);
        if (left)
            c.drawArc(rectF, 120, 120, false, paint);
        else
            c.drawArc(rectF, 300, 120, false, paint);
    }
}
