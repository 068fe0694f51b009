package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import app.ui.ImageManager;
import org.velnolor.litehymns.MyAppGlideModule;

/**
 * Stands for the class Glide's annotation processor would generate: Glide loads it by this name,
 * applies MyAppGlideModule through it and gets its request managers, ImageManager, from it.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    /**
     * The Context is taken because Glide constructs this class reflectively with one; the module
     * needs none.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // No library modules are excluded.
        return Collections.emptySet();
    }

    /**
     * Package-private in Glide, which is why this class sits in Glide's package.
     */
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every request manager Glide creates is an ImageManager. GlideApp.with casts on that.
        return ImageManager::new;
    }
}
