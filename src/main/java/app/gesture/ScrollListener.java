/*
 * Declares a callback receiving a view and its scroll deltas dx, dy.
 */
package app.gesture;

import android.view.View;

public interface ScrollListener {
    void onScroll(View view, float dx, float dy);

}
