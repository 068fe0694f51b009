/*
 * Glide RequestOptions subclass that re-declares the option setters with an ImageRequestOptions
 * return type; ImageManager wraps any incoming options in it. Most setters cast the parent's
 * result, relying on the parent returning this object or a copy of the same class. override(int)
 * forwards to the two-argument form, and dontAnimate goes through set, so both keep the type
 * without a cast of their own.
 */
package app.ui;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Request options that return this type from every builder method.
@SuppressWarnings({"unused", "WeakerAccess"})
public final class ImageRequestOptions
        extends RequestOptions
        implements Cloneable {

    @Override
    public ImageRequestOptions apply(BaseRequestOptions<?> options) {
        // Copies the values set on the given options onto these, keeping this type for further
        // chaining.
        return (ImageRequestOptions) super.apply(options);
    }

    @Override
    public ImageRequestOptions autoClone() {
        // Locks the options but lets later changes work on a clone rather than failing.
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    public ImageRequestOptions clone() {
        // Cloning keeps this type.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public ImageRequestOptions dontAnimate() {
        // Sets GifOptions.DISABLE_ANIMATION to TRUE through set, so the result stays this type.
        return set(GifOptions.DISABLE_ANIMATION, Boolean.TRUE);
    }

    @Override
    public ImageRequestOptions dontTransform() {
        return (ImageRequestOptions) super.dontTransform();
    }

    @Override
    public ImageRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestOptions error(int value) {
        // Drawable resource id shown when loading fails.
        return (ImageRequestOptions) super.error(value);
    }

    @Override
    public ImageRequestOptions lock() {
        // Once locked, changes are refused unless autoClone was used.
        return (ImageRequestOptions) super.lock();
    }

    @Override
    public ImageRequestOptions override(int value) {
        // Uses one value for both sides: override(200) gives a 200 by 200 target.
        return override(value, value);
    }

    @Override
    public ImageRequestOptions override(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    public ImageRequestOptions priority(Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> ImageRequestOptions set(Option<Y> option, Y value) {
        // Typed setter used by callers and by dontAnimate; Y ties the value type to the option,
        // and the cast keeps the chain on this class.
        return (ImageRequestOptions) super.set(option, value);
    }

    @Override
    public ImageRequestOptions signature(Key key) {
        // Key added to the cache key, so a different signature makes earlier cached results miss.
        return (ImageRequestOptions) super.signature(key);
    }

    @Override
    public ImageRequestOptions skipMemoryCache(boolean value) {
        return (ImageRequestOptions) super.skipMemoryCache(value);
    }

    @Override
    public ImageRequestOptions useAnimationPool(boolean value) {
        return (ImageRequestOptions) super.useAnimationPool(value);
    }

    @Override
    public ImageRequestOptions decode(
            Class<?> resourceClass) {
        // Resource class to decode into, passed to the parent unchanged.
        return (ImageRequestOptions) super.decode(resourceClass);
    }

}
