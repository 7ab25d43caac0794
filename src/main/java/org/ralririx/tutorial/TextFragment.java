/*
 * Tutorial page whose only view is a padded light-gray TextView; create stores the text in the
 * arguments bundle under "text", and onCreateView reads it back from there, so a recreated
 * fragment shows the same text.
 */
package org.ralririx.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ralririx.JustMath;
import org.ralririx.R;

/**
 * Tutorial page that only shows a text, kept in its arguments.
 */
public class TextFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        // 16 dp in pixels, using the display density behind JustMath.dp2px.
        int padding = (int) JustMath.dp2px(16);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(getResources().getColor(R.color.light_gray));
        view.setText(getArguments().getString("text"));
        return view;
    }

    static TextFragment create(String text) {
        Bundle args = new Bundle();
        args.putString("text", text);
        TextFragment fragment = new TextFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
