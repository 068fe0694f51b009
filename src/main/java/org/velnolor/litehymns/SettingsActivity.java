/*
 * Shows the settings screen. Two switches and two number pickers are set from the shared HymnStore
 * and hand their changes to listener objects. The action buttons return a request to the calling
 * activity: handleButton puts the chosen action in the data URI of a RESULT_OK intent and
 * finishes. The store's state is written into the instance state, and that bundle is passed to
 * getInstance on recreation.
 */
package org.velnolor.litehymns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.ui.HymnStore;
import app.ui.KeepZoomSwitchListener;
import app.ui.SettingsCloseListener;
import app.ui.LandscapePaddingListener;
import app.ui.PreCacheSwitchListener;
import app.ui.PortraitPaddingListener;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Created on the first button tap and reused by later taps in this instance.
	 */
	public Intent resultIntent = null;
	public HymnStore settings;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_settings);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		// Installs the toolbar as the action bar, so getSupportActionBar() returns it and the navigation setup below
		// takes effect.
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null) {
			toolbar.setNavigationContentDescription(R.string.back_button);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
			toolbar.setNavigationOnClickListener(new SettingsCloseListener(this));
		}
		
		this.settings = HymnStore.getInstance(bundle, getApplicationContext());
    
		SwitchCompat preCacheSwitch = findViewById(R.id.preCache);
		if (preCacheSwitch != null) {
			preCacheSwitch.setChecked(settings.doPrecaching);
			preCacheSwitch.setOnClickListener(new PreCacheSwitchListener(this));
		}
    
		SwitchCompat keepZoomLevel = findViewById(R.id.swtchKeepZoom);
		if (keepZoomLevel != null) {
			// The switch shows keep-zoom, the inverse of the stored alwaysResetScale flag.
			keepZoomLevel.setChecked(!settings.alwaysResetScale);		
			keepZoomLevel.setOnClickListener(new KeepZoomSwitchListener(this));
		}
		
		TextView portraitHeading = findViewById(R.id.portrait_audio_padding_heading);
		portraitHeading.setText(portraitHeading.getText() + " 7 " + getString(R.string.heading_tail));
		
		TextView landscapeHeading = findViewById(R.id.landscape_audio_padding_heading);
		landscapeHeading.setText(landscapeHeading.getText() + " 10 " + getString(R.string.heading_tail));
		
		NumberPicker portraitPadding = findViewById(R.id.portrait_audio_padding_picker);
		// Each range is set before its value, because NumberPicker clamps setValue to the current
		// range; a stored value outside 0 to 30 ends up at the nearer end. Without wrapping, the
		// wheel stops at the ends.
		portraitPadding.setMinValue(0);
		portraitPadding.setMaxValue(30);
		portraitPadding.setWrapSelectorWheel(false);
		portraitPadding.setValue(settings.secondsPaddingPortrait);
		portraitPadding.setOnValueChangedListener(new PortraitPaddingListener(this));
		
		NumberPicker landscapePadding = findViewById(R.id.landscape_audio_padding_picker);
		landscapePadding.setMinValue(0);
		landscapePadding.setMaxValue(30);
		landscapePadding.setWrapSelectorWheel(false);
		landscapePadding.setValue(settings.secondsPaddingLandscape);
		landscapePadding.setOnValueChangedListener(new LandscapePaddingListener(this));
		
		Window window = getWindow();
		// Keeps the soft keyboard hidden when the screen opens.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Maps the tapped button to an action string. The check-for-new and clear-cache buttons have
	 * their own, and any other view requests clear_settings.
	 */
	public void handleButton(View v) {
		if (resultIntent == null) {
			resultIntent = new Intent();
		}
		String actionData;
		if (v.getId() == R.id.btnCheckForNew)
			actionData = getString(R.string.index_refresh);
		else if (v.getId() == R.id.btnClearCache)
			actionData = getString(R.string.clear_cache);
		else 
			actionData = getString(R.string.clear_settings);

		resultIntent.setData(Uri.parse(actionData));
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Passes the instance state to the store so the bundle given to getInstance in onCreate
	 * carries it.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (settings != null) {
			settings.saveState(savedInstanceState);
		}
	}
}
