package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.velnolor.litehymns.BasicViewActivity;

/**
 * On focus listener that refreshes the suggestions when the view gains focus
 * and hides the keyboard when it loses it.
 */
public final class FocusKeyboardListener implements View.OnFocusChangeListener {

    /** Activity to access during the callback through the activity's context. */
    public final BasicViewActivity activity;


    /**
     * Create a focus listener that uses the activity context during the
     * callback.
     * @param activity for hiding the keyboard in the callback.
     */
    public FocusKeyboardListener(BasicViewActivity activity) {
        this.activity = activity;
    }


    /**
     * Manage the focus listener, if given focus then refresh the suggestions
     * and if not, then hide keyboard.
     * @param view that has gained or lost focus.
     * @param hasFocus true when view gains focus, false when it loses.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        BasicViewActivity activity = this.activity;

        if (hasFocus) {
            // Gaining focus refreshes suggestions so the list matches the current text before
            // typing.
            activity.updateSearchSuggestions();
        } else {
            // The service can be null, so the hide is skipped rather than throwing.
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The view's window token is needed because the keyboard is tied to the window
                // that held focus.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }

}
