/*
 * Declares an empty interface; PanZoomTouchHandler casts its callback to
 * ZoomController.GestureHandler.
 */
package app.gesture;

public interface GestureCallback {
}
