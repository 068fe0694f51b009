/*
 * Click handler that closes the settings screen it was built with by finishing that activity,
 * whatever view was clicked.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.SettingsActivity;

public final class SettingsCloseListener implements View.OnClickListener {
    public final SettingsActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }

    public SettingsCloseListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
