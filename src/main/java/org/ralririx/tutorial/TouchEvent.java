/*
 * Draws three concentric orange rings of 7, 11 and 15 dp around a point, starting 0, 3 and 7 steps
 * apart, each fading in and out. Every draw advances step; after 24 draws the event reports
 * complete. Subclasses change the ring shape by overriding drawElement.
 */
package org.ralririx.tutorial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.ralririx.JustMath;

class TouchEvent {
    protected float x, y;
    /**
     * Volatile because the overlay's render thread reads and advances it.
     */
    protected volatile int step = 0;
    protected Paint paint;

    TouchEvent(float x, float y) {
        this.x = x;
        this.y = y;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FF8800"));
        paint.setStrokeWidth(JustMath.dp2px(1));
    }

    // fades in, holds, then fades out over 16 steps starting at shift
    private int alpha(int i, int shift) {
        // With shift 0: step 4 gives 127, steps 6 to 8 give 255, step 10 gives 255 - 2 * 31.875 =
        // 191, and step 16 reaches 0.
        if (shift > i || i - shift > 16)
            return 0;
        else if (i - shift > 8)
            return (int) (255 - (i - shift - 8) * (255f / 8));
        else if (i - shift > 5) return 255;
        else
            return (int) ((i - shift) * (255f / 8));
    }

    public void draw(Canvas c) {
        paint.setAlpha(alpha(step, 0));
        drawElement(c, JustMath.dp2px(7));
        paint.setAlpha(alpha(step, 3));
        drawElement(c, JustMath.dp2px(11));
        paint.setAlpha(alpha(step, 7));
        drawElement(c, JustMath.dp2px(15));
        step++;
    }

    protected void drawElement(Canvas c, float r) {
        c.drawCircle(x, y, r, paint);
    }

    public boolean isComplete() {
        // The last ring, shifted by 7, has faded to 0 by step 23, so nothing visible is lost.
        return step > 23;
    }
}
