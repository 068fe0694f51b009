/*
 * Dialog button handler that resets the hymn store's history and confirms with a short toast;
 * bookmarks and files are left as they are.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class ClearHistoryListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    public ClearHistoryListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final BasicViewActivity activity = this.activity;
        activity.hymnStore.resetHistory();
        // Feedback for user
        Toast.makeText(activity.getApplicationContext(), R.string.OK_clear_history, Toast.LENGTH_SHORT).show();
    }
}
