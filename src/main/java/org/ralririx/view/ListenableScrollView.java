package org.ralririx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import org.ralririx.JustMath;

public class ListenableScrollView extends ScrollView {

	public ListenableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ListenableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListenableScrollView(Context context) {
		super(context);
	}
	
	/**
	 * Executé si le scroll change et si onScrollChangeListener est défini.
	 * @param x Position horizontale du scroll dans la vue.
	 * @param y Position verticale du scroll dans la vue.
	 * @param oldx Ancienne position horizontale du scroll dans la vue.
	 * @param oldy Ancienne position verticale du scroll dans la vue.
	 */
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Fires only when the position really moved and while scrollTo(View) has not disabled the
		// listener.
		if(onScrollChangeListener != null && listenerEnabled && (x != oldx || y != oldy))
			onScrollChangeListener.onScrollChanged(this, x, y, oldx, oldy);
	}
	
	/**
	 * Ajoute un écouteur qui sera executé si le scroll change.
	 * @param l L'écouteur.
	 */
	public void setOnScrollChangeListener(onScrollChangeListener l) {
		onScrollChangeListener = l;
	}
	
	public void setListenerEnabled(boolean b) {
		listenerEnabled = b;
	}
	
	/**
	 * Executé lorsque le scroll change.
	 */
	public interface onScrollChangeListener {
		/**
		 * Executé si le scroll change.
		 * @param view La vue qui déclenche l'écouteur.
		 * @param x Position horizontale du scroll dans la vue.
		 * @param y Position verticale du scroll dans la vue.
		 * @param oldx Ancienne position horizontale du scroll dans la vue.
		 * @param oldy Ancienne position verticale du scroll dans la vue.
		 */
		public void onScrollChanged(ListenableScrollView view, int x, int y, int oldx, int oldy);
	}
	
	private View.OnClickListener onClickListener;
	private onScrollChangeListener onScrollChangeListener;
	private boolean listenerEnabled = true;
	private float touchX = -1, touchY = -1;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false while a cell is dragged keeps the scroll view from scrolling under the
		// drag.
		if(JustMath.isDragging()) // Si la ScrollView devient la cause d'un évènement alors qu'une cellule est déja dragggué.
			return false;
		// An ACTION_UP within 10 pixels of the last ACTION_DOWN on both axes counts as a click and
		// is consumed without passing it to the scroll handling; touchX and touchY start at -1, so
		// an ACTION_UP before any ACTION_DOWN only counts if it lands near that spot.
		if(onClickListener != null && ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - touchX) < 10 && Math.abs(ev.getY() - touchY) < 10)
			onClickListener.onClick(this);
		else {
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				touchX = ev.getX();
				touchY = ev.getY();
			}
			return super.onTouchEvent(ev);
		}
		return true;
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
	}
	
	public void scrollTo(View scrollTo) {
		if(scrollTo != null) {
			int position = getScrollY();
			int scrollHeight = getHeight();
			// Scrolls only when the view is not fully inside the visible range, then aligns its
			// top with the top of the scroll view.
			if(scrollTo.getTop() < position || scrollTo.getBottom() > position + scrollHeight) {
				// The listener is turned back on right after, so the change made by this call is
				// never reported.
				setListenerEnabled(false); // Evite OnScrollChanged.
				scrollTo(0, scrollTo.getTop());
				setListenerEnabled(true);
			}
		}
	}
}
