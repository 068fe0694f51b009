/*
 * Settings switch handler that stores the inverse of the switch state as alwaysResetScale, so
 * checked means keep zoom, and clears isSavedToFile to flag the change.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.velnolor.litehymns.SettingsActivity;

public final class KeepZoomSwitchListener implements View.OnClickListener {
    public final SettingsActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.settings.alwaysResetScale = !((SwitchCompat) view).isChecked();
        this.activity.settings.isSavedToFile = false;
    }

    public KeepZoomSwitchListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
