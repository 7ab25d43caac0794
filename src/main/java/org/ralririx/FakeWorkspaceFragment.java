/*
 * Shows a layout whose central area, when tapped, fires an ACTION_VIEW intent for a market:
 * details page, while every editing, undo, serialization and state-saving override is empty or
 * returns null.
 */
package org.ralririx;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FakeWorkspaceFragment extends WorkspaceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it to the container.
        View view = inflater.inflate(R.layout.fake_workspace_fragment, container, false);

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.central_layout);
        ll.setOnClickListener(v->{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=org.ralririx.full"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no store app on the device to open the page
                Logger.log(e.getMessage(), e);
            }
        });
        return view;
    }

    @Override
    public Editor editor() {
        // No editor exists here, so any caller using this result has to cope with null.
        return null;
    }

    @Override
    void undo() {
    }

    @Override
    void redo() {
    }

    @Override
    public void deleteAll() {
    }

    @Override
    public String toJsonString() {
        return null;
    }

    @Override
    protected void doSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void saveState(String s) {

    }
}
