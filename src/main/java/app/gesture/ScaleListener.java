/*
 * Declares a callback receiving a zoom scale factor and its center.
 */
package app.gesture;

public interface ScaleListener {
    void onZoom(float scaleFactor, float xCenter, float yCenter);

}
