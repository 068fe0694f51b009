/*
 * Keyboard action handler for the index search box: any editor action opens the typed text as an
 * item through the activity with the stored settings, and returning true marks it consumed.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import org.velnolor.litehymns.AlphaIndexActivity;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final AlphaIndexActivity activity;
    public final HymnStore settings;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        this.activity.openItem(this.settings, textView.getText().toString());
        return true;
    }

    public SearchEditorListener(AlphaIndexActivity alphaIndexActivity, HymnStore appSettings) {
        this.activity = alphaIndexActivity;
        this.settings = appSettings;
    }
}
