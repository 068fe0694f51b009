/*
 * Declares a callback that receives a changed rectangle as RectF.
 */
package app.gesture;

import android.graphics.RectF;

public interface RectListener {
    void onRectChanged(RectF newRect);
}
