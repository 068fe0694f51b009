/*
 * Starts a search from a floating button. The stored button is hidden first and then the
 * activity's search request is triggered, so the button is out of the way while searching.
 */
package app.ui;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.velnolor.litehymns.SearchableActivity;

public final class SearchButtonClickListener implements View.OnClickListener {

    public final SearchableActivity activity;
    public final FloatingActionButton button;

    public SearchButtonClickListener(SearchableActivity activity, FloatingActionButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        // Hides the button before the search request is made.
        this.button.hide();
        this.activity.onSearchRequested();
    }
}
