/*
 * Glide request manager whose builders are ImageRequestBuilder instances, so calls chained from it
 * keep that type. Options handed to it are stored as ImageRequestOptions, and any other
 * RequestOptions are first applied onto a fresh ImageRequestOptions.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that builds ImageRequestBuilder requests and wraps the
 * options it is given in ImageRequestOptions.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ImageManager
        extends RequestManager {

    public ImageManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options that are already ImageRequestOptions pass through as they are; any other options
        // are copied onto a new ImageRequestOptions, so the parent always receives the subclass.
        super.setRequestOptions(toSet instanceof ImageRequestOptions ? (ImageRequestOptions) toSet
            : new ImageRequestOptions().apply(toSet));
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every typed request, asDrawable included, starts from a new builder bound to this
        // manager's glide and context.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return as(Drawable.class);
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        // Bitmap requests also get Glide's bitmap decode options.
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }
}
