package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Objects;

import org.velnolor.litehymns.BasicViewActivity;

/**
 * Editor action listener that opens the hymn whose title was typed into the
 * attached view.
 */
public final class SearchSubmitListener implements TextView.OnEditorActionListener {

    /** Activity to access through the context when submitting the search. */
    public final BasicViewActivity activity;


    /**
     * Create a submit listener that will use the activity context.
     * @param activity that houses the search control.
     */
    public SearchSubmitListener(BasicViewActivity activity) {
        this.activity = activity;
    }


    /**
     * Open the hymn matching the text of the view.
     * @param view to access the search string from.
     * @param actionId is ignored.
     * @param event is ignored.
     * @return true always.
     */
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        BasicViewActivity activity = this.activity;
        // Fails fast here instead of later inside the activity if the listener was built without
        // an activity.
        Objects.requireNonNull(activity);
        activity.search(view.getText().toString());
        // Returning true consumes every editor action, so the keyboard's default handling for the
        // action never runs.
        return true;
    }

}
