package org.velnolor.litehymns.PhotoView;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.gesture.ZoomController;

/**
 * An image view whose image is zoomed and panned by its ZoomController. Its "imagePosition" is the
 * vertical scroll of the image: 0 at the top, the view height at the bottom.
 */
public class PhotoView extends ImageView {
    public ZoomController attacher;
    /** The last position set, given back while the image fits the view and cannot scroll. */
    public float imagePosition;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new ZoomController(this);
        // Set once the controller exists. MATRIX makes the view draw with the matrix the
        // controller sets.
        super.setScaleType(ScaleType.MATRIX);
    }

    public ZoomController getAttacher() {
        return attacher;
    }

    public float getScale() {
        return attacher.getScale();
    }

    public float getMinimumScale() {
        return attacher.minimumScale;
    }

    public float getImagePosition() {
        RectF rect = attacher.getDisplayRect();
        // An image no taller than the view cannot scroll, so the last stored position is returned
        // unchanged.
        if (rect == null || rect.height() <= getHeight()) {
            return imagePosition;
        }
        // For example, with a view 1000 high, an image 3000 high at top -1000 is halfway through
        // its 2000 px range, giving position 500.
        return -rect.top / (rect.height() - getHeight()) * getHeight();
    }

    public void setImagePosition(float position) {
        imagePosition = position;
        RectF rect = attacher.getDisplayRect();
        if (rect != null && rect.height() > getHeight()) {
            // The inverse of getImagePosition: subtracting rect.top cancels the current offset.
            // For example, position 500 in the case above moves the top to -1000.
            attacher.transformMatrix.postTranslate(0.0f,
                    -position / getHeight() * (rect.height() - getHeight()) - rect.top);
            // Positions outside 0 to the view height are pulled back to an edge here.
            attacher.updateMatrix();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the super constructor before the attacher exists.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Refits only on a real size change, since update drops the zoom and the pan.
        if (changed) {
            attacher.update();
        }
        return changed;
    }
}
