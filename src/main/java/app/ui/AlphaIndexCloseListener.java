/*
 * Click handler that closes the alphabetical index screen it was built with by finishing that
 * activity, whatever view was clicked.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.AlphaIndexActivity;

public final class AlphaIndexCloseListener implements View.OnClickListener {
    public final AlphaIndexActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }

    public AlphaIndexCloseListener(AlphaIndexActivity alphaIndexActivity) {
        this.activity = alphaIndexActivity;
    }
}
