package app.ui;

import android.widget.NumberPicker;

import org.velnolor.litehymns.SettingsActivity;

/**
 * Stores the landscape padding seconds and marks settings as unsaved.
 */
public final class SettingsDisplayPickerListener implements NumberPicker.OnValueChangeListener {
    public final SettingsActivity activity;

    @Override
    public final void onValueChange(NumberPicker numberPicker, int i, int i2) {
        this.activity.settings.isSavedToFile = false;
        this.activity.settings.secondsPaddingLandscape = i2;
    }

    public SettingsDisplayPickerListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
