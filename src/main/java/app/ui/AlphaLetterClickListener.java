/*
 * Opens the item named by a clicked letter view: the view's visible text, read through a TextView
 * cast, is passed with the stored HymnStore to the activity's openItem, so it only fits TextView
 * views.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import org.velnolor.litehymns.AlphaIndexActivity;

public final class AlphaLetterClickListener implements View.OnClickListener {

    public final AlphaIndexActivity activity;
    public final HymnStore index;


    public AlphaLetterClickListener(AlphaIndexActivity activity, HymnStore index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        this.activity.openItem(index, ((TextView) view).getText().toString());
    }
}
