/*
 * Click handler that closes the search screen it was built with by finishing that activity,
 * whatever view was clicked.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.SearchableActivity;

public final class SearchableCloseListener implements View.OnClickListener {
    public final SearchableActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }

    public SearchableCloseListener(SearchableActivity searchableActivity) {
        this.activity = searchableActivity;
    }
}
