package app.snackbar;

import android.view.View;

/**
 * Interface for attach state.
 */
public interface AttachStateListener {
    /**
     * Called when the view is attached to a window.
     */
    void onViewAttachedToWindow(View v);

    /**
     * Called when the view is detached from its window.
     */
    void onViewDetachedFromWindow(View v);
}
