/*
 * Supplies the four keyboard pages to a ViewPager. It creates a KeyboardFragment for each position
 * and hands the current press and long-press listeners to fragments it creates and to fragments
 * the FragmentManager brings back.
 */
package org.ralririx.keyboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class KeyboardAdapter extends FragmentStatePagerAdapter {
	private OnPressListener onPressListener;
	private OnLongPressListener onLongPressListener;

	public KeyboardAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// Four pages, matching cases 0 to 3 in KeyboardFragment.init.
		return 4;
	}

	@Override
	public Fragment getItem(int position) {
		return new KeyboardFragment().init(position).setOnPressListener(onPressListener).setOnLongPressListener(
				onLongPressListener);
	}

	public int  getHeight(){
		// This is a static value shared by every fragment, holding the tallest page laid out so
		// far; it is 0 until a page has been measured.
		return KeyboardFragment.height;
	}

	public void setOnPressListener(OnPressListener onPressListener) {
		this.onPressListener = onPressListener;
	}

	public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
		this.onLongPressListener = onLongPressListener;
	}

    @Override
    public KeyboardFragment instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored from saved state without calling getItem. Listeners
        // are not saved with the state, so they are set again here.
        KeyboardFragment fragment = (KeyboardFragment)super.instantiateItem(container, position);
        fragment.setOnPressListener(onPressListener);
        fragment.setOnLongPressListener(onLongPressListener);
        return fragment;
    }

    public static interface OnPressListener {
        void onClick(ButtonText buttonText);

    }

    public static interface OnLongPressListener {
        /**
         * The returned boolean becomes the key view's long-click result, so true consumes the
         * press.
         */
        boolean onClick(ButtonText buttonText);

    }
}
