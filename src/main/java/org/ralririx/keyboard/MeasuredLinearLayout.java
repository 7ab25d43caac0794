package org.ralririx.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells a listener the size it is measured with, before its children are
 * measured, so views added by the listener are measured in the same pass.
 */
public class MeasuredLinearLayout extends LinearLayout {
    private OnMeasureListener onMeasureListener;

    public MeasuredLinearLayout(Context context) {
        super(context);
    }

    public MeasuredLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        onMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The listener runs first so that views it adds are measured in this same pass.
        if (onMeasureListener != null)
            onMeasureListener.onMeasure(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnMeasureListener {
        void onMeasure(int width, int height);
    }
}
