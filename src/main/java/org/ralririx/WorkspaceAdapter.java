/*
 * Supplies a view pager with a fixed set of workspace fragments, built once when the adapter is
 * created and returned by position.
 */
package org.ralririx;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class WorkspaceAdapter extends FragmentStatePagerAdapter {

    /**
     * initFragments runs during field initialization, before any subclass constructor body; by
     * default it holds workspace 0 followed by a FakeWorkspaceFragment.
     */
    protected WorkspaceFragment[] fragments = initFragments();

    public WorkspaceAdapter(FragmentManager fm) {
        super(fm);
    }

    protected WorkspaceFragment[] initFragments() {
        return new WorkspaceFragment[] {
                WorkspaceFragment.create(0), new FakeWorkspaceFragment()
        };
    }

    @Override
    public WorkspaceFragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public WorkspaceFragment instantiateItem(ViewGroup container, int position) {
        return (WorkspaceFragment) super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
