package app.ui;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.velnolor.litehymns.SettingsActivity;

/**
 * Precaching follows the switch state directly.
 */
public final class SettingsCheckListener implements View.OnClickListener {
    public final SettingsActivity activity;

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.activity;
        SettingsActivity activity2 = activity;
        activity2.settings.doPrecaching = ((SwitchCompat) view).isChecked();
        this.activity.settings.isSavedToFile = false;
    }

    public SettingsCheckListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
