/*
 * Runs a search for each spinner selection, passing the selected item, cast to String, to the
 * activity's search method; clearing the selection does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import org.velnolor.litehymns.BasicViewActivity;

public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final BasicViewActivity activity;

    public SpinnerSelectionListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Throws ClassCastException if the adapter holds items that are not Strings.
        String title = (String) parent.getItemAtPosition(pos);
        activity.search(title);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
