/*
 * Builds one keyboard page. Static grids list each page's keys with their column spans, and
 * init(page) chooses the grid. When the inflated layout reports its size, initKeyboard adds rows
 * of SimpleButtons separated by one-pixel divider views. It sizes the keys from the width and
 * stores the page's total height in the static height field, which the adapter and pager read. The
 * page number is saved in the instance state so a re-created fragment shows the same grid.
 */
package org.ralririx.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.ralririx.Logger;
import org.ralririx.R;

public class KeyboardFragment extends Fragment {
	/**
	 * Each inner array is one row of keys. The first row sets the column count: here 5 keys of
	 * span 1.
	 */
	private static Button[][] numbers = new Button[][]{
			{new Button(ButtonText._7), new Button(ButtonText._8), new Button(ButtonText._9),
					new Button(ButtonText.degree),
					new Button(ButtonText.backspace)},
			{new Button(ButtonText._4), new Button(ButtonText._5), new Button(ButtonText._6),
					new Button(ButtonText.minus),
					new Button(ButtonText.plus)},
			{new Button(ButtonText._1), new Button(ButtonText._2), new Button(ButtonText._3),
					new Button(ButtonText.divide),
					new Button(ButtonText.multiply)},
			{new Button(ButtonText.brackets), new Button(ButtonText._0), new Button(ButtonText.dot),
					new Button(ButtonText.sqrt),
					new Button(ButtonText.power)}};

	/**
	 * The last row has a single key, so initKeyboard pads it from the left to center it.
	 */
	private static Button[][] mathFunctions = new Button[][]{
			{new Button(ButtonText.sin), new Button(ButtonText.cos), new Button(ButtonText.tg),
					new Button(ButtonText.ctg)},
			{new Button(ButtonText.asin), new Button(ButtonText.acos), new Button(ButtonText.atg),
					new Button(ButtonText.actg)},
			{new Button(ButtonText.toDegrees), new Button(ButtonText.ln), new Button(ButtonText.lg),
					new Button(ButtonText.log)},
			{new Button(ButtonText.abs)}};

	/**
	 * The bottom row has five keys of span 2, so it fills the same 10 columns as the first row.
	 */
	private static Button[][] chars = new Button[][]{
			{new Button(ButtonText.q), new Button(ButtonText.w), new Button(ButtonText.e),
					new Button(ButtonText.r), new Button(ButtonText.t),
					new Button(ButtonText.y), new Button(ButtonText.u), new Button(ButtonText.i),
					new Button(ButtonText.o), new Button(ButtonText.p)},
			{new Button(ButtonText.a), new Button(ButtonText.s), new Button(ButtonText.d),
					new Button(ButtonText.f), new Button(ButtonText.g),
					new Button(ButtonText.h), new Button(ButtonText.j), new Button(ButtonText.k),
					new Button(ButtonText.l)},
			{new Button(ButtonText.colon), new Button(ButtonText.z), new Button(ButtonText.x),
					new Button(ButtonText.c), new Button(ButtonText.v),
					new Button(ButtonText.b), new Button(ButtonText.n), new Button(ButtonText.m),
					new Button(ButtonText.question)},
			{new Button(ButtonText.brackets, 2), new Button(ButtonText.equally, 2),
					new Button(ButtonText.up, 2), new Button(ButtonText.comma, 2),
					new Button(ButtonText.backspace, 2)}
	};

	/**
	 * The first row has 4 columns; each later row has two keys of span 2, which also fill 4.
	 */
	private static Button[][] programming = new Button[][]{
			{new Button(ButtonText.squareBracketLeft), new Button(ButtonText.squareBracketRight),
					new Button(ButtonText.lower), new Button(ButtonText.greater)},
			{new Button(ButtonText.index, 2), new Button(ButtonText._for, 2)},
			{new Button(ButtonText.plot, 2), new Button(ButtonText.newLine, 2)
			}
	};


	/**
	 * This is null until init is called with a page from 0 to 3; initKeyboard reads it.
	 */
	private Button[][] keyboard;

	private KeyboardAdapter.OnPressListener clickListener;
	private KeyboardAdapter.OnLongPressListener longClickListener;
	private int page;

    /**
     * This is shared by all fragments and only ever grows, so it ends up as the tallest page.
     */
    static int height;

	public KeyboardFragment init(int page) {
		this.page = page;
		// A page outside 0 to 3 leaves keyboard as it was, which is null on a new fragment.
		switch (page) {
			case 0: this.keyboard = mathFunctions; break;
			case 1: this.keyboard = numbers; break;
			case 2: this.keyboard = chars; break;
			case 3: this.keyboard = programming; break;
		}
		return this;
	}

	public KeyboardFragment setOnPressListener(KeyboardAdapter.OnPressListener listener) {
		this.clickListener = listener;
		return this;
	}
	public KeyboardFragment setOnLongPressListener(KeyboardAdapter.OnLongPressListener listener) {
		this.longClickListener = listener;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// R.layout.keyboard must inflate to a MeasuredLinearLayout or this cast fails.
		final MeasuredLinearLayout view = (MeasuredLinearLayout) inflater.inflate(R.layout.keyboard, container, false);
        if (savedInstanceState != null) {
            // The page comes back from the saved state; if the key is missing it falls back to 1,
            // the number pad.
            init(savedInstanceState.getInt("page", 1));
        }
        // Keys are built only once the real size is known. The listener removes itself so that
        // later measure passes do not add the rows again.
        view.setOnMeasureListener((width, height) -> {
			initKeyboard(view, width, height);
            view.setOnMeasureListener(null);
		});
		return view;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    private void initKeyboard(LinearLayout bottomPanel, int w, int h) {
        Logger.log("initKeyboard. widthPixels: " + w);
        int keyboardCols = 0;
        for (int i = 0; i < keyboard[0].length; i++) {
            keyboardCols += keyboard[0][i].colspan;
        }

        // The total width is split evenly over the first row's columns, rounded, then reduced by
        // one pixel. Example: w = 1080 with 5 columns gives (int)(216 + 0.5) - 1 = 215.
        final int itemWidth = (int) (w * 1f / keyboardCols + 0.5f) - 1;

        final int color = Color.parseColor("#0Fbebebe");
        // The h argument is not used; h is reset to 0 and sums the row heights and the dividers.
        h = 0;
        for (Button[] row : keyboard) {
            // A one-pixel divider goes between rows, not before the first row, and each one adds 1
            // to h.
            if (bottomPanel.getChildCount() != 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                View v = new SimpleColoredView(getActivity(), color);
                v.setLayoutParams(params);
                h += 1;
                bottomPanel.addView(v);
            }
            LinearLayout rowLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(params2);
            int colspan = 0;
            for (int i = 0; i < row.length; i++) {
                colspan += row[i].colspan;
            }
            // A row whose span total is below the first row's key count gets left padding of half
            // the gap. Example: math functions, w = 1080, 4 keys, itemWidth 269, last row span 1,
            // so the padding is 3 * 269 / 2 = 403.
            if (colspan < keyboard[0].length) {
                rowLayout.setPadding((keyboard[0].length - colspan) * itemWidth / 2, 0, 0, 0);
            }
            SimpleButton b = null;
            for (int i = 0; i < row.length; i++) {
                ButtonText bt = row[i].buttonText;
                // One divider leads the row, and one follows each key, so a row of n keys has n +
                // 1 dividers.
                if (rowLayout.getChildCount() == 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
                    View v = new SimpleColoredView(getActivity(), color);
                    v.setLayoutParams(params);
                    rowLayout.addView(v);
                }
                b = new SimpleButton(getActivity());
                b.setButtonText(bt);
                b.setWidth(row[i].colspan * itemWidth);
                // The listener fields are read when the key is pressed, so a listener set after
                // the keys are built still takes effect.
                b.setOnClickListener(view -> {
                    if (clickListener != null) {
                        clickListener.onClick(bt);
                    }
                });
                b.setOnLongClickListener(view -> {
                    if (longClickListener != null)
                        return longClickListener.onClick(bt);
                    // With no long-press listener the press is not consumed.
                    return false;
                });
                rowLayout.addView(b);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
                View v = new SimpleColoredView(getActivity(), color);
                v.setLayoutParams(params);
                rowLayout.addView(v);
            }
			// The row's height is taken from its last button.
			h += b.getCalculatedHeight() ;
            bottomPanel.addView(rowLayout);
        }
        if (h > height)
            this.height = h;
    }

    /**
     * One key in a grid: the ButtonText and the number of columns it spans, which defaults to 1.
     */
    private static class Button {
		final ButtonText buttonText;
		final int colspan;

		public Button(ButtonText buttonText) {
			this(buttonText, 1);
		}
		public Button(ButtonText buttonText, int colspan) {
			this.buttonText = buttonText;
			this.colspan = colspan;
		}
	}

    /**
     * A view that fills its whole canvas with a single color; it is used for the one-pixel
     * dividers.
     */
    private static class SimpleColoredView extends View {
        Paint p = new Paint();
        public SimpleColoredView(Context context, int color) {
            super(context);
            p.setColor(color);
        }

        @Override
        public void onDraw(Canvas c) {
            c.drawPaint(p);
        }
    }
}
