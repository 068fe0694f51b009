/*
 * Number picker handler that copies the new value into secondsPaddingLandscape and clears
 * isSavedToFile; the old value is ignored, so each change overwrites the setting.
 */
package app.ui;

import android.widget.NumberPicker;

import org.velnolor.litehymns.SettingsActivity;

public final class LandscapePaddingListener implements NumberPicker.OnValueChangeListener {
    public final SettingsActivity activity;

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        this.activity.settings.isSavedToFile = false;
        this.activity.settings.secondsPaddingLandscape = newVal;
    }

    public LandscapePaddingListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }
}
