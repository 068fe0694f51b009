/*
 * Dialog button handler that clears the hymn store's cache through HymnStore.clearCache on the
 * application context, sets the store's isSavedToFile flag, and confirms with a long toast.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;


import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class ClearCacheListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    public ClearCacheListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Fetches the navigation view on first use, as the other clear listeners do, so the
        // activity field is filled afterwards.
        if (activity.navigationView == null){
            activity.navigationView = activity.findViewById(R.id.nav_view);
        }
        // clear the cache
        HymnStore.clearCache(activity.getApplicationContext());
        activity.hymnStore.isSavedToFile = true;
        // Feedback for user
        Toast.makeText(activity, R.string.OK_clear_cache, Toast.LENGTH_LONG).show();
    }
}
