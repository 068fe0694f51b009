/*
 * Closes the info screen when its view is clicked by finishing the stored activity.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.InfoActivity;

public final class InfoCloseListener implements View.OnClickListener {

    public final InfoActivity activity;

    public InfoCloseListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }
}
