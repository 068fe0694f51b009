package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

/**
 * Dialog listener called when the user cancels clearing the data.
 */
public final class ClearDataCancelListener2 implements DialogInterface.OnClickListener {

    public final BasicViewActivity activity;

    /**
     * Tell the user that clearing the data was cancelled.
     * @param dialog is ignored.
     * @param which is ignored.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BasicViewActivity activity = this.activity;
        // Shows the cancel message with a zero mode argument; the dialog and button are not
        // needed.
        Toast.makeText(activity, R.string.cancel_clear_data,
                0).show();
    }

    public ClearDataCancelListener2(BasicViewActivity activity) {
        // Kept only so the callback has an activity context for the message.
        this.activity = activity;
    }
}
