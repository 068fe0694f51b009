/*
 * Declares a callback that receives the ImageView after it changes.
 */
package app.gesture;

import android.widget.ImageView;

public interface ImageListener {
    void onImageChanged(ImageView newImg);
}
