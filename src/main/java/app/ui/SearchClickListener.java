/*
 * Starts a search when its view is clicked by calling the stored activity's onSearchRequested.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.AlphaIndexActivity;

public final class SearchClickListener implements View.OnClickListener {

    public final AlphaIndexActivity activity;


    public SearchClickListener(AlphaIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onSearchRequested();
    }
}
