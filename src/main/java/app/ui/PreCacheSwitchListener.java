/*
 * Settings switch handler that sets doPrecaching to the switch's checked state and clears
 * isSavedToFile to flag the change.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.velnolor.litehymns.SettingsActivity;

public final class PreCacheSwitchListener implements View.OnClickListener {
    public final SettingsActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.settings.doPrecaching = ((SwitchCompat) view).isChecked();
        this.activity.settings.isSavedToFile = false;
    }

    public PreCacheSwitchListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
