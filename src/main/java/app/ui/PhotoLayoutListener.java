/*
 * Global layout callback that works once the photo view holds a drawable at least 20 pixels on
 * each side. It computes the fit and fill scales for that drawable, carries the saved scale over
 * to the new fill scale in the hymn store, and pushes the zoom levels, scale and scroll position
 * to the view's zoom controller. The hymn store keeps min, scale and scaleToFill between passes,
 * and activity.scrollScale receives the image height for the scroll math. On every pass the
 * activity's touch handlers are attached if none exist yet.
 */
package app.ui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;

import java.util.Objects;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.PhotoView.PhotoView;

import app.gesture.ZoomController;

/**
 * Layout listener that fits the loaded image to the photo view.
 */
public final class PhotoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /** Activity to access during the global layout callback. */
    public final BasicViewActivity activity;


    /**
     * Remember the activity for the layout callback.
     * @param activity for providing a callback context.
     */
    public PhotoLayoutListener(BasicViewActivity activity) {
        this.activity = activity;
    }


    /**
     * Fit the loaded image to the view and restore the saved scale and scroll
     * position.
     */
    @Override
    public final void onGlobalLayout() {
        BasicViewActivity activity = this.activity;
        Drawable d = activity.photoView.getDrawable();
        if (d != null) {
            // The image has been loaded
            int intrinsicWidth = d.getIntrinsicWidth();
            // scrollScale doubles as the image height here and is later multiplied by yPercent to
            // get a scroll offset in image pixels.
            activity.scrollScale = (float)d.getIntrinsicHeight();
            // Images under 20 pixels on either side are skipped; the negated test also skips a NaN
            // height.
            if (intrinsicWidth >= 20 && !(activity.scrollScale < 20)) {

                float scaleToFit = activity.photoView.getMinimumScale();

                float viewAspect = (float)activity.photoView.getWidth() /
                        (float)activity.photoView.getHeight();
                activity.hymnStore.min = scaleToFit;
                // Example: a 994 by 3000 image gives 3000 / 1000 = 3.0, and on a 1080 by 1920 view
                // (aspect 0.5625) scaleToFill is 1.6875.
                float heightToWidth = activity.scrollScale / (float)(intrinsicWidth + 6);
                float scaleToFill = heightToWidth * viewAspect;
                boolean changed;
                // When filling would need less zoom than fitting, nothing is stored or applied and
                // imageLoading stays as it was.
                if (scaleToFill < scaleToFit) {
                    changed = false;
                } else {
                    // Carry the previous scale over to the new fill scale.
                    float oldScale = activity.hymnStore.scale;
                    // Three cases keep the user's zoom relative to fill: exactly at fill moves to
                    // the new fill; above fill scales by newFill / oldFill, so 4 at old fill 2
                    // becomes 6 at new fill 3; between fit and fill keeps the fraction, so fit 1,
                    // old fill 2, scale 1.5 becomes 2 at new fill 3.
                    if (HymnStore.isFiniteFloat(oldScale) && !(oldScale < scaleToFit)) {
                        float oldFill = activity.hymnStore.scaleToFill;
                        if (oldScale == oldFill) {
                            activity.hymnStore.scale = scaleToFill;
                        } else if (oldScale > oldFill) {
                            activity.hymnStore.scale = scaleToFill / oldFill * oldScale;
                        } else {
                            activity.hymnStore.scale = (oldScale - scaleToFit)
                                    / (oldFill - scaleToFit) * (scaleToFill - scaleToFit)
                                    + scaleToFit;
                        }
                    } else {
                        // A non-finite or below-fit saved scale restarts at the fill scale.
                        activity.hymnStore.scale = scaleToFill;
                    }
                    activity.hymnStore.scaleToFill = scaleToFill;
                    activity.hymnStore.clampScale();
                    changed = true;
                }
                if (changed) {

                    float savedScale = activity.hymnStore.scale;
                    float minScale = activity.hymnStore.min;
                    // Target is the saved scale raised to at least min and capped at the store's
                    // maximum.
                    boolean needAdjust = savedScale < minScale;
                    float targetScale = needAdjust ? minScale :
                            Math.min(savedScale, activity.hymnStore.getMaxScale());

                    boolean targetIsOne = Math.abs(targetScale - 1.0f) < .001f;
                    boolean atTarget = Math.abs(targetScale -
                            activity.photoView.getScale()) < .001f;
                    // The view is updated when the target is 1, or when its current scale differs
                    // from the target by at least 0.001.
                    if (targetIsOne || !atTarget) {
                        PhotoView photoView = activity.photoView;
                        float midScale = activity.hymnStore.scaleToFill;
                        float maxScale = activity.hymnStore.getMaxScale();
                        ZoomController attacher = photoView.attacher;
                        Objects.requireNonNull(attacher);
                        // Levels are checked before being stored on the attacher: fit as the
                        // minimum, fill as the medium, the store's maximum as the top.
                        ZoomController.checkZoomLevels(scaleToFit, midScale, maxScale);
                        attacher.minimumScale = scaleToFit;
                        attacher.mediumScale = midScale;
                        attacher.maximumScale = maxScale;

                        // With yPercent 0.25 on a 3000 pixel tall image, scrollY is 750; during
                        // playback with scrollWithAudio it follows the audio position instead.
                        float scrollY = activity.hymnStore.yPercent * activity.scrollScale;
                        if (activity.isPlaying() && activity.hymnStore.scrollWithAudio) {
                            scrollY = activity.scrollPositionFor(activity.playbackLength,
                                    activity.audioPosition);
                        }
                        // Landscape always shows the fill scale, and a portraitSize of 4 forces
                        // the minimum, overriding the carried-over scale.
                        if (activity.getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_LANDSCAPE) {
                            activity.hymnStore.scale =
                                    activity.hymnStore.scaleToFill;
                            activity.hymnStore.clampScale();
                        } else if (activity.hymnStore.portraitSize
                                == 4) {
                            activity.hymnStore.scale =
                                    activity.hymnStore.min;
                            activity.hymnStore.clampScale();
                        }
                        float newScale = activity.hymnStore.scale;
                        float newMin = activity.hymnStore.min;
                        // The applied scale is the stored one, raised to min if below it and
                        // capped at the maximum.
                        float finalScale = !(newScale < newMin) ?
                                Math.min(newScale, activity.hymnStore.getMaxScale()) : newMin;
                        // Apply the scale and the scroll position.
                        activity.photoView.attacher.setScale(finalScale,
                                    0.0f,
                                scrollY, false);
                    }
                    // Cleared only when a new fill scale was stored.
                    activity.imageLoading = false;
                }
            }
        }
        // Runs whether or not an image is loaded, so the handlers exist after the first layout
        // pass.
        if (activity.touchHandler == null) {
            activity.attachTouchHandlers();
        }
    }
}
