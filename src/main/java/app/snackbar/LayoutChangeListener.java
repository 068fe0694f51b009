package app.snackbar;

import android.view.View;

/**
 * Interface for layout change.
 */
public interface LayoutChangeListener {

  /**
   * Receives the view and its new bounds after a layout pass.
   */
  void onLayoutChanged(View view, int left, int top, int right, int bottom);
}
