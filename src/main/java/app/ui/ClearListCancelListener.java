/*
 * Dialog button handler for declining the clear-list prompt; it only shows a short toast on the
 * main activity and leaves the list untouched.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class ClearListCancelListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(this.activity, R.string.cancel_clear_list, Toast.LENGTH_SHORT).show();
    }

    public ClearListCancelListener(BasicViewActivity basicViewActivity) {
        this.activity = basicViewActivity;
    }
}
