package app.ui;

import android.content.Context;

import java.util.Objects;

/**
 * Task that clears the image disk cache. It must run on a background thread.
 */
public final class ClearCacheTask implements Runnable {

    /** Instance of the context to access the cache. */
    public final Context context;


    /** Use the given context to access the cache. */
    public ClearCacheTask(Context context) {
        this.context = context;
    }


    /**
     * Synchronously clear the image disk cache.
     */
    @Override
    public final void run() {
        c.b.a.e glide = c.b.a.e.b(context);
        Objects.requireNonNull(glide);
        // Clearing disk cache does I/O, so calls on the main thread are rejected.
        if (!c.b.a.u.j.g()) {
            throw new IllegalArgumentException("You must call this method on a background thread");
        }
        glide.d.g.a().clear();
    }

}
