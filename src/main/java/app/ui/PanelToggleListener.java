/*
 * Click handler with two modes. While the loading button is visible, it stops image loading,
 * releases the loaders, moves on to the next queued item and refreshes the current hymn. Otherwise
 * it hides the lyrics if they are shown and toggles scrolling.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.BasicViewActivity;

public final class PanelToggleListener implements View.OnClickListener {
    public final BasicViewActivity activity;

    public PanelToggleListener(BasicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Any alpha above 0.001 counts as visible, so a button that is still fading out also takes
        // the loading branch.
        if (activity.loadFab.getAlpha() > 0.001) {
            final BasicViewActivity activity = this.activity;
            activity.imageLoading = false;
            activity.releaseLoaders();
            activity.loadNextQueued();
            activity.refreshCurrentHymn();
        } else {
            // normal scroll toggle code
            if (activity.showingLyrics)
                activity.toggleLyrics();
            activity.toggleScroll();
        }
    }
}
