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
        Toast.makeText(activity, R.string.cancel_clear_data,
                Toast.LENGTH_SHORT).show();
    }

    public ClearDataCancelListener2(BasicViewActivity activity) {
        this.activity = activity;
    }
}
