package app.ui;

import android.content.Context;

import com.bumptech.glide.Glide;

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
        Glide glide = Glide.get(context);
        // Clearing disk cache does I/O, so Glide rejects calls on the main thread.
        glide.clearDiskCache();
    }

}
