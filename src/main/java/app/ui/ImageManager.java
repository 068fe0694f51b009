package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Request manager that builds ImageRequestBuilder requests and wraps the
 * options it is given in ImageRequestOptions.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ImageManager
        extends c.b.a.k {

    public ImageManager(c.b.a.e glide, c.b.a.p.h connectivityMonitorFactory, c.b.a.p.m requestTracker, Context context) {
        super(glide, connectivityMonitorFactory, requestTracker, context);
    }

    @Override
    public void q(c.b.a.s.e toSet) {
        // Options of any other type are copied into an ImageRequestOptions, so only this type is
        // ever stored.
        super.q(toSet instanceof ImageRequestOptions ? (ImageRequestOptions) toSet
            : new ImageRequestOptions().applyOptions(toSet));
    }

    @Override
    public c.b.a.j l(Class resourceClass) {
        // Every request builder this manager makes is an ImageRequestBuilder.
        return new ImageRequestBuilder<>(b_4, this, resourceClass, c_4);
    }

    public c.b.a.j t() {
        return (ImageRequestBuilder<Drawable>) l(Drawable.class);
    }

    @Override
    public c.b.a.j m() {
        // Bitmap requests also get the static options in c.b.a.k.a.
        return (ImageRequestBuilder<Bitmap>) l(Bitmap.class)
            .A_2(c.b.a.k.a);
    }
}
