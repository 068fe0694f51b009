/*
 * Zooms and pans an ImageView's drawable by combining two matrices. baseMatrix fits the image into
 * the view's padded area, and transformMatrix carries the user's zoom and pan on top of it.
 * getDisplayRect joins the two into drawMatrix, which updateMatrix hands to the view after pulling
 * the image back against the view's edges. Touches go from onTouch to a scale detector,
 * PanZoomTouchHandler and a double-tap GestureDetector, and pinch steps come back through
 * GestureHandler. update must run whenever the drawable or the view size changes.
 */
package app.gesture;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * Zooms and pans the image of an ImageView through its image matrix: the base matrix fits the
 * whole image in the view, and transformMatrix holds the zoom and pan on top of it. Scale 1 is the
 * fitted image.
 */
public class ZoomController implements View.OnTouchListener {
    /**
     * These levels are relative to the fitted image, because getScale reads transformMatrix alone;
     * a pinch released outside minimumScale..maximumScale animates back inside.
     */
    public float minimumScale = 1.0f;
    public float mediumScale = 1.75f;
    public float maximumScale = 3.0f;

    public final ImageView imageView;
    /**
     * Rebuilt only by update; it maps drawable pixels into the view, keeping the aspect ratio and
     * centring the image.
     */
    public final Matrix baseMatrix = new Matrix();
    /**
     * Scratch matrix rebuilt by every getDisplayRect call; updateMatrix passes it to the view
     * after its second call, so by then it includes the edge correction.
     */
    public final Matrix drawMatrix = new Matrix();
    public final Matrix transformMatrix = new Matrix();
    /**
     * A single rect reused by getDisplayRect, so each call overwrites what an earlier caller got
     * back.
     */
    public final RectF displayRect = new RectF();
    public final float[] matrixValues = new float[9];

    public final GestureHandler gestureHandler = new GestureHandler();
    public final PanZoomTouchHandler touchHandler;
    public final GestureDetector gestureDetector;
    /**
     * Null until assigned elsewhere; onTouch checks for null before stopping it.
     */
    public FlingRunnable flingRunnable;

    public boolean allowParentIntercept = true;
    /**
     * onTouch sets this to true when no scale or drag was in progress either before or after the
     * event it handled.
     */
    public boolean blockParentIntercept = false;
    /** 0 at the left (top) edge, 1 at the right (bottom) edge, 2 at both, -1 at neither. */
    public int horizontalScrollEdge = 2;
    public int verticalScrollEdge = 2;

    public GestureMarker attacherListener;
    public ScaleListener scaleListener;
    public RectListener matrixListener;
    public StateMarker dragListener;

    public ZoomController(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        Context context = imageView.getContext();
        touchHandler = new PanZoomTouchHandler(context, gestureHandler);
        // A double tap steps from minimum to medium to maximum and back to minimum.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                // With the default levels, 1.0 goes to 1.75, 1.75 goes to 3.0 and 3.0 goes back to
                // 1.0; a scale between levels moves up to the next level.
                float scale = getScale();
                float target = scale < mediumScale ? mediumScale
                        : scale < maximumScale ? maximumScale : minimumScale;
                setScale(target, ev.getX(), ev.getY(), true);
                return true;
            }
        });
    }

    /**
     * Throws unless the minimum, medium and maximum scales are in increasing order.
     */
    public static void checkZoomLevels(float minZoom, float midZoom, float maxZoom) {
        // Equal levels throw too: (1, 1, 3) fails the first test and (1, 2, 2) fails the second.
        if (minZoom >= midZoom) {
            throw new IllegalArgumentException("Minimum zoom has to be less than Medium zoom");
        } else if (midZoom >= maxZoom) {
            throw new IllegalArgumentException("Medium zoom has to be less than Maximum zoom");
        }
    }

    public int getImageViewWidth(ImageView view) {
        // Width of the drawable area; for example, 500 wide with 16 padding on each side gives
        // 468.
        return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    }

    public int getImageViewHeight(ImageView view) {
        return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    public float getScale() {
        // Every scale this class applies is uniform, so the X scale stands for both axes; it
        // leaves out baseMatrix's fit.
        transformMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Sets the zoom around the focal point, in steps of an animation when asked to.
     */
    public void setScale(final float scale, final float focalX, final float focalY, boolean animate) {
        if (animate) {
            ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
            animator.setDuration(200L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // onScaleGesture multiplies onto the current matrix, so each frame turns the
                    // absolute animated value into a factor relative to the present scale: at 1.2
                    // with an animated value of 1.5, the step is 1.25. A zoom-in frame is dropped
                    // once the scale has reached maximumScale.
                    float step = (Float) animation.getAnimatedValue() / getScale();
                    gestureHandler.onScaleGesture(step, focalX, focalY, 0.0f, 0.0f);
                }
            });
            animator.start();
        } else {
            // Replaces the whole transform, pan included, with a plain scale about the focal
            // point; updateMatrix then recentres or clamps it.
            transformMatrix.setScale(scale, scale, focalX, focalY);
            updateMatrix();
        }
    }

    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(transformMatrix);
        // Example: a 1000x500 drawable in a 500x500 view fits at 0.5 to (0,125,500,375), and a
        // transform scale of 2 about (250,250) maps it to (-250,0,750,500).
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Fits a new image (or the image in a resized view) and drops the zoom and pan.
     */
    public void update() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getImageViewWidth(imageView), getImageViewHeight(imageView)),
                Matrix.ScaleToFit.CENTER);
        // A zoom and pan made for the old image or size would no longer line up, so they are
        // dropped.
        transformMatrix.reset();
        updateMatrix();
    }

    /**
     * Keeps the image against the view's edges (centred when smaller than the view), records the
     * edges reached, shows the matrix and reports the new display rect.
     */
    public void updateMatrix() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        float viewHeight = getImageViewHeight(imageView);
        float viewWidth = getImageViewWidth(imageView);
        float dx = 0.0f, dy = 0.0f;
        // Shorter than the view, so centre it: a height of 300 with top 40 in a 500 view gives dy
        // = 100 - 40 = 60.
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
            verticalScrollEdge = 2;
        } else if (rect.top > 0) {
            dy = -rect.top;
            verticalScrollEdge = 0;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
            verticalScrollEdge = 1;
        } else {
            verticalScrollEdge = -1;
        }
        // The same rules apply horizontally; the rect (-250,0,750,500) needs no shift and records
        // 2 vertically and -1 horizontally.
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
            horizontalScrollEdge = 2;
        } else if (rect.left > 0) {
            dx = -rect.left;
            horizontalScrollEdge = 0;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
            horizontalScrollEdge = 1;
        } else {
            horizontalScrollEdge = -1;
        }
        // The shift goes into transformMatrix so that later gestures start from the corrected
        // position.
        transformMatrix.postTranslate(dx, dy);
        // Rebuilds drawMatrix and the rect with the shift included, since both were computed
        // before it.
        rect = getDisplayRect();
        imageView.setImageMatrix(drawMatrix);
        if (matrixListener != null) {
            matrixListener.onRectChanged(rect);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        // Returning false without a drawable leaves the touch to other handlers.
        if (imageView.getDrawable() == null) {
            return false;
        }
        // getAction is compared unmasked, so only these whole-gesture actions match; ACTION_UP
        // comes when the last finger lifts.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = view.getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking the gesture while the image is being
                    // touched.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (flingRunnable != null) {
                    // A new touch stops a running fling; its run then finds the scroller finished
                    // and stops reposting itself.
                    flingRunnable.scroller.forceFinished(true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A pinch past the minimum or maximum springs back to it.
                float scale = getScale();
                RectF rect = getDisplayRect();
                // For example, a release at 3.4 with a maximum of 3.0 animates back to 3.0 about
                // the image's centre.
                if (rect != null && (scale < minimumScale || scale > maximumScale)) {
                    setScale(scale < minimumScale ? minimumScale : maximumScale,
                            rect.centerX(), rect.centerY(), true);
                }
                break;
        }
        // Read before the event is fed in, so blockParentIntercept can see the state on both sides
        // of it.
        boolean wasScaling = touchHandler.isScaling();
        boolean wasDragging = touchHandler.isDragging;
        touchHandler.scaleDetector.onTouchEvent(ev);
        touchHandler.onTouchEvent(ev);
        blockParentIntercept = !wasScaling && !touchHandler.isScaling()
                && !wasDragging && !touchHandler.isDragging;
        gestureDetector.onTouchEvent(ev);
        return true;
    }

    /**
     * Applies the pinch steps of PanZoomTouchHandler: zooms around the focus and follows its shift.
     */
    public class GestureHandler implements GestureCallback {
        public final ZoomController controller = ZoomController.this;

        public void onScaleGesture(float scaleFactor, float focusX, float focusY, float dx, float dy) {
            // Zooming out is always applied, zooming in only below maximumScale. The check comes
            // before the step, so 2.9 times 1.1 can reach 3.19, which a release then springs back
            // to 3.0.
            if (getScale() < maximumScale || scaleFactor < 1.0f) {
                if (scaleListener != null) {
                    scaleListener.onZoom(scaleFactor, focusX, focusY);
                }
                transformMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
                // Follows the pinch focus as it moves; the animated setScale passes zero.
                transformMatrix.postTranslate(dx, dy);
                updateMatrix();
            }
        }
    }

    /**
     * Moves the image by the scroller's steps, one per animation frame, until the fling ends.
     */
    public class FlingRunnable implements Runnable {
        public final OverScroller scroller;
        public int currentX;
        public int currentY;

        public FlingRunnable(Context context) {
            scroller = new OverScroller(context);
        }

        @Override
        public void run() {
            // computeScrollOffset advances the scroller to the current time; once the scroller
            // finishes, run stops reposting.
            if (!scroller.isFinished() && scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                // Moves the image by minus the scroller's step since the last frame. currentX and
                // currentY must hold the scroller's start position before the first run, or the
                // first frame jumps by that amount.
                transformMatrix.postTranslate(currentX - newX, currentY - newY);
                updateMatrix();
                currentX = newX;
                currentY = newY;
                imageView.postOnAnimation(this);
            }
        }
    }
}
