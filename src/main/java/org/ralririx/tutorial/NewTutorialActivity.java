/*
 * Shows a five-page tutorial in a ViewPager with an underline indicator and a Next button that
 * becomes Close on the last page. The current page lives in static fields shared across activity
 * instances: onCreate, back and the toolbar item set it to 0, and the page-change listener updates
 * it. Each time a page is selected, the new page's TutorialFragment is reset and an earlier page
 * above index 1 is canceled. The pager's scroller is swapped by reflection for one that animates
 * every page change over a fixed 300 ms.
 */
package org.ralririx.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.Scroller;

import com.viewpagerindicator.UnderlinePageIndicator;
import com.wizzardo.tools.reflection.FieldReflection;

import org.ralririx.Logger;
import org.ralririx.R;

public class NewTutorialActivity extends ActionBarActivity {
    private final static String TAG = "TutorialActivity";
    /**
     * Static, so it outlives any single activity instance; onResume relies on it to find the page
     * to reset.
     */
    private static int position = 0;
    private static int positionPrev = -1;
    private Adapter adapter;
    private Button nextButton;
    private ViewPager pager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial);
        nextButton = (Button) findViewById(R.id.nextButton);
        // With 5 pages the last index is 4: a click there finishes the activity, any other click
        // moves to position + 1.
        nextButton.setOnClickListener((view) -> {
            if (position == adapter.getCount() - 1) {
                finish();
            } else {
                pager.setCurrentItem(position + 1);
            }
        });

        // Reset here because the static value may still hold the page left open by an earlier
        // instance.
        position = 0;
        adapter = new Adapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // If the field lookup fails, the pager keeps its default scroller and page changes still
        // work.
        setScroller(pager);

        UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setFades(false);
        indicator.setCurrentItem(position);
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Saved before position is overwritten so the page just left can be canceled
                // below.
                positionPrev = position;
                Logger.log(TAG, "onPageSelected: " + i);
                position = i;
                if (position == adapter.getCount() - 1)
                    nextButton.setText(R.string.tutorial_close);
                else
                    nextButton.setText(R.string.next);

                // Page 0 is a TextFragment, so the cast is only made for pages 1 to 4;
                // instantiateItem hands back the fragment the adapter already holds for that page.
                if (position != 0)
                    ((TutorialFragment) adapter.instantiateItem(pager, position)).reset();

                // Only pages 2 to 4 are canceled when left; leaving page 0 or 1 cancels nothing.
                if (positionPrev > 1)
                    ((TutorialFragment) adapter.instantiateItem(pager, positionPrev)).cancel();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        // Set on the indicator, which setViewPager has bound to the pager, so the indicator passes
        // page changes on to this listener.
        indicator.setOnPageChangeListener(listener);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the visible tutorial page after the activity comes back, again skipping the
        // text page at index 0.
        if (position != 0)
            ((TutorialFragment) adapter.instantiateItem(pager, position)).reset();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        position = 0;
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        position = 0;
        super.onBackPressed();
    }

    private void setScroller(ViewPager pager) {
        try {
            // Reaches ViewPager's private mScroller field; a NoSuchFieldException is swallowed
            // below, leaving the stock scroller.
            FieldReflection fieldReflection = new FieldReflection(ViewPager.class, "mScroller", true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(this, new AccelerateInterpolator());
            fieldReflection.setObject(pager, scroller);

        } catch (NoSuchFieldException e) {
        }
    }

    /**
     * Scroller that ignores any requested duration, so both startScroll overloads run for
     * mDuration.
     */
    private static class FixedSpeedScroller extends Scroller {

        private int mDuration = 300; // used for every scroll, ignoring the requested duration

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    private class Adapter extends FragmentStatePagerAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The Next button's last-page check and the page switch below both depend on this
            // count.
            return 5;
        }

        @Override
        public Fragment getItem(int i) {
            // Stays null for any index outside 0 to 4.
            Fragment fragment = null;
            switch (i) {
                case 0: {
                    fragment = TextFragment.create(getResources().getString(R.string.tutorial_00));
                    break;
                }
                case 1: {
                    // Pages 1 to 4 get their own index along with their text; page 0 is plain text
                    // only.
                    fragment = TutorialFragment.create(i, getResources().getString(R.string.tutorial_01));
                    break;
                }
                case 2: {
                    fragment = TutorialFragment.create(i, getResources().getString(R.string.tutorial_02));
                    break;
                }
                case 3: {
                    fragment = TutorialFragment.create(i, getResources().getString(R.string.tutorial_03));
                    break;
                }
                case 4: {
                    fragment = TutorialFragment.create(i, getResources().getString(R.string.tutorial_04));
                    break;
                }
            }
            return fragment;
        }

        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {
            // Narrows the return type to Fragment; the result is still cast to TutorialFragment by
            // callers.
            return (Fragment) super.instantiateItem(container, position);
        }
    }
}
