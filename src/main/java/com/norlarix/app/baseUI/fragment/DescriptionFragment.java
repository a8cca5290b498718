/*
 * Shows one block of text and a page title, both read from the fragment's arguments in onCreate,
 * then fills the text view in initViews and clears the action bar subtitle.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;

public class DescriptionFragment extends SubPageFragment {
    private String description;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            description = args.getString("DESC_STRING_KEY");
            subPageTitle = args.getString("FRAGMENT_TITLE_KEY");
        }
    }

    @Override
    protected void initViews(View itemView, Bundle savedInstanceState) {
        super.initViews(itemView, savedInstanceState);
        TextView descTextView = (TextView) itemView.findViewById(R.id.desc_detail);
        // With no arguments or no description string, the text view keeps whatever text the layout
        // gives it.
        if (description != null) {
            descTextView.setText(description);
        }

        actionBar.setSubtitle(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.desc_fragment;
    }

    @Override
    public String getPageName() {
        return "long text view";
    }
}
