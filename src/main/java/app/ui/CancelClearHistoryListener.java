/*
 * Dialog button handler for declining to clear history: it changes no data and only shows the
 * cancel_clear_history message as a short toast.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class CancelClearHistoryListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    public CancelClearHistoryListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity, R.string.cancel_clear_history, Toast.LENGTH_SHORT).show();
    }
}
