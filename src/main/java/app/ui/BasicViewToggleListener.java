package app.ui;

import android.view.View;

import org.velnolor.litehymns.BasicViewActivity;

/**
 * While the load button is visible, a tap abandons the current hymn load; otherwise it hides
 * lyrics and toggles scrolling.
 */
public final class BasicViewToggleListener implements View.OnClickListener {
    public final BasicViewActivity activity;

    @Override
    public final void onClick(View view) {
        BasicViewActivity activity = this.activity;
        BasicViewActivity activity2 = activity;
        // The alpha threshold treats a faded out button as hidden.
        if (activity2.loadFab.getAlpha() > 0.001d) {
            activity2.imageLoading = false;
            activity2.releaseLoaders();
            activity2.loadNextQueued();
            activity2.refreshCurrentHymn();
            return;
        }
        if (activity2.showingLyrics) {
            activity2.toggleLyrics();
        }
        activity2.toggleScroll();
    }

    public BasicViewToggleListener(BasicViewActivity basicViewActivity) {
        this.activity = basicViewActivity;
    }
}
