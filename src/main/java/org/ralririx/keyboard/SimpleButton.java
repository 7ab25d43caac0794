/*
 * A keyboard key view that shows a ButtonText either as plain text or as a parsed formula tree,
 * sizes itself from that content plus the ButtonText offsets, and handles touches itself to fire
 * click and long-press callbacks. setButtonText must run before measuring or drawing, because
 * onMeasure, draw and getCalculatedHeight all read buttonText. Offsets 1 and 3 pad the width and
 * offsets 0 and 2 pad the height. Offset 3 is the left drawing inset and offset 0 the top one.
 */
package org.ralririx.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

import org.ralririx.JustMath;
import org.ralririx.Logger;
import org.ralririx.Size;
import org.ralririx.node.Node;

public class SimpleButton extends View {

  private float fontSize = JustMath.dp2px(20);
  private Node node;
  private Size nodeSize;
  private ButtonText buttonText;
  /**
   * -1 means the width comes from the content; a value of 0 or more fixes the width and centres
   * the content horizontally.
   */
  private int width = -1;
  private Paint p = new Paint();
  private static int COLOR_TOUCHED = Color.parseColor("#0099CC");
  private static int COLOR = Color.WHITE;
  private View.OnClickListener clickListener;
  private View.OnLongClickListener longClickListener;
  private boolean touched;
  /**
   * A new flag is made on each ACTION_DOWN, so a delayed long-press callback reads the flag of its
   * own press and is not revived by a later press.
   */
  private volatile AtomicBoolean pressed;

  public SimpleButton(Context context) {
    super(context);
  }

  public SimpleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SimpleButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Stored only in this field and not passed to the base View, so the listener is called solely
   * from this class's onTouchEvent.
   */
  public void setOnClickListener(View.OnClickListener l) {
    clickListener = l;
  }

  public void setOnLongClickListener(View.OnLongClickListener l) {
    longClickListener = l;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
    boolean result = true;
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      touched = true;
      pressed = new AtomicBoolean(true);
      AtomicBoolean local = pressed;
      // The long-press action fires after the system timeout unless UP, CANCEL or a move off the
      // button cleared this press's flag first; an UP on the button still fires the click, even
      // after a long press ran.
      JustMath.getHandler().postDelayed(() -> {
        Logger.log("longClickListener: " + local.get());
        if (local.get() && longClickListener != null)
          longClickListener.onLongClick(this);
      }, ViewConfiguration.getLongPressTimeout());
      invalidate();
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      if (pressed != null)
        pressed.set(false);
      // touched was cleared if the finger left the button, and then the release is no click.
      boolean click = touched;
      touched = false;
      invalidate();
      if (clickListener != null && click) {
        clickListener.onClick(this);
      }
    } else if (event.getAction() == MotionEvent.ACTION_MOVE && touched && (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight())) {
      if (pressed != null)
        pressed.set(false);
      touched = false;
      invalidate();
      result = false;
    } else {
      if (event.getAction() == MotionEvent.ACTION_CANCEL && touched) {
        if (pressed != null)
          pressed.set(false);
        touched = false;
        invalidate();
      }
      // Actions not handled above go to the base View.
      result = super.onTouchEvent(event);
    }
    return result;
  }

  public void setWidth(int width) {
    this.width = width;
    // onMeasure ignores its spec arguments, so calling it directly stores a measured size built
    // from the new width.
    onMeasure(-1, -1);
  }

  /**
   * The Paint set up here is reused by onMeasure and draw. Node text is parsed, rewritten by the
   * pattern pass, coloured and measured once, and the size is cached in nodeSize.
   */
  public void setButtonText(ButtonText s) {
    this.buttonText = s;
    p.setAntiAlias(true);
    p.setTextSize(fontSize);
    p.setColor(COLOR);
    if (s.isNode) {
      Node n = Node.parse(s.text);
      Node.findPatterns(n);
      n.setCustomColor(COLOR);
      nodeSize = n.measure(p, fontSize);
      node = n;
    }
  }

  public ButtonText getButtonText() {
    return buttonText;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (width < 0) {
      int w;
      if (nodeSize != null)
        w = (int) nodeSize.x;
      else
        w = (int) p.measureText(buttonText.text);
      // Example: text 30px wide with offsets 1 and 3 converting to 16px measures 46px wide. The
      // height is the node height, or fontSize for plain text, plus the vertical offsets.
      setMeasuredDimension((int) (w + JustMath.dp2px(buttonText.offsets[1] + buttonText.offsets[3])), (int) ((nodeSize != null ? nodeSize.y : fontSize) + JustMath.dp2px(buttonText.offsets[0] + buttonText.offsets[2])));
    } else {
      // In fixed-width mode the height is fontSize plus the vertical offsets, even when a node is
      // shown.
      setMeasuredDimension(width, (int) (fontSize + JustMath.dp2px(buttonText.offsets[0] + buttonText.offsets[2])));
    }
  }

  @Override
  public void draw(Canvas canvas) {
    if (touched) {
      // The touched highlight fills the whole canvas, then the colour is reset so the content
      // still draws in COLOR.
      p.setColor(COLOR_TOUCHED);
      canvas.drawPaint(p);
      p.setColor(COLOR);
    }
    if (node != null) {
      // x is the left offset in auto mode, or else the centring gap: width 100 and node width 60
      // give 20.
      node.draw(p, fontSize, canvas, width < 0 ? JustMath.dp2px(buttonText.offsets[3]) : (width - nodeSize.x) / 2, JustMath.dp2px(buttonText.offsets[0]));
    } else {
      if (width < 0)
        canvas.drawText(buttonText.text, JustMath.dp2px(buttonText.offsets[3]), fontSize + JustMath.dp2px(buttonText.offsets[0]), p);
      else
        canvas.drawText(buttonText.text, (width - p.measureText(buttonText.text)) / 2, fontSize + JustMath.dp2px(buttonText.offsets[0]), p);
    }
  }

  /**
   * Uses the same formula as fixed-width measuring and does not consult nodeSize.
   */
  public int getCalculatedHeight() {
    return (int) (fontSize + JustMath.dp2px(buttonText.offsets[0] + buttonText.offsets[2]));
  }
}
