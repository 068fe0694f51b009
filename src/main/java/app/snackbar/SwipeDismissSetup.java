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
    swipeDismissBehavior.setStartAlphaSwipeDistance(0.1f);
    // The setters clamp the values into the range 0 to 1.
    swipeDismissBehavior.setEndAlphaSwipeDistance(0.6f);
    swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
  }

}
