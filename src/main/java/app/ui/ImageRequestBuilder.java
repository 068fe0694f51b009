/*
 * Glide RequestBuilder subclass that re-declares the builder methods with an ImageRequestBuilder
 * return type, so a chain started from ImageManager keeps this type through every call. Most
 * methods hand their arguments to the parent unchanged and cast its result. Those casts rely on
 * the parent returning this builder or a copy of the same class. addListener is different: it
 * calls the parent and then returns this. No method adds behaviour beyond the parent's.
 */
package app.ui;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder that returns this type from its builder methods.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ImageRequestBuilder<TranscodeType>
        extends RequestBuilder<TranscodeType>
        implements Cloneable {

    // Arguments go unchanged to the RequestBuilder constructor; ImageManager.as supplies its
    // glide, itself and its context.
    public ImageRequestBuilder(
            Glide glide,
            RequestManager requestManager,
            Class<TranscodeType> transcodeClass,
            Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder's options, keeping the builder type for the
        // rest of the chain.
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> targetListener) {
        super.addListener(targetListener);
        // Returns this instance rather than the parent's result, so chaining continues on the same
        // builder the listener was added to.
        return this;
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Object o) {
        // Sets the model to load, which may be any object Glide has a loader for, such as a path
        // or URI.
        return (ImageRequestBuilder<TranscodeType>) super.load(o);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> decode(
            Class<?> resourceClass) {
        // Records the resource class to decode into, passed on without change.
        return (ImageRequestBuilder<TranscodeType>)super.decode(resourceClass);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(
            DiskCacheStrategy strategy) {
        // Chooses which data, source or transformed, Glide writes to and reads from disk for this
        // request.
        return (ImageRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> dontTransform() {
        return (ImageRequestBuilder<TranscodeType>)super.dontTransform();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> downsample(
            DownsampleStrategy downsampleStrategy) {
        return (ImageRequestBuilder<TranscodeType>)super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (ImageRequestBuilder<TranscodeType>)super.optionalCenterCrop();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterInside() {
        return (ImageRequestBuilder<TranscodeType>)super.optionalCenterInside();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalFitCenter() {
        return (ImageRequestBuilder<TranscodeType>)super.optionalFitCenter();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> override(int width, int height) {
        // Target size in pixels for width and height, passed straight to the parent.
        return (ImageRequestBuilder<TranscodeType>)super.override(width, height);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> priority(
            Priority priority) {
        return (ImageRequestBuilder<TranscodeType>)super.priority(priority);
    }

    @Override
    public <Y> ImageRequestBuilder<TranscodeType> set(
            Option<Y> option, Y value) {
        // Stores a typed option; Y ties the value's type to the option's type, so mismatches fail
        // at compile time.
        return (ImageRequestBuilder<TranscodeType>)super.set(option, value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> signature(
            Key key) {
        // Key mixed into the cache key, so a new signature makes earlier cached results for the
        // same model miss.
        return (ImageRequestBuilder<TranscodeType>)super.signature(key);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean value) {
        // With true, the request bypasses the memory cache.
        return (ImageRequestBuilder<TranscodeType>)super.skipMemoryCache(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> useAnimationPool(boolean value) {
        return (ImageRequestBuilder<TranscodeType>)super.useAnimationPool(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // The copy is this builder type.
        return (ImageRequestBuilder<TranscodeType>)super.clone();
    }


    @Override
    public ImageRequestBuilder<TranscodeType> error(int resourceId) {
        // Drawable resource id shown when the load fails.
        return (ImageRequestBuilder<TranscodeType>)super.error(resourceId);
    }

}
