package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import c.a.a.a.a_2;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class CancelClearHistoryListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    public CancelClearHistoryListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Confirms to the user that the history was left unchanged.
        a_2.c(activity, R.string.cancel_clear_history, Toast.LENGTH_SHORT);
    }
}
