/*
 * List item handler that treats the tapped row's visible text as a search query and passes it to
 * the main activity's search; position and id are ignored.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.velnolor.litehymns.BasicViewActivity;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final BasicViewActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BasicViewActivity activity = this.activity;
        // The row view must be a TextView, or the cast throws.
        activity.search(((TextView) view).getText().toString());
    }

    public ItemClickListener(BasicViewActivity basicViewActivity) {
        this.activity = basicViewActivity;
    }
}
