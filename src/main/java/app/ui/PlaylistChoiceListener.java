/*
 * Handles a tap in the playlist dialog. An item with a file name opens that playlist by its title
 * and a path made of the list path prefix plus the file name. The item with an empty name loads
 * the organisation list instead.
 */
package app.ui;

import android.content.DialogInterface;

import org.velnolor.litehymns.R;

public final class PlaylistChoiceListener implements DialogInterface.OnClickListener {
    public final PlaylistDialogFragment fragment;

    public PlaylistChoiceListener(PlaylistDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (fragment.activity == null)
            return;
        if (which < PlaylistDialogFragment.names.length){
            if (PlaylistDialogFragment.names[which].length() > 0) {
                // For example, the name "easter.xml" gives list_path + "easter.xml", opened with
                // its title from the parallel values array.
                String pathname = fragment.getString(R.string.list_path) + PlaylistDialogFragment.names[which];
                fragment.activity.openPlaylistUrl(PlaylistDialogFragment.values[which].toString(), pathname, false);
            } else
                fragment.activity.loadOrgList();
        }
    }
}
