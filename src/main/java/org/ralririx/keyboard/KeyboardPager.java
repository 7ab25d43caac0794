/*
 * A ViewPager that holds the keyboard pages and shows or hides them next to a view it is attached
 * to. Showing it places the pager at the bottom with the adapter's height, shrinks the attached
 * view by that height, slides the pager up, then runs onShow. Hiding it slides the pager down,
 * runs onHide, collapses the pager to height 0 and sets the attached view back to MATCH_PARENT.
 * setAdapter must come before setAttachedTo, and both before showMyKeyboard, because these read
 * keyboardAdapter and attachedTo.
 */
package org.ralririx.keyboard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import org.ralririx.Logger;
import org.ralririx.R;

public class KeyboardPager extends ViewPager {
	/**
	 * Keeps repeated show or hide calls from applying the layout changes a second time.
	 */
	private boolean bottomPanelIsVisible;
	private KeyboardAdapter keyboardAdapter;
    private Runnable onShow;
    private Runnable onHide;
    private View attachedTo;

    public KeyboardPager(Context context) {
		super(context);
	}

	public KeyboardPager(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

    /**
     * Keeps the typed adapter so getHeight() can be read later.
     */
    public void setAdapter(KeyboardAdapter adapter) {
        super.setAdapter(adapter);
        keyboardAdapter = adapter;
    }

    public void setAttachedTo(View view) {
        attachedTo = view;
        // The height is read now, so it is 0 if no keyboard page has been measured yet.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        keyboardAdapter.getHeight());
        params.addRule(RelativeLayout.BELOW, attachedTo.getId());
        setLayoutParams(params);
    }

    public void setOnShow(Runnable onShow) {
        this.onShow = onShow;
    }
    public void setOnHide(Runnable onHide) {
        this.onHide = onHide;
    }

    /**
     * Returns true only when the shown or hidden state actually changes.
     */
    public boolean showMyKeyboard(boolean show) {

        boolean changed = false;

        if (show == true) {

            if (bottomPanelIsVisible == false) {

                changed = true;
                bottomPanelIsVisible = true;

                Logger.log("keyboardAdapter.getHeight(): " + keyboardAdapter.getHeight());
                Logger.log("findViewById(R.id.workspace_pager).getHeight(): " + attachedTo.getHeight());
                Logger.log("diff: " + (attachedTo.getHeight() - keyboardAdapter.getHeight()));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        keyboardAdapter.getHeight());
                // The keyboard sits at the bottom and the attached view shrinks by the keyboard's
                // height. Example: an attached view 1600 px tall with a 600 px keyboard becomes
                // 1000 px.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, attachedTo.getId());
                setLayoutParams(params);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) attachedTo.getLayoutParams();
                params2.height = attachedTo.getHeight() - keyboardAdapter.getHeight();
                attachedTo.setLayoutParams(params2);

                Animation slide_up = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                slide_up.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // onShow runs only after the slide-up animation ends.
                        if (onShow != null)
                            onShow.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                this.setVisibility(VISIBLE);
                this.startAnimation(slide_up);
                Logger.log("showMyKeyboard return true");

            } else {
                // When the keyboard is already shown, onShow runs at once with no animation or
                // layout change.
                if (onShow != null)
                    onShow.run();
            }
        } else {

            if (bottomPanelIsVisible == true) {
                changed = true;
                Logger.log("hide keyboard");
                bottomPanelIsVisible = false;
                Animation slide_down = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                this.setVisibility(INVISIBLE);
                slide_down.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the slide-down, onHide runs first; then the pager gets fresh
                        // params of height 0 without its earlier placement rule, and the attached
                        // view is given back its full height.
                        if (onHide != null)
                            onHide.run();

                        KeyboardPager.this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachedTo.getLayoutParams();
                        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        attachedTo.setLayoutParams(params);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                this.startAnimation(slide_down);
            }
        }


        return changed;
    }

}
