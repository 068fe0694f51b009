/*
 * Dialog button handler that wipes user data. It resets history, clears bookmarks using the
 * navigation menu, deletes the app's stored and cached files, clears the store's cache, and
 * refreshes the bookmark icon before a toast confirms.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.Toast;


import java.io.File;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;

public final class ClearDataListener implements DialogInterface.OnClickListener {
    public final BasicViewActivity activity;

    public ClearDataListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity.navigationView == null){
            activity.navigationView = activity.findViewById(R.id.nav_view);
        }
        final Menu rightNav = activity.navigationView.getMenu();
        final Context context = activity.getApplicationContext();
        final HymnStore settings = activity.hymnStore;
        // erase all history and bookmarks
        settings.resetHistory();
        settings.clearBookmarks(rightNav);
        settings.isSavedToFile = true;

        // delete stored and cached files
        try {
            // Deletes every private file the context lists. File.delete on a cache entry removes
            // only files and empty directories, so non-empty subdirectories stay.
            for (String file : context.fileList()) {
                context.deleteFile(file);
            }
            File cachedir = context.getCacheDir();
            String [] listCache = cachedir.list();
            if (listCache != null) {
                for (String file : listCache) {
                    new File(cachedir, file).delete();
                }
            }
        }
        catch (Exception e) {
            // A failure is only printed, and the cache clear, icon update and toast below still
            // run.
            e.printStackTrace();
        }
        // clear the cache too
        HymnStore.clearCache(context);
        activity.updateBookmarkIcon(null);
        // Feedback for user
        Toast.makeText(context, R.string.OK_clear_data, Toast.LENGTH_LONG).show();
    }
}
