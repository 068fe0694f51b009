package app.snackbar;

import com.google.android.material.behavior.SwipeDismissBehavior;

/**
 * Applies the swipe dismiss settings to a {@link SwipeDismissBehavior}.
 */
public class SwipeDismissSetup {

  /**
   * Sets fade distances as fractions of the swipe width and allows dismissal only by swiping from
   * the start edge to the end edge.
   */
  public SwipeDismissSetup(SwipeDismissBehavior<?> swipeDismissBehavior) {
    // set distance related fields
    swipeDismissBehavior.alphaStartSwipeDistance = (SwipeDismissBehavior.clamp(0f, 0.1f, 1f));
    // Values are clamped into the range 0 to 1 before assignment.
    swipeDismissBehavior.alphaEndSwipeDistance = (SwipeDismissBehavior.clamp(0f, 0.6f, 1f));
    swipeDismissBehavior.swipeDirection = (SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
  }

}
