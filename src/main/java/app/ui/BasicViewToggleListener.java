/*
 * Click handler for the main view with two modes, chosen by whether the load button is still
 * visible: stop image loading and refresh the hymn, or hide lyrics and toggle scrolling.
 */
package app.ui;

import android.view.View;

import org.velnolor.litehymns.BasicViewActivity;

public final class BasicViewToggleListener implements View.OnClickListener {
    public final BasicViewActivity activity;

    @Override
    public final void onClick(View view) {
        // An alpha above 0.001 counts as visible, so a fully faded button falls through to the
        // scroll toggle.
        if (activity.loadFab.getAlpha() > 0.001d) {
            activity.imageLoading = false;
            activity.releaseLoaders();
            activity.loadNextQueued();
            activity.refreshCurrentHymn();
            return;
        }
        if (activity.showingLyrics) {
            activity.toggleLyrics();
        }
        activity.toggleScroll();
    }

    public BasicViewToggleListener(BasicViewActivity basicViewActivity) {
        this.activity = basicViewActivity;
    }
}
