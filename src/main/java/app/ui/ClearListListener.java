/*
 * Dialog button handler that empties the bookmark list. It clears bookmarks through the navigation
 * menu, refreshes the bookmark icon with null, shows a toast, and turns on playlist browsing when
 * the store is not cyclic.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.Menu;
import android.widget.Toast;


import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class ClearListListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    public ClearListListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Fetches the navigation view on first use, since its menu is needed below.
        if (activity.navigationView == null){
            activity.navigationView = activity.findViewById(R.id.nav_view);
        }
        final Menu rightNav = activity.navigationView.getMenu();
        activity.hymnStore.clearBookmarks(rightNav);
        activity.updateBookmarkIcon(null);
        Toast.makeText(activity.getApplicationContext(), R.string.OK_clear_list, Toast.LENGTH_SHORT).show();
        if (!activity.hymnStore.isCyclic())
            activity.hymnStore.browsingPlaylist = true;
    }
}
