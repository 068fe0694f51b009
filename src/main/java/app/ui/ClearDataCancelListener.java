/*
 * Dialog button handler for declining the clear-data prompt; it only shows a short toast on the
 * main activity and touches no stored data.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class ClearDataCancelListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(this.activity, R.string.cancel_clear_data, Toast.LENGTH_SHORT).show();
    }

    public ClearDataCancelListener(BasicViewActivity basicViewActivity) {
        this.activity = basicViewActivity;
    }
}
