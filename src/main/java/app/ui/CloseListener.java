/*
 * Click listener that finishes the element listing activity it was given, closing that screen
 * whenever the attached view is pressed.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.ElementsListActivity;

/**
 * Close the element listing activity.
 */
public final class CloseListener
        implements View.OnClickListener {

    public final ElementsListActivity activity;

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }

    public CloseListener(ElementsListActivity activity) {
        this.activity = activity;
    }

}
