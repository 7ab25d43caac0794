/*
 * Stand-in for the drawer-arrow drawable (not served by any registry here), a small drawable of
 * its own: three bars at parameter 0 morph into an arrow at parameter 1 while the icon turns half
 * a circle, one way or the other as flip says.
 */
package chrisrenke.drawerarrowdrawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawerArrowDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float parameter;
    private boolean flip;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        size = (int) (24 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2 * density);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setParameter(float parameter) {
        this.parameter = parameter;
        invalidateSelf();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float half = Math.min(bounds.width(), bounds.height()) * 0.35f;
        float gap = half * 0.7f, head = half * 0.7f, p = parameter;
        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.rotate((flip ? -180 : 180) * p);
        canvas.drawLine(-half, 0, half, 0, paint);
        // the outer bars turn into the two strokes of the arrow head at the right end
        for (int side = -1; side <= 1; side += 2) {
            canvas.drawLine(lerp(-half, half - head, p), lerp(side * gap, side * head, p), half, lerp(side * gap, 0, p), paint);
        }
        canvas.restore();
    }

    private static float lerp(float from, float to, float p) {
        return from + (to - from) * p;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
