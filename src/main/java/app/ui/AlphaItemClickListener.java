/*
 * Opens the tapped entry of an alphabetical list: the adapter's item at the clicked position is
 * cast to a String and passed, with the stored HymnStore, to the activity's openItem, so the
 * adapter must supply Strings.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import org.velnolor.litehymns.AlphaIndexActivity;

public final class AlphaItemClickListener implements AdapterView.OnItemClickListener {

    public final AlphaIndexActivity activity;
    public final HymnStore index;

    public AlphaItemClickListener(AlphaIndexActivity activity, HymnStore index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.activity.openItem(index, (String) adapterView.getItemAtPosition(position));
    }
}
