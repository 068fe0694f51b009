package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import org.velnolor.litehymns.AlphaIndexActivity;

/**
 * Runs a search over the alphabetical index with the field's current text whenever the keyboard's
 * editor action fires, whatever the action id.
 */
public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final AlphaIndexActivity activity;
    public final AppSettings settings;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        AlphaIndexActivity activity = this.activity;
        AppSettings settings = this.settings;
        AlphaIndexActivity activity2 = activity;
        AppSettings settings2 = settings;
        activity2.searchIndex(settings2, textView.getText().toString());
        // Returning true consumes the action, so the default keyboard handling does not run.
        return true;
    }

    public SearchEditorListener(AlphaIndexActivity alphaIndexActivity, AppSettings appSettings) {
        this.activity = alphaIndexActivity;
        this.settings = appSettings;
    }
}
