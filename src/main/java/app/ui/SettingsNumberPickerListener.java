package app.ui;

import android.widget.NumberPicker;

import org.velnolor.litehymns.SettingsActivity;

/**
 * Stores the portrait padding seconds and marks settings as unsaved.
 */
public final class SettingsNumberPickerListener implements NumberPicker.OnValueChangeListener {
    public final SettingsActivity activity;

    @Override
    public final void onValueChange(NumberPicker numberPicker, int i, int i2) {
        this.activity.settings.isSavedToFile = false;
        this.activity.settings.secondsPaddingPortrait = i2;
    }

    public SettingsNumberPickerListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
