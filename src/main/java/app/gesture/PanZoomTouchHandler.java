/*
 * Turns raw touch events into panning, pinch-zoom and fling moves on a ZoomController's image.
 * onTouchEvent follows one active pointer and keeps its last consumed position in lastX/lastY.
 * Once movement passes the touch slop, it shifts the controller's transformMatrix by each step's
 * delta and decides whether the parent view may take over the gesture. Pinch scaling goes through
 * a ScaleGestureDetector, whose listener passes the scale factor, the focus and the focus movement
 * to the callback; the callback must be a ZoomController.GestureHandler. When the finger lifts
 * fast enough, a FlingRunnable bounded by the display rect is posted to the image view, and the
 * VelocityTracker lives from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
 */
package app.gesture;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import org.velnolor.litehymns.BasicViewActivity;

public class PanZoomTouchHandler {
    /**
     * Density-scaled minimum fling speed in pixels per second; ACTION_UP compares the larger
     * absolute axis velocity against it.
     */
    public final float minFlingVelocity;
    /**
     * Scaled distance in pixels a pointer must cover before its movement counts as a drag.
     */
    public final float touchSlop;

    /**
     * Position of the active pointer at the last consumed move. It only advances while dragging,
     * so small moves below the slop add up until the slop is crossed.
     */
    public float lastX;
    public float lastY;

    /**
     * Pointer being followed, or INVALID_POINTER_ID after an up or cancel; activePointerIndex is
     * recomputed from it after every event because pointer indices shift as fingers come and go.
     */
    public int activePointerId;
    public int activePointerIndex;

    public final GestureCallback callback;
    public final ScaleGestureDetector scaleDetector;
    public boolean isDragging;
    /**
     * Obtained on ACTION_DOWN and recycled and nulled on ACTION_UP or ACTION_CANCEL, so each use
     * checks it for null.
     */
    public VelocityTracker velocityTracker;

    public PanZoomTouchHandler(final Context context, final GestureCallback callback) {

        activePointerId = MotionEvent.INVALID_POINTER_ID;
        activePointerIndex = 0;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();

        this.callback = callback;

        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            // Focus of the previous scale step; onScaleBegin resets it so the first onScale
            // reports movement relative to where the pinch began.
            float prevFocusX = 0;
            float prevFocusY = 0;
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Returning false leaves the event unhandled, so the detector keeps accumulating
                // the scale rather than starting from this bad value.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                // A negative factor is marked as handled but is not passed on to the callback.
                if (scaleFactor < 0) {
                    return true;
                }
                ((ZoomController.GestureHandler) callback).onScaleGesture(scaleFactor,
                        detector.getFocusX(),
                        detector.getFocusY(),
                        detector.getFocusX() - prevFocusX, detector.getFocusY() - prevFocusY);
                // Stored after the callback so the next delta covers exactly one step; a focus x
                // of 100 followed by 112 reports a focus dx of 12.
                prevFocusX = detector.getFocusX(); prevFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Seeds the previous focus; returning true lets the scale gesture proceed.
                prevFocusX = detector.getFocusX(); prevFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    /**
     * Get the x coordinate of the current active pointer.
     *
     * @param ev the motion event
     * @return the current x coordinate
     */
    public final float getActiveX(final MotionEvent ev) {
        // If activePointerIndex is not valid for this event (for example -1), getX throws and the
        // first pointer's x is used instead.
        try {
            return ev.getX(activePointerIndex);
        } catch (final Exception e) {
            return ev.getX();
        }
    }

    /**
     * Get the y coordinate of the current active pointer.
     *
     * @param ev the motion event
     * @return the current y coordinate
     */
    public final float getActiveY(final MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (final Exception e) {
            return ev.getY();
        }
    }

    /**
     * Returns true for every event, so this handler always consumes the touch stream.
     */
    public final boolean onTouchEvent(final MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);

                // Each gesture gets a fresh tracker, so velocity never mixes samples from earlier
                // gestures.
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                }

                lastX = getActiveX(ev);
                lastY = getActiveY(ev);
                isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                // Deltas are measured from the last consumed position, not from the previous raw
                // event.
                final float dx = x - lastX, dy = y - lastY;

                // Dragging turns on once the straight-line distance reaches touchSlop and stays on
                // until the next ACTION_DOWN. For example, dx 6 and dy 8 give a distance of 10,
                // which counts as a drag when the slop is 8.
                if (!isDragging) {
                    // Use Pythagoras to see if drag length is larger than
                    // touch slop
                    isDragging = Math.sqrt((dx * dx) + (dy * dy))
                            >= touchSlop;
                }

                if (isDragging) {
                    // Pan the image unless a pinch zoom is in progress
                    ZoomController controller = ((ZoomController.GestureHandler) callback).controller;
                    // No pan happens during a pinch, but lastX/lastY still advance below, so
                    // panning resumes afterwards without a jump.
                    if (!controller.touchHandler.isScaling()) {
                        StateMarker dragListener = controller.dragListener;
                        if (dragListener != null) {
                            ((BasicViewActivity.ImageDragListener) dragListener).activity.onImageDragged();
                        }
                        // The translation only shows once updateMatrix applies the changed matrix.
                        controller.transformMatrix.postTranslate(dx, dy);
                        controller.updateMatrix();
                        ViewParent parent = controller.imageView.getParent();
                        if (controller.allowParentIntercept && !controller.touchHandler.isScaling()
                                && !controller.blockParentIntercept) {
                            // Hand the gesture to the parent when the image is dragged against an edge
                            int horizontalEdge = controller.horizontalScrollEdge;
                            int verticalEdge = controller.verticalScrollEdge;
                            // A horizontal edge value of 2 releases the gesture on any step. Value
                            // 0 releases it on a rightward step of at least one pixel, and value 1
                            // on a leftward one; vertical values 0 and 1 do the same for downward
                            // and upward steps.
                            if (horizontalEdge == 2
                                    || (horizontalEdge == 0 && dx >= 1f)
                                    || (horizontalEdge == 1 && dx <= -1f)
                                    || (verticalEdge == 0 && dy >= 1f)
                                    || (verticalEdge == 1 && dy <= -1f)) {
                                if (parent != null) {
                                    parent.requestDisallowInterceptTouchEvent(false);
                                }
                            }
                        } else if (parent != null) {
                            // Otherwise the parent is kept from intercepting, so the image keeps
                            // receiving the drag.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    lastX = x;
                    lastY = y;

                    if (null != velocityTracker) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture ends without a fling.
                activePointerId = MotionEvent.INVALID_POINTER_ID;

                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // A fling needs a prior drag; a tap with no drag only recycles the tracker.
                if (isDragging && null != velocityTracker) {
                    lastX = getActiveX(ev);
                    lastY = getActiveY(ev);
                    velocityTracker.addMovement(ev);
                    // Units of 1000 give pixels per second, the same units as minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);

                    final float vX = velocityTracker.getXVelocity();
                    final float vY = velocityTracker.getYVelocity();

                    // The larger axis decides. For example, vX -1500 and vY 200 give 1500, which
                    // flings if the minimum is lower.
                    if ((Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity)) {
                        // Start a fling within the bounds of the displayed image
                        ZoomController controller = ((ZoomController.GestureHandler) callback).controller;
                        controller.flingRunnable = controller.new FlingRunnable(controller.imageView.getContext());
                        ZoomController.FlingRunnable flingRunnable = controller.flingRunnable;
                        int viewWidth = controller.getImageViewWidth(controller.imageView);
                        int viewHeight = controller.getImageViewHeight(controller.imageView);
                        // The velocity is negated because the scroller works in scroll offsets: a
                        // rightward finger (positive vX) moves the image right, which lowers the
                        // offset -rect.left.
                        int velocityX = (int) -vX;
                        int velocityY = (int) -vY;
                        RectF rect = controller.getDisplayRect();
                        if (rect != null) {
                            // Offset of the image's left edge past the view's left edge. For
                            // example, with left -300, width 1000 and a view 600 wide: startX 300,
                            // range 0 to 400.
                            int startX = Math.round(-rect.left);
                            int minX, maxX;
                            if (viewWidth < rect.width()) {
                                maxX = Math.round(rect.width() - viewWidth);
                                minX = 0;
                            } else {
                                // If the image is no wider than the view, the range collapses to
                                // the start, so there is no horizontal motion.
                                maxX = startX;
                                minX = maxX;
                            }
                            int startY = Math.round(-rect.top);
                            int minY, maxY;
                            if (viewHeight < rect.height()) {
                                maxY = Math.round(rect.height() - viewHeight);
                                minY = 0;
                            } else {
                                maxY = startY;
                                minY = maxY;
                            }
                            // Seeds the runnable's current position with the start offsets.
                            flingRunnable.currentX = startX;
                            flingRunnable.currentY = startY;
                            // The scroller is started unless both starts equal their maxima. The
                            // runnable is posted below whenever the velocity check passes, even if
                            // no fling was started here.
                            if (startX != maxX || startY != maxY) {
                                flingRunnable.scroller.fling(startX, startY, velocityX, velocityY,
                                        minX, maxX, minY, maxY, 0, 0);
                            }
                        }
                        controller.imageView.post(controller.flingRunnable);
                    }
                }

                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts the index of the lifting pointer from the action bits.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
            }
        }

        // With no active id, pointer id 0 is looked up. findPointerIndex returns -1 for an absent
        // id, and getActiveX/getActiveY then fall back to the first pointer.
        activePointerIndex = ev.findPointerIndex(
                activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
        return true;
    }

    /**
     * Reports whether the scale detector currently has a pinch in progress; move handling checks
     * it to suspend panning.
     */
    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }
}
