package org.velnolor.litehymns;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; Glide applies it through GeneratedAppGlideModuleImpl.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
